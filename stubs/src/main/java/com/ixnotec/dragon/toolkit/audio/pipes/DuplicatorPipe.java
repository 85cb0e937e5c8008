// Stand-in for the speech toolkit's duplicator pipe, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one source and hands every chunk to each of its sinks; drops and closing pass on. The
 * pipes below change or watch the chunks on their way through process().
 */
public class DuplicatorPipe<T extends AbstractAudioChunk> extends AudioSource<T> {
    private AudioType audioType = AudioType.UNKNOWN;

    private final AudioSink<T> input = new AudioSink<T>() {
        @Override
        protected void chunksAvailable(AudioSource<T> source) {
            List<T> chunks = new ArrayList<T>();
            source.getAllAudioChunksForSink(this, chunks);
            for (T chunk : chunks) {
                T out = process(chunk);
                if (out != null) {
                    addChunk(out);
                }
            }
        }

        @Override
        protected void framesDropped(AudioSource<T> source) {
            notifyFramesDropped();
        }

        @Override
        protected void sourceClosed(AudioSource<T> source) {
            notifySourceClosed();
        }
    };

    public DuplicatorPipe() {
        super();
    }

    DuplicatorPipe(int sinksToServe, int maxHeldDuration) {
        super(sinksToServe, maxHeldDuration);
    }

    public void connectAudioSource(AudioSource<T> source) {
        audioType = source.getAudioType();
        closed = false;
        input.connectAudioSource(source);
    }

    public void disconnectAudioSource() {
        input.disconnectAudioSource();
    }

    @Override
    public AudioType getAudioType() {
        return audioType;
    }

    /** The chunk to pass on, or null to drop it. */
    T process(T chunk) {
        return chunk;
    }
}
