/*
 * Coordinates up to three speech engines behind one lazily created singleton: an ELVIS engine for
 * wake-up and enrollment, a voice biometrics (NVSL) engine and a Vocon grammar recognizer. Callers
 * register listeners by tag and drive init, grammar handling, enrollment, one-shot wake-up and
 * recognition through this class. Engine callbacks set per-engine ready or done flags, and the
 * notify*IfReady and check* methods send an event to every listener only once each enabled engine
 * has reported. Each operation clears its flags when it starts, so it must be started here before
 * its callbacks arrive. init must run first, because it fixes which engines are enabled and which
 * resource and data paths are used.
 */
package com.ixnotec.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.nvsl.NVSLAudioInfo;
import com.ixnotec.dragon.toolkit.nvsl.NVSLError;
import com.ixnotec.dragon.toolkit.nvsl.NVSLResult;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.dragon.toolkit.vocon.WakeupCheckResult;
import com.ixnotec.elvis.elvis.ElvisEnrollmentFacade;
import com.ixnotec.elvis.elvis.EnrollmentErrorType;
import com.ixnotec.nmtvoiceid.VoiceIdManager;
import com.ixnotec.vocon.listeners.VoconListener;
import com.ixnotec.vocon.parser.IParsedResult;
import com.ixnotec.vocon.parser.VoconResultParser;
import com.ixnotec.vocon.vocon.VoconFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * NuanceEnginesManager
 * This class define all methods which used to
 * call Nuance engines, includes initial, release and so on.
 * This class also define the interface called by outside class.
 *
 */
public class NuanceEnginesManager {

    /**
     * Tag for every Log.d call in this class.
     */
    private static String TAG = "NuanceEnginesManager";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static NuanceEnginesManager instance = null;

    /**
     * A LinkedHashMap keeps listeners in insertion order, so each notify loop calls them in the
     * order they were added. Keys are tags, so putting an existing tag again swaps the listener
     * but keeps its place.
     */
    HashMap<String, NuanceEnginesManagerListener> listeners = new LinkedHashMap<String, NuanceEnginesManagerListener>();

    /**
     * Holds the current one-shot's outcome. oneShot creates it, or StartRecognize creates it when
     * it is absent, and the voice biometrics identify callbacks fill it in.
     */
    NuancePhraseSpotterResult phraseSpotterResult = null;
    /**
     * Null until the first StartRecognize. While it is null, the Vocon result callbacks change
     * only the done and failed flags.
     */
    NuanceAsrResult asrResult = null;

    /**
     * Error passed to onEnrollmentComplete. The NVSL error callback writes it only while it equals
     * ERROR_NONE, so the first recorded error is kept.
     */
    EnrollmentErrorType enrollmentError;

    /**
     * Set by init. They decide which engines are started and released, and which ones every
     * readiness check waits for.
     */
    boolean elvisEnabled;
    boolean vbEnabled;

    /**
     * Cleared by init and set by the engines' init callbacks. release only calls into an engine
     * whose flag is set.
     */
    boolean elvisReady = false;
    boolean nvslReady = false;
    boolean voconReady = false;
    private boolean grammarReady = false;

    /**
     * Cleared by startEnrollment. The success flags are reported to listeners together with
     * enrollmentError.
     */
    boolean elvisEnrollDone = false;
    boolean nvslEnrollDone = false;
    boolean elvisEnrollSuccess = false;
    private boolean nvslEnrollSuccess = false;

    /**
     * Cleared by commitEnrollment and abortEnrollment respectively. The done flags gate
     * notifyCommitIfReady and notifyAbortIfReady.
     */
    boolean elvisCommitDone = false;
    boolean nvslCommitDone = false;

    boolean elvisAbortDone = false;
    boolean nvslAbortDone = false;

    /**
     * One-shot state that checkOneShotResult and checkRecognizeResult read. oneShot clears all of
     * these flags in one step.
     */
    boolean elvisSpotDone = false;
    boolean elvisSpotReady = false;
    boolean elvisEndDone = false;
    boolean elvisOneShotEnded = false;
    boolean ignoreNoCommand = false;

    /**
     * vbSpotDone is set after an identify result and vbSpotFailed after an identify error. A
     * failure leaves vbSpotDone false.
     */
    boolean vbSpotDone = false;
    boolean vbSpotFailed = false;

    /**
     * Set by the Vocon recognition callbacks. They tell checkRecognizeResult whether a result or
     * an error is waiting.
     */
    boolean asrDone = false;
    boolean asrFailed = false;

    private Language currentLanguage;

