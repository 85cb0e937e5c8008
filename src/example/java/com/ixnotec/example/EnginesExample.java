/*
 * Parses the command line once in main to check it, hands the raw arguments to a Robolectric test
 * through a system property, and runs that one test method with JUnitCore, turning its outcome
 * into the exit code. Inside Host.run the arguments are parsed again into a fresh options object.
 * The run goes through init, grammar, optional enrollment and commit, the command, and release.
 * Each step that ends in a callback is paced by waitFor, which advances the main looper's
 * simulated clock until a flag on the Printer listener flips or a time limit passes. Printer is
 * the one listener handed to the manager, and its flags are the only link between callbacks and
 * the sequential flow. Each flag waited on more than once is cleared before each call it waits
 * for.
 */
package com.ixnotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.audio.source.FileAudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.dragon.toolkit.vocon.WakeupCheckResult;
import com.ixnotec.elvis.elvis.EnrollmentErrorType;
import com.ixnotec.engine.NuanceAsrResult;
import com.ixnotec.engine.NuanceEnginesManager;
import com.ixnotec.engine.NuanceEnginesManagerListener;
import com.ixnotec.engine.NuancePhraseSpotterResult;
import com.ixnotec.vocon.content.SlotId;
import com.ixnotec.vocon.parser.IParsedResult;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What an app does with the library, on the user's own raw 16-bit 16 kHz PCM recordings: init the
 * engines, set the command words, enroll the wake-up phrase from the enrollment recordings (played
 * through the microphone stand-in) and commit it, then spot the phrase on the command recording
 * and recognize the command after it. Every listener callback is printed. It runs under
 * Robolectric, the Android host here:
 *
 * <pre>
 * EnginesExample [--phrase TEXT] [--threshold N] [--enroll FILE]... --command FILE
 *                [--engine-folder DIR] [--no-elvis] [--no-voice-id] WORD...
 * </pre>
 */
public class EnginesExample {
    /**
     * Printed to standard error with exit status 2 when parse rejects the arguments.
     */
    private static final String USAGE = "usage: EnginesExample [--phrase TEXT] [--threshold N] [--enroll FILE]... "
            + "--command FILE [--engine-folder DIR] [--no-elvis] [--no-voice-id] WORD...";
    /**
     * Name of the only grammar rule recognized, passed to StartRecognize both from run and from
     * onPhraseDetected.
     */
    private static final String RULE = "cmd";

    /** Robolectric loads the host in its own class loader, so the arguments reach it through this property. */
    private static final String ARGS_PROPERTY = "engines.example.args";

    /**
     * Defaults below hold when the matching option is absent; phrase is passed to startEnrollment
     * and oneShot, threshold only to oneShot.
     */
    String phrase = "hello robot";
    int threshold = 50;
    /**
     * Each --enroll adds one file, kept in command-line order; the last one is the call whose
     * second startEnrollment argument is true.
     */
    final List<String> enrollFiles = new ArrayList<String>();
    String commandFile;
    /**
     * When left null, run works in a new temporary directory.
     */
    String engineFolder;
    boolean useElvis = true;
    boolean useVoiceId = true;
    /**
     * Every argument not starting with -- becomes a command word, in order; word i gets id i + 1
     * in setCommandWords.
     */
    final List<String> words = new ArrayList<String>();

