/*
 * Each test calls init, drives NuanceEnginesManager with generated tones, and then waits on the
 * listener's recorded events, either for a fixed stretch with TestAudio.idle or until an event
 * appears with TestAudio.runUntil. The spotted timestamps, logged file sizes and enrollment errors
 * are predicted from the lengths, pitches and amplitudes written into each TestAudio. Enrollment
 * tests end with a commit, an abort or an error code. One-shot tests spot the phrase, then start
 * recognition on the audio handed to onPhraseDetected.
 */
package com.ixnotec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnotec.TestAudio;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.vocon.parser.IParsedResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;

/** The wake-up and enrollment jobs through NuanceEnginesManager, with Elvis on and voice id off. */
@RunWith(RobolectricTestRunner.class)
public class ElvisJobsTest extends EnginesTestBase {

    /** Silence, the phrase, a pause, a short command, silence: timestamps 500-1200 and 1800-2100. */
    private static TestAudio phraseThenCommand() {
        // The clip runs 3100 ms in all; the 600 ms pause separates the phrase from the command,
        // and 1000 ms of silence follows the command.
        return new TestAudio().silence(500).tone(700, 300, 3000).silence(600).tone(300, 300, 3000).silence(1000);
    }

    private void spot(TestAudio audio, String logPath) throws Exception {
        manager.preStartAudio(source(audio), listener);
        // Threshold 0, with the given log folder, which is null in the tests that check no files.
        manager.oneShot(PHRASE, 0, logPath, false);
    }

    @Test
    public void initWaitsForBothEnginesAndFailsWithoutElvis() {
        init(true, false);
        // Half a second more shows onInit arrives exactly once.
        TestAudio.idle(500);
        assertEquals(1, listener.count("onInit:true"));

        // File.delete only removes an empty directory, so this also shows elvis_enu held nothing;
        // init with Elvis on must then report false.
        assertTrue(new File(engine, "nuance/elvis/elvis_enu").delete());
        listener.events.clear();
        manager.init(RuntimeEnvironment.getApplication(), Languages.UNITED_STATES_ENGLISH, true, false,
                engine.getPath(), engine.getPath(), listener);
        assertTrue(TestAudio.runUntil(() -> listener.has("onInit:false"), 1000));
        // Idling further confirms that no late success follows the failure.
        TestAudio.idle(500);
        assertFalse(listener.has("onInit:true"));
    }

    @Test
    public void releaseReportsOnceBothAreDown() {
        init(true, false);
        // With both engines up, one release must give exactly one onRelease, not one per engine.
        manager.release(listener);
        TestAudio.idle(500);
        assertEquals(1, listener.count("onRelease"));
    }

    @Test
    public void phrasesAreEvaluatedBySyllables() {
        init(true, false);
        // Both checks are queued before the looper runs; 100 ms lets both answers arrive.
        manager.checkWakeupPhrase(PHRASE);
        manager.checkWakeupPhrase("hi");
        TestAudio.idle(100);
        assertTrue(listener.has("onPhraseEvaluation:true:4"));
        assertTrue(listener.has("onPhraseEvaluation:false:1"));
    }

    @Test
    public void preStartedMicrophoneStartsAndCancelStopsIt() {
        init(true, false);
        manager.preStartAudio(null, listener);
        assertTrue(TestAudio.runUntil(() -> listener.has("onStartAudio"), 100));
        // No chunk is held right after the microphone starts.
        assertEquals(0, manager.getRemainedAudioChunkCount());

        manager.cancelEnrollment();
        assertTrue(TestAudio.runUntil(() -> listener.has("onStopAudio"), 100));
    }