    /**
     * Vocon resource folders, one per supported language. init picks one and appends it to
     * engineFolder.
     */
    private static final String VOCON_ENU_PATH = "/nuance/vocon/vocon_enu";
    private static final String VOCON_ENG_PATH = "/nuance/vocon/vocon_eng";
    private static final String VOCON_ENA_PATH = "/nuance/vocon/vocon_ena";
    private static final String VOCON_MNC_PATH = "/nuance/vocon/vocon_mnc";

    private String voconPath;

    /**
     * Grammar file name handed to Vocon at initialization.
     */
    private static final String GRAMMAR_FILE_NAME = "grammarall.fcf";

    /**
     * ELVIS folders. The chosen one is also appended to dataFolder for the voice blob and the
     * enrollment audio.
     */
    private static final String ELVIS_ENU_PATH = "/nuance/elvis/elvis_enu";
    private static final String ELVIS_ENG_PATH = "/nuance/elvis/elvis_eng";
    private static final String ELVIS_ENA_PATH = "/nuance/elvis/elvis_ena";
    private static final String ELVIS_MNC_PATH = "/nuance/elvis/elvis_mnc";

    /**
     * Subfolder of the ELVIS path that holds the mxe resources.
     */
    private static final String MXE_DIR_NAME = "mxe";
    private static final String NVSL_PATH = "/nuance/nvsl";

    private String elvisPath;
    /**
     * Passed as the first argument of the voice biometrics enroll call.
     */
    static final String EMPTY = "";

    private String oneShotPhrase;

    /**
     * Minimum mapped score for the voice biometrics check to pass; onIdentifyResult compares with
     * >=. It stays 0 until oneShot sets it.
     */
    private int vbThreshold = 0;

    /**
     * Name passed to the voice biometrics enroll call.
     */
    static final String PHRASE_SPOTTER_NAME = "phrasespotter";

    private static final String BLOB_FILE_NAME = "MxE.blob";

    /**
     * engineFolder prefixes the engine resource paths. dataFolder prefixes the blob and enrollment
     * audio paths.
     */
    private String engineFolder;
    private String dataFolder;

    public static NuanceEnginesManager getInstance() {
        if(instance == null) {
            instance = new NuanceEnginesManager();
        }
        return instance;
    }

    /**
     * Ignores a null or empty tag and a null listener. An existing tag keeps its slot and gets the
     * new listener.
     */
    public void addNuanceEnginesManagerListener(String tag, NuanceEnginesManagerListener listener) {
        if(!TextUtils.isEmpty(tag)) {
            if(listener != null)
                listeners.put(tag, listener);

        }
    }

    /**
     * An empty tag is ignored, and an unknown tag leaves the map unchanged.
     */
    public void removeNuanceEnginesManagerListener(String tag) {
        if(!TextUtils.isEmpty(tag)) {
            listeners.remove(tag);
        }
    }

    /**
     * Starts every enabled engine, plus Vocon in all cases. Listeners hear onInit(true) only after
     * each required engine reports success. Each failing engine reports onInit(false) at once, so
     * listeners may hear false more than once.
     */
    public void init(Context context, Language language, boolean useElvis, boolean useVB, String nuanceEngineFolder, String nuanceDataFolder, NuanceEnginesManagerListener listener) {

        Log.d(TAG, "init useVB : " + useVB + " nuanceEngineFolder : " + nuanceEngineFolder + " nuanceDataFolder : " + nuanceDataFolder);

        // Cleared first so that notifyInitIfReady waits for callbacks from this init and not from
        // an earlier one.
        elvisReady = nvslReady = voconReady = false;

        currentLanguage = language;
        elvisEnabled = useElvis;
        vbEnabled = useVB;
        engineFolder = nuanceEngineFolder;
        dataFolder = nuanceDataFolder;

        // The language is matched by identity. For any other language, voconPath and elvisPath
        // keep their values from a previous init, or stay null on the first init.
        if (currentLanguage  == Languages.CHINESE_MANDARIN){
            voconPath  = VOCON_MNC_PATH;
            elvisPath  = ELVIS_MNC_PATH;
        }
        else if (currentLanguage   == Languages.UNITED_STATES_ENGLISH){
            voconPath  = VOCON_ENU_PATH;
            elvisPath  = ELVIS_ENU_PATH;
        }
        else if (currentLanguage  == Languages.BRITISH_ENGLISH){
            voconPath  = VOCON_ENG_PATH;
            elvisPath  = ELVIS_ENG_PATH;
        }
        else if (currentLanguage  == Languages.AUSTRALIAN_ENGLISH){
            voconPath  = VOCON_ENA_PATH;
            elvisPath  = ELVIS_ENA_PATH;
        }

        // Each manager gets a resource path and a target under engineFolder. For example,
        // engineFolder "/e" with British English targets "/e/nuance/elvis/elvis_eng". The mxe
        // manager differs only in its second path, which adds the mxe subfolder.
        FileManager elvisFileManager = new FileManager(context, ".png", elvisPath, elvisPath, engineFolder + elvisPath);
        FileManager mxeFileManager = new FileManager(context, ".png", elvisPath, elvisPath + File.separator + MXE_DIR_NAME, engineFolder + elvisPath);
        FileManager nvslFileManager = new FileManager(context, ".png", NVSL_PATH, NVSL_PATH, engineFolder + NVSL_PATH);
        FileManager voconFileManager = new FileManager(context, ".png", voconPath, voconPath, engineFolder + voconPath);

        // Stored under the class-name key. A listener passed to init, release or preStartAudio
        // therefore replaces the previous one under that key instead of adding another.
        if(listener != null)
            listeners.put(NuanceEnginesManager.class.toString(), listener);

        if(elvisEnabled) {
            ElvisEnrollmentFacade.getInstance().initElvis(currentLanguage,
                    AudioType.PCM_16k,
                    enrollmentCallback,
                    elvisFileManager,
                    mxeFileManager);
        }

        // Once this engine reports success, its onInitialized callback also attaches elvisListener
        // to ELVIS.
        if(vbEnabled) {
            VoiceIdManager.getInstance().startVoiceId(
                    AudioType.PCM_16k,
                    nvslListener,
                    nvslFileManager,
                    "TD_16KHz.nsrpkg",
                    false, false);
        }

        // Vocon starts whatever the flags say, so voconReady is always needed for onInit(true).
        VoconFacade.getInstance().initialize(
                context,
                currentLanguage,
                GRAMMAR_FILE_NAME,
                voconListener,
                voconFileManager
        );

    }

