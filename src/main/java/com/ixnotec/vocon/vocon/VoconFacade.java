/*
 * Exposes the speech engine's setup, grammar handling, listening modes and audio feeding as static
 * methods, each forwarding to one shared VoconApiImpl. The engine reference is written only inside
 * getInstance and read by every other method. Any call made before then returns without doing
 * anything and raises no error, so the caller cannot tell that it was dropped.
 */
package com.ixnotec.vocon.vocon;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.vocon.listeners.VoconListener;
import com.ixnotec.vocon.listeners.VoconWarningListener;

import java.util.List;

/**
 * Static entry point that forwards every call to the engine, doing nothing until
 * {@link #getInstance()} has created it.
 */
public final class VoconFacade {

    /**
     * Volatile so that static methods reading these fields without a lock see the values written
     * inside the synchronized getInstance.
     */
    private volatile static VoconFacade INSTANCE;
    private volatile static VoconApiImpl VOCON_ENGINE;

    private VoconFacade() {
    }

    /**
     * Synchronized so that two threads making the first call together create only one facade and
     * one engine. Each field is checked on its own, so a later call never replaces an existing
     * engine.
     */
    public static synchronized VoconFacade getInstance() {
        if (INSTANCE == null)
            INSTANCE = new VoconFacade();
        if (VOCON_ENGINE == null)
            VOCON_ENGINE = new VoconApiImpl();
        return INSTANCE;
    }

    public static void initialize(Context context, Language language, String hostContextFileName, VoconListener listener, FileManager fileManager) {
        // The check takes no lock, so a call racing the first getInstance may still read null and
        // be skipped.
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.initVocon(context, language, hostContextFileName, listener, fileManager);
    }

    public static void release() {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.releaseVocon();
    }

    public static void setSlotActions(String slotId, WordAction[] wordArray) {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.setSlotWords(slotId, wordArray);
    }

    /**
     * Forwards to the engine's general updateGrammar call, passing the phrase unchanged.
     */
    public static void setWakeupPhrase(String wakeupPhrase) {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.updateGrammar(wakeupPhrase);
    }

    public static void resetGrammar() {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.resetGrammar();
    }

    public static void loadGrammar() {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.loadGrammar();
    }

    public static void saveGrammar() {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.saveGrammar();
    }

    public static void cleanVoconData() {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.cleanVoconData();
    }

    /**
     * All five arguments reach the engine unchanged, including isSseOn, unlike in
     * startGrammarRecognition below.
     */
    public static void startWakeupListening(List<String> phrases, int wakeupPenalty, boolean isSseOn,
                                            int audioDropLength, String audioLogPath) {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.startWakeUpMode(phrases, wakeupPenalty, isSseOn, audioDropLength, audioLogPath);
    }

    public static void setEnrollmentListener(VoconWarningListener enrollmentListener) {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.setEnrollmentListener(enrollmentListener);
    }

    public static void startGrammarRecognition(List<String> grammarRules, boolean isSseOn, boolean useVAD,
                                               int audioDropLength, String audioLogPath) {
        // SSE is always passed as off here, whatever isSseOn says
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.startRecognition(grammarRules, false, useVAD, audioDropLength, audioLogPath);
    }

    /**
     * Private variant that also hands a listener to the engine through preStartAudio instead of
     * startAudio.
     */
    private static void recognizeAudioWithListener(AudioSource<AudioChunk> source,
                                                   AudioType audioType, VoconListener listener) {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.preStartAudio(source, audioType, listener);
    }

    /**
     * Starts audio through startAudio, which takes no listener argument.
     */
    public static void recognizeAudio(AudioSource<AudioChunk> source, AudioType audioType) {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.startAudio(source, audioType);
    }

    public static void endAudio() {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.endAudio();
    }

    public static void cancelListening() {
        if (VOCON_ENGINE != null)
            VOCON_ENGINE.cancelListening();
    }
}
