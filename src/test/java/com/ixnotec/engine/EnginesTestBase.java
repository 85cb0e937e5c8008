/*
 * Gives the Robolectric engine tests one shared setup. Before each test it nulls the engines'
 * static fields by reflection, builds a manager and lays out the vocon, elvis and nvsl folders in
 * a temporary engine folder. Subclasses call init, may load a two-word slot with setCommands, and
 * feed made-up PCM audio through pcm, source, voice and enroll. Enrollment audio reaches the
 * engine only through a system property naming the file the microphone source reads. The listener
 * keeps its events across calls, so each helper clears or removes the event it waits for before
 * acting.
 */
package com.ixnotec.engine;

import static org.junit.Assert.assertTrue;

import com.ixnotec.TestAudio;
import com.ixnotec.audio.source.FileAudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.elvis.elvis.ElvisEnrollmentFacade;
import com.ixnotec.nmtvoiceid.VoiceIdManager;
import com.ixnotec.vocon.vocon.VoconFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** An engine folder laid out for the three engines, fresh engines for each test, and audio helpers. */
public abstract class EnginesTestBase {
    /**
     * Used as the enrollment phrase and the one-shot phrase; VoiceIdJobsTest expects the spotted
     * voice id to equal it.
     */
    protected static final String PHRASE = "hello robot";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected NuanceEnginesManager manager;
    protected final RecordingListener listener = new RecordingListener();
    protected File engine;
    /**
     * Bumped by every pcm call, so audio files are named audio0.pcm, audio1.pcm and so on within
     * one test.
     */
    private int files;

    @Before
    public void freshEngines() throws Exception {
        // The facades keep their engines in static fields; each test starts from new ones.
        clear(NuanceEnginesManager.class, "instance");
        clear(VoconFacade.class, "VOCON_ENGINE");
        clear(ElvisEnrollmentFacade.class, "elvisApi");
        clear(VoiceIdManager.class, "engine");
        // Runs only after the static fields are nulled, so the manager cannot carry engines over
        // from an earlier test.
        manager = NuanceEnginesManager.getInstance();
        engine = tmp.newFolder("engine");
        // mkdirs is asserted true, so a folder that cannot be created stops the test here, before
        // any engine looks for it.
        for (String path : new String[] {"nuance/vocon/vocon_enu", "nuance/elvis/elvis_enu", "nuance/nvsl"}) {
            assertTrue(new File(engine, path).mkdirs());
        }
    }

    @After
    public void silenceMicrophone() {
        // enroll sets this property; clearing it after every test keeps a later test's microphone
        // from reading a stale file.
        System.clearProperty(MicrophoneRecorderSource.FILE_PROPERTY);
    }

    /**
     * A misspelled field name makes getDeclaredField throw, which fails the setup instead of
     * leaving an old engine in place.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The same engine folder is passed for both path arguments; elvis and voiceId choose which
     * extra engines start.
     */
    protected void init(boolean elvis, boolean voiceId) {
        manager.init(RuntimeEnvironment.getApplication(), Languages.UNITED_STATES_ENGLISH, elvis, voiceId,
                engine.getPath(), engine.getPath(), listener);
        assertTrue(TestAudio.runUntil(() -> listener.has("onInit:true"), 1000));
    }

    protected File folder(String path) {
        return new File(engine, path);
    }

    protected void setCommands() {
        // Drops one earlier success, for example from a previous setCommands, so the wait below
        // can only end on this update's event.
        listener.events.remove("onGrammarUpdated:true");
        // Word ids 1 and 2 become the tag ids the tests read back, for example
        // getTagIdValue("actions") is 1 for "play music".
        manager.setSlotData("grammarall#actions", new WordAction[] {
                new WordAction(new Word(1, "play music", null), (byte) 1),
                new WordAction(new Word(2, "stop", null), (byte) 1)});
        manager.updateGrammar();
        assertTrue(TestAudio.runUntil(() -> listener.has("onGrammarUpdated:true"), 1000));
    }

    protected File pcm(TestAudio audio) throws Exception {
        return audio.write(tmp.newFile("audio" + (files++) + ".pcm"));
    }

    protected FileAudioSource source(TestAudio audio) throws Exception {
        // For tests that pass audio straight to the manager as a 16 kHz PCM source rather than
        // through the microphone.
        return new FileAudioSource(AudioType.PCM_16k, pcm(audio).getPath());
    }

    /** Silence, then a phrase-long tone of that pitch and peak standing for the speaker's voice, then silence. */
    protected static TestAudio voice(double hz, int amplitude) {
        return new TestAudio().silence(500).tone(800, hz, amplitude).silence(1000);
    }

    /** Enrolls the phrase from that audio played through the microphone; returns the enrollment event. */
    protected String enroll(TestAudio audio, boolean last) throws Exception {
        // preStartAudio below gets no source, so the audio comes from the microphone source, which
        // this property points at the new file.
        System.setProperty(MicrophoneRecorderSource.FILE_PROPERTY, pcm(audio).getPath());
        listener.events.clear();
        manager.preStartAudio(null, listener);
        // files was already bumped by pcm above, so audio0.pcm pairs with enroll1.pcm.
        manager.startEnrollment(PHRASE, last, "enroll" + files + ".pcm");
        // Waits for any enrollment outcome, success or not, so callers can assert on the exact
        // flags and error.
        assertTrue(TestAudio.runUntil(() -> listener.events.stream().anyMatch(e -> e.startsWith("onEnrollmentComplete")), 10000));
        return listener.events.stream().filter(e -> e.startsWith("onEnrollmentComplete")).findFirst().get();
    }
}
