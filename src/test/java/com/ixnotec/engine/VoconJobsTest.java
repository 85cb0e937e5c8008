/*
 * Drives the grammar recognizer through the manager with Elvis and voice id off. Each test starts
 * with init(false, false), then checks failed init, single release reports, tagged listeners,
 * building, saving, loading and cleaning the slot grammar, wake-up mode and recognition. Speech is
 * made-up tone audio; the runs below expect a 600-long tone to come out as "play music" and a
 * 250-long one as "stop". Waits use runUntil with a timeout, and event lists are cleared before
 * each step whose outcome is checked.
 */
package com.ixnotec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnotec.TestAudio;
import com.ixnotec.audio.source.FileAudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.vocon.parser.IParsedResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The grammar recognizer's jobs through NuanceEnginesManager, with Elvis and voice id off. */
@RunWith(RobolectricTestRunner.class)
public class VoconJobsTest extends EnginesTestBase {
    /**
     * Where the tests look for word lists and saved grammar state.
     */
    private File voconFolder;

    @Before
    public void initVocon() {
        voconFolder = folder("nuance/vocon/vocon_enu");
        init(false, false);
    }

    private FileAudioSource speech() throws Exception {
        // The 500 of leading silence is why recognitionGivesTheParsedSlotWords expects a begin
        // time between 480 and 520.
        return source(new TestAudio().silence(500).tone(600, 300, 3000).silence(800));
    }

    private FileAudioSource silence() throws Exception {
        // Only silence; both wake-up mode and recognition are expected to report an error on it.
        return source(new TestAudio().silence(1500));
    }

    @Test
    public void initFailsWithoutTheEngineFolder() {
        // A separate listener, so the onInit:true that setup already recorded cannot satisfy these
        // asserts.
        RecordingListener other = new RecordingListener();
        manager.init(RuntimeEnvironment.getApplication(), Languages.UNITED_STATES_ENGLISH, false, false,
                new File(tmp.getRoot(), "missing").getPath(), tmp.getRoot().getPath(), other);
        assertTrue(TestAudio.runUntil(() -> other.has("onInit:false"), 1000));
        // Makes sure the failure is not followed by a success report.
        assertFalse(other.has("onInit:true"));
    }

    @Test
    public void releaseReportsOnceWhenVoconIsDown() {
        manager.release(listener);
        // Idling before counting lets a second onRelease arrive if one were sent.
        TestAudio.idle(500);
        assertEquals(1, listener.count("onRelease"));
    }

    @Test
    public void listenersAreAddedAndRemovedByTag() {
        RecordingListener tagged = new RecordingListener();
        RecordingListener untagged = new RecordingListener();
        manager.addNuanceEnginesManagerListener("tagged", tagged);
        // With an empty tag this listener is expected to receive nothing at all.
        manager.addNuanceEnginesManagerListener("", untagged);
        setCommands();
        assertTrue(tagged.has("onGrammarUpdated:true"));
        assertTrue(untagged.events.isEmpty());

        // After removal the tagged listener must miss onRelease while the listener passed to
        // release still gets it.
        manager.removeNuanceEnginesManagerListener("tagged");
        manager.release(listener);
        TestAudio.idle(500);
        assertTrue(listener.has("onRelease"));
        assertFalse(tagged.has("onRelease"));
    }

    @Test
    public void slotWordsBuildTheGrammarAndKeepWordLists() throws Exception {
        setCommands();
        // The list file is named after the slot's "actions" part and must appear once the grammar
        // is updated.
        File list = new File(voconFolder, "actions_wordlist_asr1.lst");
        assertTrue(list.exists());
        String text = new String(java.nio.file.Files.readAllBytes(list.toPath()), "UTF-8");
        // The file text is the assertion message, so a failure shows what was written.
        assertTrue(text, text.contains("play music") && text.contains("stop"));
    }

    @Test
    public void savedGrammarLoadsAndNothingSavedFails() {
        // With no saved state, loadGrammar must report false.
        manager.cleanSlotData();
        manager.loadGrammar();
        assertTrue(TestAudio.runUntil(() -> listener.has("onGrammarUpdated:false"), 1000));

        setCommands();
        // Cleared so the true below comes from loadGrammar and not from setCommands' own update.
        listener.events.clear();
        manager.saveGrammar();
        manager.loadGrammar();
        assertTrue(TestAudio.runUntil(() -> listener.has("onGrammarUpdated:true"), 1000));
    }

