// Stand-in for the speech toolkit's recorder source, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

/**
 * A source that records: subclasses start and stop the producer and hand each chunk to
 * handleNewAudio. The listener hears of start, stop and a failed start.
 */
public abstract class RecorderSource<T extends AbstractAudioChunk> extends AudioSource<T> {

    public interface Listener<T extends AbstractAudioChunk> {
        void onStarted(RecorderSource<T> source);

        void onStopped(RecorderSource<T> source);

        void onError(RecorderSource<T> source);
    }

    private final AudioType audioType;
    private Listener<T> listener;
    private boolean recording;

    protected RecorderSource(AudioType audioType, Handler workerThreadHandler) {
        this.audioType = audioType;
    }

    @Override
    public AudioType getAudioType() {
        return audioType;
    }

    public void startRecording() {
        startRecording(null);
    }

    /** Starts recording; a source already recording keeps going with its listener. */
    public void startRecording(Listener<T> listener) {
        if (recording) {
            return;
        }
        this.listener = listener;
        recording = true;
        if (!isCodecSupported(audioType) || !startRecordingInternal(audioType)) {
            recording = false;
            if (listener != null) {
                listener.onError(this);
            }
        }
    }

    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        stopRecordingInternal();
        if (listener != null) {
            listener.onStopped(this);
        }
    }

    protected abstract boolean startRecordingInternal(AudioType audioType);

    protected abstract void stopRecordingInternal();

    protected abstract boolean isCodecSupported(AudioType audioType);

    protected void handleStarted() {
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    protected void handleNewAudio(T chunk) {
        addChunk(chunk);
    }

    protected void handleFramesDropped() {
        notifyFramesDropped();
    }

    protected void handleSourceClosed() {
        notifySourceClosed();
    }
}
