/*
 * Implements the manager's listener for tests: each callback appends a string to events and the
 * result-carrying callbacks also keep their argument in a public field. Tests poll events with has
 * or count until a callback arrives, then read the fields. Events are "name" or "name:arg:arg"
 * with arguments in callback order.
 */
package com.ixnotec.engine;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.dragon.toolkit.vocon.WakeupCheckResult;
import com.ixnotec.elvis.elvis.EnrollmentErrorType;

import java.util.ArrayList;
import java.util.List;

/** Records every callback as "name:value" in order, and keeps the last result objects. */
public class RecordingListener implements NuanceEnginesManagerListener {
    /**
     * Kept in arrival order with duplicates, so count can show a callback that was reported twice.
     */
    public final List<String> events = new ArrayList<String>();
    public NuanceAsrResult asrResult;
    public NuancePhraseSpotterResult spotterResult;
    public AudioSource<AudioChunk> detectedAudio;
    public VoconResult wakeupResult;
    public WakeupCheckResult wakeupCheck;
    public EnrollmentErrorType enrollmentError;

    /**
     * Exact match only: "onInit:true" does not match a recorded "onInit:false".
     */
    public boolean has(String event) {
        return events.contains(event);
    }

    /**
     * Used to check that init and release each report exactly once.
     */
    public int count(String event) {
        int n = 0;
        for (String e : events) {
            if (e.equals(event)) {
                n++;
            }
        }
        return n;
    }

    @Override public void onInit(boolean success) { events.add("onInit:" + success); }
    @Override public void onRelease() { events.add("onRelease"); }
    @Override public void onGrammarUpdated(boolean success) { events.add("onGrammarUpdated:" + success); }
    @Override public void onPhraseEvaluation(boolean success, int evaluation) { events.add("onPhraseEvaluation:" + success + ":" + evaluation); }
    @Override public void onStartAudio() { events.add("onStartAudio"); }
    @Override public void onStopAudio() { events.add("onStopAudio"); }
    @Override public void onConflictAudio() { events.add("onConflictAudio"); }
    @Override public void onStartOfSpeech() { events.add("onStartOfSpeech"); }
    @Override public void onEndOfSpeech() { events.add("onEndOfSpeech"); }
    /**
     * Records nothing, so energy updates never show up in events or counts.
     */
    @Override public void onEnergyLevelAvailable(float energyLevel, boolean hasSpeech) { }

    @Override
    public void onEnrollmentComplete(boolean success, boolean isGroupIdError, EnrollmentErrorType error) {
        // Set before the event is added, so a test that sees the event on this thread also finds
        // the field set.
        enrollmentError = error;
        // For example "onEnrollmentComplete:true:false:ERROR_SPEECH_TOO_LONG"; a null error prints
        // as "null".
        events.add("onEnrollmentComplete:" + success + ":" + isGroupIdError + ":" + error);
    }

    @Override public void onAbortEnrollmentComplete() { events.add("onAbortEnrollmentComplete"); }
    @Override public void onCommitEnrollmentComplete() { events.add("onCommitEnrollmentComplete"); }

    @Override
    public void onPhraseDetected(AudioSource<AudioChunk> audioSource) {
        // VoiceIdJobsTest passes this source on to StartRecognize after the phrase is detected.
        detectedAudio = audioSource;
        events.add("onPhraseDetected");
    }

    @Override
    public void onPhraseSpotted(NuancePhraseSpotterResult result) {
        spotterResult = result;
        events.add("onPhraseSpotted");
    }

    @Override
    public void onRecognizeResult(NuanceAsrResult result) {
        asrResult = result;
        events.add("onRecognizeResult");
    }

    @Override
    public void onWakeupComplete(VoconResult result) {
        wakeupResult = result;
        events.add("onWakeupComplete");
    }

    @Override
    public void onWakeupPhraseCheck(WakeupCheckResult result) {
        wakeupCheck = result;
        events.add("onWakeupPhraseCheck");
    }

    @Override public void onWakeupError(VoconError error) { events.add("onWakeupError"); }
}
