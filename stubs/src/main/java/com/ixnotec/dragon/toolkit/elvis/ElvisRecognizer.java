// Plain stand-in for the wake-up engine: its members only, as the project calls them. Its
// behaviour (wake-up, adaptation and blobs computed from what the project hands it) is the subject
// of the wake-up engine issue.
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.List;

public class ElvisRecognizer {

    public interface InitializeListener {
        void onLoaded(ElvisRecognizer recognizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(ElvisRecognizer recognizer);
    }

    public interface EvaluatePhraseListener {
        void onPhraseEvaluation(boolean success, int evaluation);
    }

    public interface AdaptationProgressListener {
        void onComplete(boolean status);

        void onComplete(ElvisAdaptationResult result);
    }

    public interface BlobActionListener {
        void onBlobCreate(boolean success, int[] blob);

        void onBlobForget(boolean success);
    }

    public interface ResultListener {
        void onResult(ElvisResult result);

        void onError(ElvisError error);
    }

    private final FileManager fileManager;

    private ElvisRecognizer(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager) {
        return new ElvisRecognizer(fileManager);
    }

    public void initialize(ElvisConfig config, String name, InitializeListener listener) {
    }

    public void release(ReleaseListener listener) {
    }

    public void evaluateWakeupPhrase(EvaluatePhraseListener listener, String phrase) {
    }

    public void startWakeupMode(AudioSource<AudioChunk> source, WakeupParam param, AudioEnergyListener energyListener,
                                ResultListener listener) {
    }

    public void startAdaptation(AudioSource<AudioChunk> source, String phrase, boolean isLast,
                                SpeechDetectionListener speechListener, AudioEnergyListener energyListener,
                                AdaptationProgressListener listener) {
    }

    public void abortAdaptation() {
    }

    public void clearAdaptation(AdaptationProgressListener listener) {
    }

    public void clearWuWAdaptation(AdaptationProgressListener listener) {
    }

    public void createBlob(BlobActionListener listener, List<String> phrases, List<String> extraPhrases, int version,
                           int maxSize, int flags, boolean withAdaptation, int reserved) {
    }

    public void forgetBlob(BlobActionListener listener) {
    }

    public void stopListening() {
    }

    public void cancelRecognition() {
    }
}
