/*
 * Relays enrollment-facade callbacks to a NuanceEnginesManager. Lifecycle and enrollment events
 * write flags into the manager's package-visible fields and then call its matching notify or check
 * method. Audio, energy, evaluation and speech-boundary events go to every listener in
 * manager.listeners. The manager must be supplied through the package-private constructor before
 * any callback arrives, because every override except the two empty speech hooks uses it. Wakeup
 * detection and wakeup errors feed the shared phraseSpotterResult, while command end and
 * no-command feed asrResult and checkRecognizeResult.
 */
package com.ixnotec.engine;

import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.elvis.elvis.ElvisEnrollmentFacade;
import com.ixnotec.elvis.elvis.EnrollmentErrorType;
import com.ixnotec.nmtvoiceid.VoiceIdManager;

/**
 * Maps enrollment-facade callbacks onto NuanceEnginesManager. Each override relays the event named
 * by its method and its log text; for example, onCommandEnded is the command-ended path.
 */
public class NuanceElvisListener implements ElvisEnrollmentFacade.EnrollmentCallback {

    /**
     * Set only by the package-private constructor; the public no-arg constructor leaves it null.
     */
    NuanceEnginesManager manager;

    public NuanceElvisListener() {}

    NuanceElvisListener(NuanceEnginesManager manager) {
        this.manager = manager;
    }


    @Override
    public void onInitialized(boolean success) {
        Log.d("NuanceEnginesManager", "onElvisInit " + success);
        // True marks the engine initialized before initialization resumes; false goes straight to
        // notifyInit(false).
        if (success) {
            manager.elvisReady = true;
            manager.notifyInitIfReady();
        } else {
            manager.notifyInit(false);

        }
    }

    @Override
    public void onReleased() {
        Log.d("NuanceEnginesManager", "onElvisRelease");
        // The flag is cleared before notifyReleaseIfIdle runs, so that step already sees the engine as
        // released.
        manager.elvisReady = false;
        manager.notifyReleaseIfIdle();
    }



    @Override
    public void onRecordingStarted() {
        Log.d("NuanceEnginesManager", "onElvisStartAudio");
        // Each relay walks manager.listeners.values(), so listeners are called in that map's
        // iteration order.
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onStartAudio();
        }
    }

    @Override
    public void onRecordingStopped() {
        Log.d("NuanceEnginesManager", "onElvisStopAudio");
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onStopAudio();
        }
    }

    @Override
    public void onRecordingError() {
        Log.d("NuanceEnginesManager", "onConflictAudio");
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onConflictAudio();
        }
    }

    /**
     * No-op: speech start and end events (this and onSpeechEnded) reach no listener.
     */
    @Override
    public void onSpeechStarted() {

    }

    @Override
    public void onSpeechEnded() {

    }

    @Override
    public void onEnergyLevel(float level, boolean speechDetected) {
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onEnergyLevelAvailable(level, speechDetected);
        }
    }

    @Override
    public void onPhraseEvaluated(boolean isSuccess, int evaluation) {
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onPhraseEvaluation(isSuccess, evaluation);
        }
    }

    @Override
    public void onEnrollmentResult(boolean success, EnrollmentErrorType error, boolean needToWaitNVSL) {
        Log.d("NuanceEnginesManager", "onElvisEnrollmentComplete " + success);
        // All outcome fields are stored before notifyEnrollmentIfReady runs.
        manager.elvisEnrollDone = true;
        manager.elvisEnrollSuccess = success;
        manager.enrollmentError = error;
        manager.notifyEnrollmentIfReady(needToWaitNVSL);
    }

    @Override
    public void onEnrollmentAborted(boolean success) {
        Log.d("NuanceEnginesManager", "onElvisAbortEnrollmentComplete " + true);
        // Only the completion flag is recorded here, whatever success is, before
        // notifyAbortIfReady runs.
        manager.elvisAbortDone = true;
        manager.notifyAbortIfReady();
    }

    @Override
    public void onEnrollmentCommitted(boolean success) {
        Log.d("NuanceEnginesManager", "onElvisCommitEnrollmentComplete " + success);
        // As with abort, only the completion flag is stored before the check.
        manager.elvisCommitDone = true;
        manager.notifyCommitIfReady();
    }


    @Override
    public void onWakeupDetected(AudioSource<AudioChunk> wakeupAudioSource, AudioSource<AudioChunk> wakeupAndCommandAudioSource, String phrase, long beginTimeStamp, long endTimeStamp) {
        Log.d("NuanceEnginesManager", "onMaybeCommand");
        // Timestamps are stored before detection is flagged, so the result already holds them when
        // the one-shot check runs.
        manager.phraseSpotterResult.setBeginTimestamp(beginTimeStamp).setEndTimestamp(endTimeStamp);
        manager.elvisSpotDone = true;
        manager.checkOneShotResult();
        // When vbEnabled is set, the wakeup-only audio goes to VoiceIdManager.identify under
        // NuanceEnginesManager.EMPTY, PHRASE_SPOTTER_NAME and the spotted phrase. getInstance is
        // called first because it creates the static session; identify does nothing while that
        // session is null.
        if (manager.vbEnabled) {
            VoiceIdManager.getInstance();
            VoiceIdManager.identify(NuanceEnginesManager.EMPTY, NuanceEnginesManager.PHRASE_SPOTTER_NAME, phrase, wakeupAudioSource);
        }
        // Listeners receive the wakeup-and-command audio, not the wakeup-only source used for
        // identification.
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onPhraseDetected(wakeupAndCommandAudioSource);
        }
    }

    @Override
    public void onCommandStarted() {
        Log.d("NuanceEnginesManager", "onCommandStarted");
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onStartOfSpeech();
        }
    }

    @Override
    public void onCommandEnded() {
        Log.d("NuanceEnginesManager", "onCommandEnded");
        for (NuanceEnginesManagerListener listener : manager.listeners.values()) {
            listener.onEndOfSpeech();
        }

        // Sets elvisSpotReady and clears any earlier no-command mark on asrResult, which may be
        // null, before checkRecognizeResult evaluates.
        manager.elvisSpotReady = true;
        if (manager.asrResult != null) {
            manager.asrResult.setNoCommand(false);
        }
        manager.checkRecognizeResult();
    }

    @Override
    public void onNoCommand() {
        Log.d("NuanceEnginesManager", "onNoCommand");
        // While ignoreNoCommand is set the event is dropped entirely: no flag, no asrResult change
        // and no check.
        if (!manager.ignoreNoCommand) {
            // Sets elvisEndDone, not the elvisSpotReady flag that onCommandEnded sets.
            manager.elvisEndDone = true;

            if (manager.asrResult != null) {
                manager.asrResult.setNoCommand(true);
            }

            manager.checkRecognizeResult();
        }
    }

    @Override
    public void onWakeupError(ElvisError error) {
        Log.d("NuanceEnginesManager", "onWakeupError");
        // Marks the one-shot run as ended before the error is recorded.
        manager.elvisOneShotEnded = true;
        // The error's text goes into voiceId, and checkOneShotResult then runs with the error
        // flag set.
        manager.phraseSpotterResult.setError(true).setVoiceId(error.toString());
        manager.checkOneShotResult();
    }

}