    /**
     * Releases only the engines that are ready. Their onReleased callbacks clear the flags and
     * call notifyReleaseIfIdle. The direct call at the end reports onRelease at once when no
     * enabled engine was ready.
     */
    public void release(NuanceEnginesManagerListener listener) {

        Log.d(TAG, "release");

        if(listener != null)
            listeners.put(NuanceEnginesManager.class.toString(), listener);

        if(elvisEnabled && elvisReady) {
            ElvisEnrollmentFacade.getInstance().releaseElvis();
        }

        if(vbEnabled && nvslReady) {
            VoiceIdManager.getInstance().release();
        }

        if(voconReady) {
            VoconFacade.getInstance().release();
        }

        notifyReleaseIfIdle();
    }

    /**
     * Example: dataFolder "/d" with US English gives "/d/nuance/elvis/elvis_enu/MxE.blob".
     * commitEnrollment builds the same path.
     */
    public String getBlobFilePath() {
        return dataFolder + elvisPath + File.separator + BLOB_FILE_NAME;
    }

    public void setSlotData(String slotId, WordAction[] wordArray) {

        Log.d(TAG, "setSlotData");

        // Forwarded straight to Vocon; no flag in this class changes.
        VoconFacade.getInstance().setSlotActions(slotId, wordArray);
    }

    public void cleanSlotData() {

        Log.d(TAG, "cleanSlotData");

        VoconFacade.getInstance().cleanVoconData();
    }

    /**
     * Vocon wake-up listening is configured before the audio source is handed over. Results reach
     * listeners through the Vocon wake-up callbacks, which forward them unchanged.
     */
    public void startWakeUpMode(AudioSource<AudioChunk> source, List<String> phrases, int wakeupPenalty, boolean isSseOn, int audioDropLength, String audioLogPath) {

        Log.d(TAG, "startWakeUpMode");

        VoconFacade.getInstance().startWakeupListening(
                phrases,
                wakeupPenalty,
                isSseOn,
                audioDropLength,
                audioLogPath
        );

        VoconFacade.getInstance().recognizeAudio(source, AudioType.PCM_16k);
    }

    /**
     * Listeners hear onGrammarUpdated(true) only from onGrammarBuilt, and only while Vocon is
     * ready.
     */
    public void updateGrammar() {

        Log.d(TAG, "updateGrammar");

        // The grammar flag is cleared so that onGrammarBuilt must report success before
        // listeners hear of it.
        grammarReady = false;
        VoconFacade.getInstance().resetGrammar();
    }

    public void loadGrammar() {

        Log.d(TAG, "loadGrammar");

        // Cleared for the same reason as in updateGrammar, so a stale true cannot report the
        // loaded grammar early.
        grammarReady = false;
        VoconFacade.getInstance().loadGrammar();
    }

    public void saveGrammar() {

        Log.d(TAG, "saveGrammar");

        // Leaves grammarReady unchanged.
        VoconFacade.getInstance().saveGrammar();
    }

    public void checkWakeupPhrase(String phrase) {
        // Does nothing when ELVIS is disabled.
        if(elvisEnabled)
            ElvisEnrollmentFacade.getInstance().evaluateWakeupPhrase(phrase);
    }

