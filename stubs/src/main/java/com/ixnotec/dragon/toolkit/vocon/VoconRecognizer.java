// Plain stand-in for the grammar recognizer engine: its members only, as the project calls them.
// Its behaviour (grammar, wake-up and recognition computed from the grammar and the audio) is the
// subject of the grammar recognizer issue.
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.List;
import java.util.Map;

public class VoconRecognizer {

    public interface InitializeListener {
        void onLoaded(VoconRecognizer recognizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(VoconRecognizer recognizer);
    }

    public interface WakeupCheckListener {
        void onComplete(WakeupCheckResult result);

        void onError(VoconError error);
    }

    public interface RebuildListener {
        /** A word that the grammar could not take. */
        final class SkippedWord {
            public final String slotId;
            public final String text;

            public SkippedWord(String slotId, String text) {
                this.slotId = slotId;
                this.text = text;
            }
        }

        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        void onError(VoconError error);
    }

    public interface ResultListener {
        void onResult(VoconResult result);

        void onError(VoconError error);
    }

    public interface SignalListener {
        void onUpdate(float snr);

        void onWarning(VoconWarning warning);
    }

    private final FileManager fileManager;

    private VoconRecognizer(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public static VoconRecognizer createVoconRecognizer(FileManager fileManager) {
        return new VoconRecognizer(fileManager);
    }

    public void enableVerboseAndroidLogging(boolean enable) {
    }

    public void initialize(VoconConfig config, String name, InitializeListener listener) {
    }

    public void release(ReleaseListener listener) {
    }

    public void loadStateAndGrammar(Grammar grammar, RebuildListener listener) {
    }

    public void loadState(RebuildListener listener) {
    }

    public void saveState() {
    }

    public void checkWakeupPhrases(List<String> phrases, WakeupCheckListener listener) {
    }

    public void startWakeupMode(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams, List<String> phrases,
                                int penalty, int reserved, ResultListener listener) {
    }

    public void startRecognition(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams, List<VoconContext> contexts,
                                 SpeechDetectionListener speechListener, SignalListener signalListener, ResultListener listener) {
    }

    public void stopListening() {
    }

    public void cancelRecognition() {
    }
}
