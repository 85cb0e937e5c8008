// Plain stand-in for the voice-id engine: its members only, as the project calls them. Its
// behaviour (groups, enrollment and identification computed from the audio and the stored
// voiceprints) is the subject of the voice-id issue.
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.List;

public class NVSLIdentifier {

    public interface InitializeListener {
        void onLoaded(NVSLIdentifier identifier, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(NVSLIdentifier identifier);
    }

    public interface GroupListener {
        void onDone(NVSLGroup group, boolean success);
    }

    public interface SignalListener {
        void onUpdate(NVSLAudioInfo audioInfo);
    }

    public interface EnrollmentListener {
        void onComplete();

        void onError(NVSLError error);
    }

    public interface ResultListener {
        void onResult(NVSLResult result);

        void onError(NVSLError error);
    }

    private final FileManager fileManager;

    private NVSLIdentifier(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public static NVSLIdentifier createNVSLIdentifier(FileManager fileManager) {
        return new NVSLIdentifier(fileManager);
    }

    public void initialize(NVSLConfig config, InitializeListener listener) {
    }

    public void release(ReleaseListener listener) {
    }

    public void createGroup(String groupId, GroupListener listener) {
    }

    public void saveGroup(NVSLGroup group, GroupListener listener) {
    }

    public void deleteGroup(NVSLGroup group, GroupListener listener) {
    }

    public void startEnrollment(AudioSource<AudioChunk> source, NVSLVoiceprint voiceprint, SignalListener signalListener,
                                EnrollmentListener listener) {
    }

    public void startIdentification(AudioSource<AudioChunk> source, List<NVSLVoiceprint> voiceprints, IdentifyParam param,
                                    SignalListener signalListener, ResultListener listener) {
    }

    public void startIdentification(AudioSource<AudioChunk> source, NVSLGroup group, IdentifyParam param,
                                    SignalListener signalListener, ResultListener listener) {
    }

    public void stopListening() {
    }

    public void cancel() {
    }
}