    /**
     * Starts only ELVIS audio. It also replaces the class-key listener when one is given.
     */
    public void preStartAudio(AudioSource<AudioChunk> source, NuanceEnginesManagerListener listener) {

        Log.d(TAG, "preStartAudio");

        if(listener != null)
            listeners.put(NuanceEnginesManager.class.toString(), listener);

        if(elvisEnabled) {
            ElvisEnrollmentFacade.getInstance().preStartAudio(
                    source,
                    AudioType.PCM_16k,
                    enrollmentCallback
            );
        }
    }

    /**
     * Returns -1 when ELVIS is disabled, so callers can tell "no count" apart from a count of
     * zero.
     */
    public int getRemainedAudioChunkCount() {
        int size = -1;
        if(elvisEnabled) {
            size = ElvisEnrollmentFacade.getInstance().getRemainingCount();
        }
        return size;
    }

    /**
     * Only ELVIS starts here. Voice biometrics receives its enrollment audio later through
     * elvisListener.onEnrollmentResult. The audio file lands under dataFolder plus the ELVIS path.
     */
    public void startEnrollment(String phrase, boolean isLastSession, String mxeEnrollAudioFileName) {

        Log.d(TAG, "startEnrollment");

        // Clearing all four flags makes notifyEnrollmentIfReady wait for this session's callbacks.
        elvisEnrollDone = false;
        elvisEnrollSuccess = false;
        nvslEnrollDone = false;
        nvslEnrollSuccess = false;

        if(elvisEnabled) {
            ElvisEnrollmentFacade.getInstance().startEnrollment(
                    phrase,
                    isLastSession,
                    dataFolder + elvisPath + File.separator + mxeEnrollAudioFileName
            );
        }
    }

    /**
     * Cancel enrollment.
     * Cancels the ELVIS and NVSL engines.
     */
    public void cancelEnrollment() {
        if(elvisEnabled)
            ElvisEnrollmentFacade.getInstance().cancelListening();
        if(vbEnabled)
            VoiceIdManager.getInstance().stop();
    }

    public void commitEnrollment() {

        Log.d(TAG, "commitEnrollment");

        // Cleared even when ELVIS is disabled. notifyCommitIfReady ignores the flag of a disabled
        // engine.
        elvisCommitDone = false;
        // The ELVIS commit writes the voice blob to getBlobFilePath's location.
        if(elvisEnabled)
            ElvisEnrollmentFacade.getInstance().commitEnrollment(dataFolder
                    + elvisPath
                    + File.separator
                    + BLOB_FILE_NAME);

        if(vbEnabled) {
            nvslCommitDone = false;
            VoiceIdManager.getInstance().commit();
        }
    }

    public void abortEnrollment() {

        Log.d(TAG, "abortEnrollment");

        // Same pattern as commit: the ELVIS flag is cleared every time, the NVSL flag only when
        // that engine is in use.
        elvisAbortDone = false;

        if(elvisEnabled)
            ElvisEnrollmentFacade.getInstance().abortEnrollment();

        if(vbEnabled) {
            nvslAbortDone = false;
            VoiceIdManager.getInstance().abort();
        }
    }

    /**
     * Starts a wake-up phrase one-shot. Only ELVIS listens here, with 0 passed as its second
     * argument, so nothing starts when ELVIS is disabled. The new phraseSpotterResult makes a
     * following StartRecognize wait for a real voice biometrics verdict instead of assuming a
     * pass.
     */
    public void oneShot(String phrase, int vbThreshold, String audioLogPath, boolean withWUWAudio) {

        Log.d(TAG, "oneShot");

        oneShotPhrase = phrase;
        this.vbThreshold = vbThreshold;

        List<String> phrases = new ArrayList<String>();
        phrases.add(oneShotPhrase);

        // Clears the ASR flags as well, so a recognition left over from earlier cannot satisfy
        // checkRecognizeResult.
        elvisSpotDone = elvisSpotReady = elvisEndDone = elvisOneShotEnded = vbSpotDone = vbSpotFailed = asrDone = asrFailed = false;

        phraseSpotterResult = new NuancePhraseSpotterResult();

        if(elvisEnabled) {
            ElvisEnrollmentFacade.getInstance().startWakeUpMode(
                    phrases,
                    0,
                    audioLogPath,
                    withWUWAudio);
        }
    }

    public void oneShot(String phrase, int vbThreshold, String audioLogPath) {
        // Same as the four-argument form with withWUWAudio set to true.
        oneShot(phrase, vbThreshold, audioLogPath, true);
    }

