/*
 * Runs all three engines and checks voice id across enrollment, commit, abort, cancel and one-shot
 * spotting. Enrollment audio goes through the microphone file property, is committed, and then
 * spot feeds the phrase plus a command tone to a one-shot and recognizes on the audio handed back
 * in onPhraseDetected. The tone pitch plays the speaker: enrolling and spotting at 300 passes,
 * while spotting 800 against an enrolled 200 must yield neither a spot nor a command.
 */
package com.ixnotec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnotec.TestAudio;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/** Voice id inside enrollment, commit, abort and one-shot, with all three engines on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceIdJobsTest extends EnginesTestBase {

    /** Enrolls and commits the voice of that pitch. */
    private void enrollVoice(double hz) throws Exception {
        // Success with the group id flag true and ERROR_NONE is the only accepted enrollment
        // outcome here.
        assertEquals("onEnrollmentComplete:true:true:ERROR_NONE", enroll(voice(hz, 3000), true));
        manager.commitEnrollment();
        assertTrue(TestAudio.runUntil(() -> listener.has("onCommitEnrollmentComplete"), 5000));
    }

    /** Spots the phrase said in that voice, then a command, with the threshold given. */
    private void spot(double hz, int threshold) throws Exception {
        listener.events.clear();
        // Phrase tone, a gap, then a 300-long tone in the same voice that
        // theEnrolledVoicePassesAndItsCommandIsRecognized expects as "stop".
        manager.preStartAudio(source(new TestAudio().silence(500).tone(800, hz, 3000).silence(600)
                .tone(300, hz, 3000).silence(1000)), listener);
        manager.oneShot(PHRASE, threshold, null, false);
        assertTrue(TestAudio.runUntil(() -> listener.has("onPhraseDetected"), 3000));
        // Recognition reads the audio handed over in onPhraseDetected rather than a new file.
        manager.StartRecognize(Collections.singletonList("cmd"), 0, true, listener.detectedAudio, null);
        // A fixed idle instead of waiting on an event, because some callers expect no spot and no
        // result at all.
        TestAudio.idle(4000);
    }

    @Test
    public void initWaitsForAllThreeAndReleaseReportsOnce() {
        init(true, true);
        TestAudio.idle(500);
        // Exactly one onInit:true, even though three engines start.
        assertEquals(1, listener.count("onInit:true"));

        manager.release(listener);
        TestAudio.idle(500);
        assertEquals(1, listener.count("onRelease"));
    }

    @Test
    public void enrollmentWaitsForBothAndCommitSavesTheGroupAndBlob() throws Exception {
        init(true, true);
        enrollVoice(300);
        assertTrue(new File(manager.getBlobFilePath()).length() > 4);
        File[] groups = folder("nuance/nvsl").listFiles();
        // Commit is expected to leave exactly one non-empty group file in the nvsl folder.
        assertEquals(1, groups.length);
        assertTrue(groups[0].length() > 0);
    }

    @Test
    public void voiceIdRejectionReachesTheListener() throws Exception {
        init(true, true);
        // A 3500-long tone must be rejected as too long, with the group id flag false.
        TestAudio tooLong = new TestAudio().silence(500).tone(3500, 300, 3000).silence(1000);
        assertEquals("onEnrollmentComplete:true:false:ERROR_SPEECH_TOO_LONG", enroll(tooLong, false));
    }

    @Test
    public void abortWaitsForBoth() throws Exception {
        init(true, true);
        // The enrollment outcome is ignored; only the abort callback is awaited.
        enroll(voice(300, 3000), false);
        manager.abortEnrollment();
        assertTrue(TestAudio.runUntil(() -> listener.has("onAbortEnrollmentComplete"), 5000));
    }

    @Test
    public void enrollmentGoesOnAfterAPhraseIsCancelled() throws Exception {
        init(true, true);
        assertEquals("onEnrollmentComplete:true:true:ERROR_NONE", enroll(voice(300, 3000), false));
        // A second enrollment phrase is started and cancelled after 700 of idling, while its audio
        // is still playing.
        System.setProperty(MicrophoneRecorderSource.FILE_PROPERTY, pcm(voice(300, 3000)).getPath());
        manager.preStartAudio(null, listener);
        manager.startEnrollment(PHRASE, false, "cancelled.pcm");
        TestAudio.idle(700);
        manager.cancelEnrollment();

        // A fresh enrollment and commit must still succeed after the cancel, and the voice must
        // then pass spotting.
        enrollVoice(300);
        assertTrue(new File(manager.getBlobFilePath()).length() > 4);
        spot(300, 80);
        assertTrue(listener.has("onPhraseSpotted") && listener.spotterResult.isVBPassed());
    }

    @Test
    public void theEnrolledVoicePassesAndItsCommandIsRecognized() throws Exception {
        init(true, true);
        enrollVoice(300);
        setCommands();

        spot(300, 80);

        assertTrue(listener.has("onPhraseSpotted"));
        NuancePhraseSpotterResult spotted = listener.spotterResult;
        assertTrue(spotted.isVBPassed());
        assertEquals(PHRASE, spotted.getVoiceId());
        // The score is the message, so a failure shows it.
        assertTrue(String.valueOf(spotted.getMappedScore()), spotted.getMappedScore() >= 80);
        assertTrue(spotted.getSnr() > 0 && spotted.getAudioDuration() > 0);
        assertTrue(listener.has("onRecognizeResult"));
        assertEquals("stop", listener.asrResult.getResult().get(0).getUttString());
    }

    @Test
    public void anotherVoiceIsNotSpottedNorRecognized() throws Exception {
        init(true, true);
        enrollVoice(200);
        setCommands();

        // Spoken at 800 against a voice enrolled at 200.
        spot(800, 80);

        assertFalse(listener.has("onPhraseSpotted"));
        assertFalse(listener.has("onRecognizeResult"));
    }

    @Test
    public void withoutAnEnrolledVoiceTheSpotNeverPasses() throws Exception {
        init(true, true);
        setCommands();

        // Threshold 0 with nothing enrolled must still not pass.
        spot(300, 0);

        // A spot alone is allowed; only a passing one fails. The && stops before reading
        // spotterResult when nothing was spotted.
        assertFalse(listener.has("onPhraseSpotted") && listener.spotterResult.isVBPassed());
        assertFalse(listener.has("onRecognizeResult"));
    }
}