    /** Reads the command line; false when it is not understood. */
    boolean parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A value option at the very end has no value, so it falls through to the -- branch
            // and the whole parse fails; a trailing --phrase returns false.
            boolean hasValue = i + 1 < args.length;
            if (arg.equals("--phrase") && hasValue) {
                phrase = args[++i];
            } else if (arg.equals("--threshold") && hasValue) {
                // A non-numeric value throws NumberFormatException here instead of returning
                // false.
                threshold = Integer.parseInt(args[++i]);
            } else if (arg.equals("--enroll") && hasValue) {
                enrollFiles.add(args[++i]);
            } else if (arg.equals("--command") && hasValue) {
                commandFile = args[++i];
            } else if (arg.equals("--engine-folder") && hasValue) {
                engineFolder = args[++i];
            } else if (arg.equals("--no-elvis")) {
                useElvis = false;
            } else if (arg.equals("--no-voice-id")) {
                useVoiceId = false;
            } else if (arg.startsWith("--")) {
                return false;
            } else {
                words.add(arg);
            }
        }
        // Both a --command file and at least one word are required; enrollment files are optional.
        return commandFile != null && !words.isEmpty();
    }

    public static void main(String[] args) {
        // This parse only validates; the instance is discarded and Host parses the same arguments
        // again.
        if (!new EnginesExample().parse(args)) {
            System.err.println(USAGE);
            System.exit(2);
        }
        // Joined with newlines so Host.run can split it back into the same array.
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        // Runs only Host.run; an exception thrown there is reported as a failure whose trace is
        // printed below.
        Result result = new JUnitCore().run(Request.method(Host.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit 0 when the test passed and 1 when it failed, distinct from the usage status 2.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the flow inside Robolectric's Android environment. */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        private final Printer printer = new Printer();
        /**
         * Taken from getInstance and used both by run and by Printer's callbacks.
         */
        private final NuanceEnginesManager manager = NuanceEnginesManager.getInstance();
        private final EnginesExample options = new EnginesExample();

        @Test
        public void run() throws Exception {
            // Only main sets this property, after its own parse accepted the arguments, so the
            // result is not checked here.
            options.parse(System.getProperty(ARGS_PROPERTY).split("\n"));
            String phrase = options.phrase;
            List<String> enrollFiles = options.enrollFiles;
            boolean useElvis = options.useElvis;
            File folder = options.engineFolder != null ? new File(options.engineFolder) : Files.createTempDirectory("engines").toFile();
            // Creates the three subdirectories before init; mkdirs returns false for ones that
            // already exist, and that is ignored.
            for (String path : new String[] {"nuance/vocon/vocon_enu", "nuance/elvis/elvis_enu/mxe", "nuance/nvsl"}) {
                new File(folder, path).mkdirs();
            }
            System.out.println("engine folder: " + folder);

            manager.init(RuntimeEnvironment.getApplication(), Languages.UNITED_STATES_ENGLISH, useElvis, options.useVoiceId,
                    folder.getPath(), folder.getPath(), printer);
            // Waits up to 5000 simulated ms; a missing or failed onInit ends run by returning
            // normally, so the test passes and main exits with 0.
            if (!waitFor(() -> printer.initDone, 5000) || !printer.initOk) {
                return;
            }
            setCommandWords();

            if (useElvis && !enrollFiles.isEmpty()) {
                for (int i = 0; i < enrollFiles.size(); i++) {
                    // Points MicrophoneRecorderSource at this enrollment file before the
                    // null-source preStartAudio opens the microphone.
                    System.setProperty(MicrophoneRecorderSource.FILE_PROPERTY, enrollFiles.get(i));
                    // Cleared before each file so the wait below sees only this file's
                    // onEnrollmentComplete.
                    printer.enrollDone = false;
                    manager.preStartAudio(null, printer);
                    // The second argument is true only for the last file; each call gets its own
                    // name, enroll_0.pcm, enroll_1.pcm and so on.
                    manager.startEnrollment(phrase, i == enrollFiles.size() - 1, "enroll_" + i + ".pcm");
                    // Allows the recording's length plus 10 s: a 64000-byte file gives 2000 +
                    // 10000 = 12000 ms. A timeout is not checked and the loop goes on.
                    waitFor(() -> printer.enrollDone, audioMs(enrollFiles.get(i)) + 10000);
                }
                System.clearProperty(MicrophoneRecorderSource.FILE_PROPERTY);
                manager.commitEnrollment();
                // The commit wait's result is not checked; getBlobFilePath is printed either way.
                waitFor(() -> printer.commitDone, 10000);
                System.out.println("blob: " + manager.getBlobFilePath());
                // The enrollment left only the wake-up phrase in the grammar.
                setCommandWords();
            }

            AudioSource<AudioChunk> command = new FileAudioSource(AudioType.PCM_16k, options.commandFile);
            // The command's length plus 3 s, covering both the spot and the recognition after it.
            long commandMs = audioMs(options.commandFile) + 3000;
            if (useElvis) {
                // With Elvis on, recognition is started by Printer.onPhraseDetected on the audio
                // it is given, not from here.
                printer.recognizeOnDetection = true;
                manager.preStartAudio(command, printer);
                manager.oneShot(phrase, options.threshold, null, false);
            } else {
                // Without Elvis the command file goes straight to recognition under RULE, with no
                // wake-up step.
                manager.StartRecognize(Collections.singletonList(RULE), 0, true, command, null);
            }
            // recognized is set by a recognition result or by a failed spot, so false here means
            // neither came in time.
            if (!waitFor(() -> printer.recognized, commandMs)) {
                System.out.println("no command recognized");
            }

            // Released even when no command was recognized; the wait gives onRelease up to 5000
            // ms.
            manager.release(printer);
            waitFor(() -> printer.released, 5000);
        }

        private void setCommandWords() {
            WordAction[] actions = new WordAction[options.words.size()];
            for (int i = 0; i < actions.length; i++) {
                // Word ids start at 1: with the words stop go, stop gets id 1 and go id 2.
                actions[i] = new WordAction(new Word(i + 1, options.words.get(i), null), (byte) 1);
            }
            // Cleared first because setCommandWords runs twice and the first run leaves it true.
            printer.grammarDone = false;
            manager.setSlotData(SlotId.SLOT_NAME_ACTION, actions);
            manager.updateGrammar();
            waitFor(() -> printer.grammarDone, 5000);
        }

        /** Runs the Android main looper's clock until done, for at most maxMs. */
        private static boolean waitFor(BooleanSupplier done, long maxMs) {
            // Checks done before each 10 ms step, so at most maxMs / 10 steps run, 500 for 5000
            // ms, and none when done is already true.
            for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            // Checked once more so a flag set during the last step still counts.
            return done.getAsBoolean();
        }

        private static long audioMs(String file) {
            // At 16 kHz with 2 bytes per sample a file holds 32 bytes per millisecond, so 32000
            // bytes give 1000 ms.
            return new File(file).length() / 32;
        }

        /** Prints every callback with its values, and starts recognition when the phrase is found. */
        private final class Printer implements NuanceEnginesManagerListener {
            /**
             * Read by waitFor in run; recognized is set by either onRecognizeResult or
             * onPhraseSpotted.
             */
            boolean initDone;
            boolean initOk;
            boolean grammarDone;
            boolean enrollDone;
            boolean commitDone;
            boolean recognizeOnDetection;
            boolean recognized;
            boolean released;
            boolean speaking;

            @Override
            public void onInit(boolean success) {
                System.out.println("onInit success=" + success);
                initDone = true;
                initOk = success;
            }

            @Override
            public void onRelease() {
                System.out.println("onRelease");
                released = true;
            }

            @Override
            public void onGrammarUpdated(boolean success) {
                System.out.println("onGrammarUpdated success=" + success);
                grammarDone = true;
            }

            @Override
            public void onPhraseEvaluation(boolean success, int evaluation) {
                System.out.println("onPhraseEvaluation success=" + success + " evaluation=" + evaluation);
            }

            @Override
            public void onStartAudio() {
                System.out.println("onStartAudio");
            }

            @Override
            public void onStopAudio() {
                System.out.println("onStopAudio");
            }

            @Override
            public void onConflictAudio() {
                System.out.println("onConflictAudio");
            }

            @Override
            public void onStartOfSpeech() {
                System.out.println("onStartOfSpeech");
            }

            @Override
            public void onEndOfSpeech() {
                System.out.println("onEndOfSpeech");
            }

            /** Printed when speech comes or goes, not for every chunk. */
            @Override
            public void onEnergyLevelAvailable(float energyLevel, boolean hasSpeech) {
                // speaking starts false, so silence at the start prints nothing and the first
                // speech chunk prints once.
                if (hasSpeech != speaking) {
                    speaking = hasSpeech;
                    System.out.println("onEnergyLevelAvailable level=" + energyLevel + " hasSpeech=" + hasSpeech);
                }
            }

            @Override
            public void onEnrollmentComplete(boolean success, boolean voiceIdSuccess, EnrollmentErrorType error) {
                System.out.println("onEnrollmentComplete success=" + success + " voiceIdSuccess=" + voiceIdSuccess
                        + " error=" + error);
                enrollDone = true;
            }

            @Override
            public void onAbortEnrollmentComplete() {
                System.out.println("onAbortEnrollmentComplete");
            }

            @Override
            public void onCommitEnrollmentComplete() {
                System.out.println("onCommitEnrollmentComplete");
                commitDone = true;
            }

            @Override
            public void onPhraseDetected(AudioSource<AudioChunk> audioSource) {
                System.out.println("onPhraseDetected");
                // Set only on run's Elvis path; recognition then reads the audio source handed to
                // this callback, under RULE.
                if (recognizeOnDetection) {
                    manager.StartRecognize(Collections.singletonList(RULE), 0, true, audioSource, null);
                }
            }

            @Override
            public void onPhraseSpotted(NuancePhraseSpotterResult result) {
                System.out.println("onPhraseSpotted " + result);
                // A spot with an error, or a failed voice check when voice id is on, sets
                // recognized to end run's wait without a recognition.
                if (result.hasError() || (options.useVoiceId && !result.isVBPassed())) {
                    recognized = true;
                }
            }

            @Override
            public void onRecognizeResult(NuanceAsrResult result) {
                System.out.println("onRecognizeResult error=" + result.hasError() + " noCommand=" + result.isNoCommand());
                // When getResult is null only the header line is printed.
                if (result.getResult() != null) {
                    for (IParsedResult parsed : result.getResult()) {
                        System.out.println("  rule=" + parsed.getRuleName() + " utterance=\"" + parsed.getUttString()
                                + "\" confidence=" + parsed.getConfidence());
                    }
                }
                // Set for every result, including an error or no command.
                recognized = true;
            }

            @Override
            public void onWakeupComplete(VoconResult result) {
                System.out.println("onWakeupComplete " + result.getRawResult());
            }

            @Override
            public void onWakeupPhraseCheck(WakeupCheckResult result) {
                System.out.println("onWakeupPhraseCheck " + result);
            }

            @Override
            public void onWakeupError(VoconError error) {
                System.out.println("onWakeupError " + error);
            }
        }
    }
}