    /**
     * Sets up Vocon grammar recognition with the given rules, VAD choice and drop time, then feeds
     * it the audio. The outcome is reported through checkRecognizeResult.
     */
    public void StartRecognize(List<String> grammarRules, int dropTime, boolean useVAD, AudioSource<AudioChunk> source, String audioLogPath) {

        Log.d(TAG, "startRecognize");

        // A fresh result and fresh done flags for each recognition; the Vocon callbacks fill them
        // in.
        asrResult = new NuanceAsrResult();
        asrDone = asrFailed = false;
        asrResult.setNoCommand(false);

        // With no one-shot before it, voice biometrics is marked done and passed and ELVIS is
        // marked ready, so recognition waits for neither. The result is never set back to null, so
        // later recognitions without oneShot reuse the last one-shot's outcome.
        if(phraseSpotterResult == null) {
            phraseSpotterResult = new NuancePhraseSpotterResult();
            vbSpotDone = true;
            phraseSpotterResult.setVBPassed(true);
            elvisSpotReady = true;
        }

        // Recognition must be configured before recognizeAudio hands over the audio.
        VoconFacade.getInstance().startGrammarRecognition(
                grammarRules,
                false,
                useVAD,
                dropTime,
                audioLogPath
        );

        VoconFacade.getInstance().recognizeAudio(source, AudioType.PCM_16k);
    }

    public void cancelOneShot() {
        // Stops listening on every enabled engine and on Vocon. checkOneShotResult calls it when a
        // one-shot is rejected.
        if(elvisEnabled)
            ElvisEnrollmentFacade.getInstance().cancelListening();
        if(vbEnabled)
            VoiceIdManager.getInstance().stop();
        VoconFacade.getInstance().cancelListening();
    }

    /**
     * Ends the audio on every enabled engine; voice biometrics is reset rather than stopped.
     * checkRecognizeResult calls it on each call that passes its gates.
     */
    public void endAudio() {
        if (elvisEnabled)
            ElvisEnrollmentFacade.getInstance().endAudio();
        if(vbEnabled)
            VoiceIdManager.getInstance().reset();
        VoconFacade.getInstance().endAudio();
    }

    void notifyInitIfReady() {
        // A disabled engine counts as ready, and Vocon is always required. For example, with ELVIS
        // off and voice biometrics on, both nvslReady and voconReady must be true.
        if((!elvisEnabled || elvisReady)
                && (!vbEnabled || nvslReady)
                && voconReady) {
            notifyInit(true);
        }
    }