    @Test
    public void cleanSlotDataDeletesTheSavedStateAndLists() {
        setCommands();
        manager.saveGrammar();
        // Pins the number of files one slot leaves after a save; writing more or fewer files fails
        // this test.
        assertEquals(5, voconFolder.list().length);

        manager.cleanSlotData();

        // Compares lists so a failure names the leftover files.
        assertEquals(Collections.emptyList(), Arrays.asList(voconFolder.list()));
    }

    @Test
    public void wakeupModeReportsThePhraseAndLogsTheAudio() throws Exception {
        File logs = new File(tmp.getRoot(), "logs");
        // The logs folder is not made beforehand; the test expects exactly one non-empty .pcm file
        // in it afterwards.
        manager.startWakeUpMode(speech(), Collections.singletonList("hello robot"), 0, false, 0, logs.getPath());

        assertTrue(TestAudio.runUntil(() -> listener.has("onWakeupComplete"), 3000));
        // The wake-up result is parsed like a recognition result; its first hypothesis must carry
        // rule "Wakeup" and the phrase.
        IParsedResult phrase = com.ixnotec.vocon.parser.VoconResultParser.parse(listener.wakeupResult).get(0);
        assertEquals("Wakeup", phrase.getRuleName());
        assertEquals("hello robot", phrase.getUttString());
        assertTrue(listener.has("onStartAudio"));
        File[] logged = logs.listFiles();
        assertEquals(1, logged.length);
        assertTrue(logged[0].getName().endsWith(".pcm"));
        assertTrue(logged[0].length() > 0);
    }

    @Test
    public void wakeupModeOnSilenceIsAnError() throws Exception {
        // A null log path; only the error event is checked.
        manager.startWakeUpMode(silence(), Collections.singletonList("hello robot"), 0, false, 0, null);

        assertTrue(TestAudio.runUntil(() -> listener.has("onWakeupError"), 3000));
        assertFalse(listener.has("onWakeupComplete"));
    }

    @Test
    public void recognitionGivesTheParsedSlotWords() throws Exception {
        setCommands();
        manager.StartRecognize(Collections.singletonList("cmd"), 0, true, speech(), null);

        assertTrue(TestAudio.runUntil(() -> listener.has("onRecognizeResult"), 3000));
        // The slice from onStartAudio to onEndOfSpeech must be exactly these three events in this
        // order, with nothing between them.
        assertEquals(Arrays.asList("onStartAudio", "onStartOfSpeech", "onEndOfSpeech"),
                listener.events.subList(listener.events.indexOf("onStartAudio"), listener.events.indexOf("onEndOfSpeech") + 1));
        assertFalse(listener.asrResult.hasError());
        List<IParsedResult> results = listener.asrResult.getResult();
        // Both slot words come back, best first, with "stop" second.
        assertEquals(2, results.size());
        IParsedResult best = results.get(0);
        assertEquals("cmd", best.getRuleName());
        assertEquals("play music", best.getUttString());
        assertEquals("play music", best.getTagTextValue("actions"));
        assertEquals(1, best.getTagIdValue("actions"));
        // The confidence is the message, so a failure shows the actual value.
        assertTrue(String.valueOf(best.getConfidence()), best.getConfidence() >= 5000);
        assertEquals("stop", results.get(1).getUttString());
        assertTrue(best.getBeginTime() >= 480 && best.getBeginTime() <= 520);
    }

    @Test
    public void recognitionRunsAgainOnTheSameManager() throws Exception {
        setCommands();
        // Each row is a tone length and the word expected on top; the same manager runs both
        // without a new init.
        for (String[] run : new String[][] {{"600", "play music"}, {"250", "stop"}}) {
            // Cleared each run so has() sees only this run's result.
            listener.events.clear();
            manager.StartRecognize(Collections.singletonList("cmd"), 0, true,
                    source(new TestAudio().silence(500).tone(Integer.parseInt(run[0]), 300, 3000).silence(800)), null);

            assertTrue(TestAudio.runUntil(() -> listener.has("onRecognizeResult"), 3000));
            assertTrue(listener.has("onStartOfSpeech"));
            assertFalse(listener.asrResult.hasError());
            assertEquals(run[1], listener.asrResult.getResult().get(0).getUttString());
        }
    }

    @Test
    public void recognitionOnSilenceIsAnError() throws Exception {
        setCommands();
        manager.StartRecognize(Collections.singletonList("cmd"), 0, true, silence(), null);

        assertTrue(TestAudio.runUntil(() -> listener.has("onRecognizeResult"), 3000));
        // Silence still ends in onRecognizeResult, but the result carries an error.
        assertTrue(listener.asrResult.hasError());
    }
}