    @Test
    public void enrollmentPassesTheCheckAndAdaptsThenCommitsTheBlob() throws Exception {
        init(true, false);
        // Two passing enrollments, the second with true as enroll's last argument, come before the
        // commit.
        assertEquals("onEnrollmentComplete:true:false:ERROR_NONE", enroll(voice(300, 3000), false));
        assertEquals("onEnrollmentComplete:true:false:ERROR_NONE", enroll(voice(300, 3000), true));

        manager.commitEnrollment();
        assertTrue(TestAudio.runUntil(() -> listener.has("onCommitEnrollmentComplete"), 5000));
        File blob = new File(manager.getBlobFilePath());
        try (DataInputStream in = new DataInputStream(new FileInputStream(blob))) {
            // The count is little-endian, so reverseBytes undoes DataInputStream's big-endian
            // read; a count of 64 means a 68-byte file.
            int count = Integer.reverseBytes(in.readInt());
            assertTrue(count > 0 && count % 4 == 0);
            assertEquals(4 + count, blob.length());
            byte[] bytes = new byte[count];
            in.readFully(bytes);
            assertTrue(new String(bytes, "UTF-8").contains(PHRASE));
        }
    }

    @Test
    public void aBlobThatCannotBeWrittenFailsTheCommit() throws Exception {
        init(true, false);
        enroll(voice(300, 3000), true);
        // A directory at the blob path makes the write fail; onCommitEnrollmentComplete still
        // arrives, and only the manager's log shows false.
        assertTrue(new File(manager.getBlobFilePath()).mkdirs());

        manager.commitEnrollment();
        assertTrue(TestAudio.runUntil(() -> listener.has("onCommitEnrollmentComplete"), 5000));
        assertTrue(ShadowLog.getLogsForTag("NuanceEnginesManager").stream()
                .anyMatch(log -> log.msg.equals("onElvisCommitEnrollmentComplete false")));
    }

    @Test
    public void badEnrollmentAudioGivesTheMappedError() throws Exception {
        init(true, false);
        // Amplitude 300 instead of 3000 gives the too-weak error, and two seconds of silence gives
        // no input.
        assertEquals("onEnrollmentComplete:false:false:ERROR_TOO_WEAK", enroll(voice(300, 300), false));
        assertEquals("onEnrollmentComplete:false:false:ERROR_NO_INPUT", enroll(new TestAudio().silence(2000), false));
        // A faint 3000 Hz tone at amplitude 120 on both sides of a loud 300 Hz one gives the
        // inconsistent-utterance error.
        TestAudio noisy = new TestAudio().tone(500, 3000, 120).tone(800, 300, 3000).tone(1000, 3000, 120);
        assertEquals("onEnrollmentComplete:false:false:ERROR_UTTERANCE_INCONSISTENT", enroll(noisy, false));
    }

    @Test
    public void abortAfterAnEnrollmentCompletes() throws Exception {
        init(true, false);
        // The abort comes after a completed enrollment that was never committed.
        enroll(voice(300, 3000), false);
        manager.abortEnrollment();
        assertTrue(TestAudio.runUntil(() -> listener.has("onAbortEnrollmentComplete"), 5000));
    }

    @Test
    public void oneShotSpotsThePhraseLogsItAndRecognizesTheCommand() throws Exception {
        init(true, false);
        setCommands();
        File logs = new File(tmp.getRoot(), "logs");
        spot(phraseThenCommand(), logs.getPath());

        assertTrue(TestAudio.runUntil(() -> listener.has("onPhraseDetected"), 3000));
        assertTrue(listener.has("onPhraseSpotted"));
        // The spotted span matches the phrase tone, 500 to 1200 ms.
        assertEquals(500, listener.spotterResult.getBeginTimestamp());
        assertEquals(1200, listener.spotterResult.getEndTimestamp());
        assertFalse(listener.spotterResult.hasError());
        // Audio after the phrase stays buffered for the command.
        assertTrue(manager.getRemainedAudioChunkCount() > 0);
        TestAudio.idle(100);
        File[] logged = logs.listFiles();
        assertEquals(1, logged.length);
        assertTrue(logged[0].getName(), logged[0].getName().matches("WUW_.*_500_1200\\.pcm"));
        // The logged file holds only the phrase span: 700 ms at 32 bytes a millisecond is 22400
        // bytes, and its name ends with 500 and 1200.
        assertEquals(700 * 32, logged[0].length());

        manager.StartRecognize(Collections.singletonList("cmd"), 0, true, listener.detectedAudio, null);
        assertTrue(TestAudio.runUntil(() -> listener.has("onRecognizeResult"), 4000));
        assertTrue("the command ended first", listener.events.indexOf("onEndOfSpeech") < listener.events.indexOf("onRecognizeResult"));
        assertFalse(listener.asrResult.isNoCommand());
        assertFalse(listener.asrResult.hasError());
        IParsedResult best = listener.asrResult.getResult().get(0);
        assertEquals("cmd", best.getRuleName());
        assertEquals("stop", best.getUttString());
    }