    final void notifyInit(boolean isReady) {
        Log.d(TAG, "onInit");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onInit(isReady);
        }
    }

    private void notifyWakeupComplete(VoconResult result) {
        Log.d(TAG, "onInit");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onWakeupComplete(result);
        }
    }

    private void notifyWakeupError(VoconError error) {
        Log.d(TAG, "onInit");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onWakeupError(error);
        }
    }

    private void notifyWakeupPhraseCheck(WakeupCheckResult result) {
        Log.d(TAG, "onInit");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onWakeupPhraseCheck(result);
        }
    }

    final void notifyReleaseIfIdle() {
        // The mirror of notifyInitIfReady: it fires only when no enabled engine is still ready.
        if((!elvisEnabled || !elvisReady)
                && (!vbEnabled || !nvslReady)
                && !voconReady) {
            notifyRelease();
        }
    }

    private void notifyRelease() {
        Log.d(TAG, "onRelease");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onRelease();
        }
    }

    private void notifyGrammarIfReady() {
        // Both the Vocon init and the grammar build must have succeeded.
        if(voconReady
                && grammarReady) {
            notifyGrammarUpdated(true);
        }
    }

    private void notifyGrammarUpdated(boolean result) {
        Log.d(TAG, "onGrammarUpdated");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onGrammarUpdated(result);
        }
    }

    /**
     * NVSL callbacks pass true, so they wait for both engines. With needNVSL false only ELVIS is
     * awaited. With every engine disabled it fires at once.
     */
    void notifyEnrollmentIfReady(boolean needNVSL) {
        if(needNVSL) {
            if((!elvisEnabled || elvisEnrollDone)
                && (!vbEnabled || nvslEnrollDone)) {
                notifyEnrollmentComplete();
            }
        } else {
            if((!elvisEnabled || elvisEnrollDone)) {
                notifyEnrollmentComplete();
            }
        }
    }

    final void notifyEnrollmentComplete() {
        Log.d(TAG, "onEnrollmentComplete");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            // Both engines' success flags go out together with the first recorded error.
            listener.onEnrollmentComplete(elvisEnrollSuccess, nvslEnrollSuccess, enrollmentError);
        }
    }

    void notifyCommitIfReady() {
        // A disabled engine never blocks the commit report. With both disabled it fires at once.
        if((!elvisEnabled || elvisCommitDone)
                && (!vbEnabled || nvslCommitDone)) {
            notifyCommitEnrollmentComplete();
        }
    }

    private void notifyCommitEnrollmentComplete() {
        Log.d(TAG, "onCommitEnrollmentComplete");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onCommitEnrollmentComplete();
        }
    }

    void notifyAbortIfReady() {
        // Same gating as notifyCommitIfReady, applied to the abort flags.
        if((!elvisEnabled || elvisAbortDone)
                && (!vbEnabled || nvslAbortDone)) {
            notifyAbortEnrollmentComplete();
        }
    }

    private void notifyAbortEnrollmentComplete() {
        Log.d(TAG, "onAbortEnrollmentComplete");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onAbortEnrollmentComplete();
        }
    }

    final void notifyRecognizeResult() {
        Log.d(TAG, "onRecognizeResult");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onRecognizeResult(asrResult);
        }
    }

    final void notifyPhraseSpotted() {
        Log.d(TAG, "onPhraseSpotted");
        for(NuanceEnginesManagerListener listener : listeners.values()) {
            listener.onPhraseSpotted(phraseSpotterResult);
        }
    }

    // Reports the spotted phrase once the ELVIS and voice biometrics states allow it, otherwise cancels the one-shot.
    void checkOneShotResult() {
        // True while an enabled engine is still in play: ELVIS has not ended the one-shot, or
        // voice biometrics has not failed. Otherwise, including when no engine is enabled, the
        // phrase is reported directly.
        if(elvisEnabled && !elvisOneShotEnded
                || vbEnabled && !vbSpotFailed) {
            // ELVIS ended without a spot: listening is cancelled and the phrase result is still
            // reported.
            if(elvisEnabled && elvisOneShotEnded) {
                if(!elvisSpotDone) {
                    cancelOneShot();
                    notifyPhraseSpotted();
                }
            } else if(vbEnabled && vbSpotFailed) {
                if(!vbSpotDone) {
                    cancelOneShot();
                }
            } else if(!(elvisEnabled && !elvisSpotDone || vbEnabled && !vbSpotDone)) {
                if(!vbEnabled || phraseSpotterResult.isVBPassed()) {
                    notifyPhraseSpotted();
                } else {
                    cancelOneShot();
                }
            }
        }
        else {
            notifyPhraseSpotted();
        }
    }

    void checkRecognizeResult() {
        // Called by both the voice biometrics and Vocon callbacks, so it works in either arrival
        // order. An ASR error is reported at once. Otherwise audio ends, and the result goes out
        // only once asrDone is set, for example on a later Vocon callback.
        if(!vbEnabled || vbSpotDone && phraseSpotterResult.isVBPassed()) {
            if(asrFailed) {
                notifyRecognizeResult();
            }
            else if(!elvisEnabled || elvisSpotReady || elvisEndDone) {
                endAudio();
                if(asrDone) notifyRecognizeResult();
            }
        }
    }

    /**
     * Built with this manager. It is handed to ELVIS in init and preStartAudio.
     */
    private ElvisEnrollmentFacade.EnrollmentCallback enrollmentCallback = new NuanceElvisListener(this);

    /**
     * Voice biometrics callbacks. They set the NVSL flags and fill phraseSpotterResult, then run
     * the matching readiness or result checks.
     */
    private final VoiceIdManager.VoiceIdListener nvslListener =
            new VoiceIdManager.VoiceIdListener() {
        @Override
        public final void onInitialized(boolean bSuccess){

            Log.d(TAG, "onNVSLInit " + bSuccess);

            if(bSuccess) {
                nvslReady = true;
                // ELVIS enrollment audio is routed to voice biometrics only after this engine is
                // up.
                if(elvisEnabled)
                    ElvisEnrollmentFacade.getInstance().setEnrollmentListener(elvisListener);
                notifyInitIfReady();
            } else {
                notifyInit(false);
            }
        }

        @Override
        public final void onReleased() {

            Log.d(TAG, "onNVSLRelease");

            // Clearing the flag lets notifyReleaseIfIdle fire once the other engines have released
            // too.
            nvslReady = false;
            notifyReleaseIfIdle();
        }

        @Override
        public final void onStartAudio() {

        }

        @Override
        public final void onStopAudio() {

        }

        @Override
        public final void onEnrolled(){

            Log.d(TAG, "onNVSLEnrollComplete");

            // Completion always waits for both engines, because needNVSL is true.
            nvslEnrollDone = true;
            nvslEnrollSuccess = true;

            notifyEnrollmentIfReady(true);
        }

        @Override
        public final void onEnrollError(NVSLError nvslError){

            Log.d(TAG, "onNVSLEnrollError");

            // An error still counts as done, so enrollment completes, with nvslEnrollSuccess
            // false.
            nvslEnrollDone = true;
            nvslEnrollSuccess = false;

            // The error is translated only while none is recorded. Any reason code not listed
            // becomes ERROR_ENGINE.
            if(enrollmentError == EnrollmentErrorType.ERROR_NONE) {
                switch (nvslError.getReasonCode()) {
                    case 0:
                        enrollmentError = EnrollmentErrorType.ERROR_CANCELED;
                        break;
                    case 1:
                        enrollmentError = EnrollmentErrorType.ERROR_AUDIO_FRAMES_DROPPED;
                        break;
                    case 8:
                        enrollmentError = EnrollmentErrorType.ERROR_AUDIO_CHECK_ERROR;
                        break;
                    case 9:
                        enrollmentError = EnrollmentErrorType.ERROR_AUDIO_INCONSISTENT;
                        break;
                    case 11:
                        enrollmentError = EnrollmentErrorType.ERROR_AUDIO_TOO_SHORT;
                        break;
                    case 12:
                        enrollmentError = EnrollmentErrorType.ERROR_AUDIO_TOO_LONG;
                        break;
                    case 13:
                        enrollmentError = EnrollmentErrorType.ERROR_TOO_WEAK;
                        break;
                    case 14:
                        enrollmentError = EnrollmentErrorType.ERROR_TOO_LOUD;
                        break;
                    case 15:
                        enrollmentError = EnrollmentErrorType.ERROR_TOO_NOISY;
                        break;
                    case 16:
                        enrollmentError = EnrollmentErrorType.ERROR_SPEECH_TOO_SHORT;
                        break;
                    case 17:
                        enrollmentError = EnrollmentErrorType.ERROR_SPEECH_TOO_LONG;
                        break;
                    default:
                        enrollmentError = EnrollmentErrorType.ERROR_ENGINE;
                        break;
                }
            }

            notifyEnrollmentIfReady(true);
        }

        @Override
        public final void onEnrollCommitted() {

            Log.d(TAG, "onNVSLEnrollCommited");

            nvslCommitDone = true;

            notifyCommitIfReady();
        }

        @Override
        public final void onEnrollAborted() {

            Log.d(TAG, "onNVSLEnrollAborted");

            nvslAbortDone = true;

            notifyAbortIfReady();
        }

        @Override
        public final void onSpeechStart() {

        }

        @Override
        public final void onSpeechEnd() {

        }

        @Override
        public final void onConflictAudio() {

        }

        @Override
        public final void onIdentifyResult(NVSLAudioInfo nvslAudioInfo, NVSLResult nvslResult) {

            Log.d(TAG, "onNVSLIdentifyComplete");

            int rawScore = 0;
            int mappedScore = 0;
            String voiceId = "";

            // Only the first speaker and its first ident entry are used. If either is missing or
            // null, the scores stay 0 and the voice id stays empty.
            NVSLResult.Speaker topSpeaker = nvslResult.getSpeakers().isEmpty() ? null : nvslResult.getSpeakers().get(0);
            if(topSpeaker != null && !topSpeaker.getIdentEntries().isEmpty()) {
                NVSLResult.IdentEntry topVoiceId = topSpeaker.getIdentEntries().get(0);
                if(topVoiceId != null) {
                    rawScore = topVoiceId.rawScore;
                    mappedScore = topVoiceId.mappedScore;
                    voiceId = topVoiceId.voiceId;
                }
            }

            // The setters return the result object, which lets the audio statistics and the top
            // speaker's scores be stored in one chain.
            phraseSpotterResult.setAudioDuration(nvslAudioInfo.processedAudio).setSpeechDuration(nvslAudioInfo.processedSpeech).setSoundLevel(nvslAudioInfo.speechLevel).setSnr(nvslAudioInfo.snr).setRawScore(rawScore).setMappedScore(mappedScore).setVoiceId(voiceId);

            // Passes when mappedScore >= vbThreshold. With a threshold of 50, a score of 50 passes
            // and 49 fails. With no speaker the score stays 0, which passes only when the
            // threshold is 0 or below.
            if(mappedScore >= vbThreshold) {
                phraseSpotterResult.setVBPassed(true);
            } else {
                phraseSpotterResult.setVBPassed(false);
            }

            // Both checks run so that whichever flow is waiting, one-shot or recognition, can
            // proceed.
            vbSpotDone = true;

            checkOneShotResult();
            checkRecognizeResult();
        }

        @Override
        public final void onIdentifyError(NVSLAudioInfo nvslAudioInfo, NVSLError nvslError) {

            Log.d(TAG, "onNVSLIdentifyError");

            // The audio statistics are copied only when nvslAudioInfo is given, and the error
            // reason goes into the voice id field. vbSpotDone stays false, so only the one-shot
            // check runs.
            phraseSpotterResult.setError(true);

            if(nvslAudioInfo != null) {
                phraseSpotterResult.setAudioDuration(nvslAudioInfo.processedAudio).setSpeechDuration(nvslAudioInfo.processedSpeech).setSoundLevel(nvslAudioInfo.speechLevel).setSnr(nvslAudioInfo.snr).setVoiceId(nvslError.getReason());
            }

            vbSpotFailed = true;

            checkOneShotResult();
        }
    };

    /**
     * Forwards each ELVIS enrollment segment to voice biometrics, and does nothing when voice
     * biometrics is disabled.
     */
    private ElvisEnrollmentFacade.ElvisEnrollmentListener elvisListener = new ElvisEnrollmentFacade.ElvisEnrollmentListener() {
        @Override
        public final void onEnrollmentResult(AudioSource<AudioChunk> source, String adaptationPhrase, boolean isFirstSegment){
            if(!vbEnabled) {
                return;
            }

            //Hand the audio to voice biometrics
            VoiceIdManager.getInstance().enroll(
                    EMPTY,
                    PHRASE_SPOTTER_NAME,
                    adaptationPhrase,
                    isFirstSegment,
                    source,
                    false);
        }
    };

    private VoconListener voconListener = new VoconListener() {
        @Override
        public final void onInitialized(boolean bSuccess){

            Log.d(TAG, "onVoconInit " + bSuccess);

            if(bSuccess) {
                // Success marks Vocon ready; a failure reports onInit(false) immediately.
                voconReady = true;
                notifyInitIfReady();
            } else {
                notifyInit(false);
            }
        }

        @Override
        public final void onWakeupPhrasesChecked(WakeupCheckResult results) {
            notifyWakeupPhraseCheck(results);
        }

        @Override
        public final void onWakeupResult(VoconResult results) {
            notifyWakeupComplete(results);
        }

        @Override
        public final void onWakeupError(VoconError error) {
            notifyWakeupError(error);
        }

        @Override
        public final void onGrammarBuilt(boolean bSuccess){

            Log.d(TAG, "onGrammarUpdated " + bSuccess);

            // A failure is reported at once. A success is reported only when Vocon is also ready.
            if(bSuccess) {
                grammarReady = true;
                notifyGrammarIfReady();
            } else {
                notifyGrammarUpdated(false);
            }
        }

        @Override
        public final void onReleased() {
            Log.d(TAG, "onVoconRelease");

            voconReady = false;
            // The grammar is cleared as well, so after the next init it must be loaded or rebuilt
            // before onGrammarUpdated(true) can fire.
            grammarReady = false;
            notifyReleaseIfIdle();
        }

        @Override
        public final void onRecorderStarted() {

            Log.d(TAG, "onVoconStartAudio");

            // Recorder and speech events go straight to listeners without touching any flag.
            for(NuanceEnginesManagerListener listener : listeners.values()) {
                listener.onStartAudio();
            }
        }

        @Override
        public final void onRecorderStopped() {

            Log.d(TAG, "onVoconStopAudio");

            for(NuanceEnginesManagerListener listener : listeners.values()) {
                listener.onStopAudio();
            }
        }

        @Override
        public final void onRecorderError() {

            Log.d(TAG, "onVoconConflictAudio");

            for(NuanceEnginesManagerListener listener : listeners.values()) {
                listener.onConflictAudio();
            }
        }

        @Override
        public final void onStartOfSpeech() {

            Log.d(TAG, "onVoconStartOfSpeech");

            for(NuanceEnginesManagerListener listener : listeners.values()) {
                listener.onStartOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {

            Log.d(TAG, "onVoconEndOfSpeech");

            for(NuanceEnginesManagerListener listener : listeners.values()) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onEnergyLevel(float energyLevel, boolean speech){
            for(NuanceEnginesManagerListener listener : listeners.values()) {
                listener.onEnergyLevelAvailable(energyLevel, speech);
            }
        }

        @Override
        public final void onRecognitionResult(VoconResult result){

            Log.d(TAG, "onVoconRecogComplete");

            // Without a prior StartRecognize, asrResult is null and only the flag below changes.
            if(asrResult!=null) {
                List<IParsedResult> resultList = VoconResultParser.parse(result);
                asrResult.setResult(resultList);
                asrResult.setError(false);
            }

            // Set even when asrResult is null; checkRecognizeResult decides whether to report.
            asrDone = true;

            checkRecognizeResult();
        }

        @Override
        public final void onRecognitionError(VoconError error){

            Log.d(TAG, "onVoconRecogError" + error.getReason());

            // checkRecognizeResult reports this failure at once, provided the voice biometrics
            // check lets it through.
            asrFailed = true;
            if(asrResult != null)
                asrResult.setError(true);

            checkRecognizeResult();
        }
    };

}
