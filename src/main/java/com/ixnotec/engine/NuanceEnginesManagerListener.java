/*
 * Declares the callbacks a NuanceEnginesManager listener receives: init and release, grammar
 * updates, audio and speech boundaries, energy levels, phrase evaluation, enrollment completion,
 * abort and commit, phrase detection and spotting, recognition results, and wakeup results, checks
 * and errors. NuanceElvisListener calls the audio, speech-boundary, energy, evaluation and
 * phrase-detected methods on each registered listener.
 */
package com.ixnotec.engine;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.dragon.toolkit.vocon.WakeupCheckResult;
import com.ixnotec.elvis.elvis.EnrollmentErrorType;

public interface NuanceEnginesManagerListener {
    void onInit(boolean success);

    void onRelease();

    void onGrammarUpdated(boolean success);

    /**
     * NuanceElvisListener passes Elvis's score for the phrase as evaluation.
     */
    void onPhraseEvaluation(boolean success, int evaluation);

    void onStartAudio();

    void onStopAudio();

    void onConflictAudio();

    void onStartOfSpeech();

    void onEndOfSpeech();

    /**
     * hasSpeech tells whether the engine takes the audio for speech.
     */
    void onEnergyLevelAvailable(float energyLevel, boolean hasSpeech);

    /**
     * success is Elvis's enrollment result.
     */
    void onEnrollmentComplete(boolean success, boolean isGroupIdError, EnrollmentErrorType voiceIdError);

    void onAbortEnrollmentComplete();

    void onCommitEnrollmentComplete();

    /**
     * The audio source passed is the wakeup-and-command stream, not the wakeup audio alone.
     */
    void onPhraseDetected(AudioSource<AudioChunk> audioSource);

    void onPhraseSpotted(NuancePhraseSpotterResult result);

    void onRecognizeResult(NuanceAsrResult result);

    void onWakeupComplete(VoconResult result);

    void onWakeupPhraseCheck(WakeupCheckResult result);

    void onWakeupError(VoconError error);
}