    @Test
    public void microphoneOneShotLogsTheElvisWakeupAndCommandAudio() throws Exception {
        init(true, false);
        System.setProperty(MicrophoneRecorderSource.FILE_PROPERTY, pcm(phraseThenCommand()).getPath());
        File logs = new File(tmp.getRoot(), "logs");
        manager.preStartAudio(null, listener);
        // The three-argument oneShot, with the microphone reading the clip named by FILE_PROPERTY.
        manager.oneShot(PHRASE, 0, logs.getPath());
        assertTrue(TestAudio.runUntil(() -> listener.has("onPhraseDetected"), 3000));
        manager.StartRecognize(Collections.singletonList("cmd"), 0, true, listener.detectedAudio, null);
        TestAudio.idle(2000);

        String[] names = logs.list();
        Arrays.sort(names);
        // Sorted, the names read COM_, ELVIS_, WUW_: the command, the Elvis wake-up and the
        // spotted phrase each leave one non-empty file.
        assertEquals(3, names.length);
        assertTrue(names[0], names[0].startsWith("COM_"));
        assertTrue(names[1], names[1].startsWith("ELVIS_"));
        assertTrue(names[2], names[2].startsWith("WUW_"));
        for (String name : names) {
            assertTrue(name, new File(logs, name).length() > 0);
        }
    }

    @Test
    public void aPhraseWithoutCommandIsNoCommand() throws Exception {
        init(true, false);
        setCommands();
        // The phrase followed by 1500 ms of silence and no command tone, so recognition must
        // report no command.
        spot(new TestAudio().silence(500).tone(700, 300, 3000).silence(1500), null);
        assertTrue(TestAudio.runUntil(() -> listener.has("onPhraseDetected"), 3000));

        manager.StartRecognize(Collections.singletonList("cmd"), 0, true, listener.detectedAudio, null);
        assertTrue(TestAudio.runUntil(() -> listener.has("onRecognizeResult"), 4000));
        assertTrue(listener.asrResult.isNoCommand());
    }

    @Test
    public void audioWithoutSpeechSpotsAnError() throws Exception {
        init(true, false);
        spot(new TestAudio().silence(1500), null);
        assertTrue(TestAudio.runUntil(() -> listener.has("onPhraseSpotted"), 3000));
        assertTrue(listener.spotterResult.hasError());
        assertFalse(listener.has("onPhraseDetected"));
    }

    @Test
    public void cancelOneShotStopsTheRecognition() throws Exception {
        init(true, false);
        setCommands();
        spot(phraseThenCommand(), null);
        assertTrue(TestAudio.runUntil(() -> listener.has("onPhraseDetected"), 3000));
        manager.StartRecognize(Collections.singletonList("cmd"), 0, true, listener.detectedAudio, null);

        // Cancelled right after StartRecognize, before the looper runs, so not even start of
        // speech is reported in the next 4000 ms.
        manager.cancelOneShot();
        TestAudio.idle(4000);
        assertFalse(listener.has("onRecognizeResult"));
        assertFalse(listener.has("onStartOfSpeech"));
    }

    @Test
    public void endAudioStopsTheMicrophoneAndEndsTheOneShot() {
        init(true, false);
        manager.preStartAudio(null, listener);
        // Half a second of microphone one-shot, then endAudio; the spot must then close with an
        // error along with onStopAudio.
        manager.oneShot(PHRASE, 0, null);
        TestAudio.idle(500);

        manager.endAudio();
        assertTrue(TestAudio.runUntil(() -> listener.has("onPhraseSpotted"), 1000));
        assertTrue(listener.has("onStopAudio"));
        assertTrue(listener.spotterResult.hasError());
    }
}
