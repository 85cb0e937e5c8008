// Stand-in for the speech toolkit's single-input pipe, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;

import java.util.List;

/**
 * A pipe that reads one source through an internal sink and keeps its own output: its sink takes
 * the chunks that getAudioChunk hands out.
 */
public abstract class SingleSinkPipe<InputType extends AbstractAudioChunk, OutputType extends AbstractAudioChunk>
        extends AudioSource<OutputType> {

    private AudioSource<InputType> source;
    private boolean sourceEnded;

    private final AudioSink<InputType> internalSink = new AudioSink<InputType>() {
        @Override
        protected void chunksAvailable(AudioSource<InputType> fromSource) {
            SingleSinkPipe.this.chunksAvailable(fromSource, this);
        }

        @Override
        protected void framesDropped(AudioSource<InputType> fromSource) {
            SingleSinkPipe.this.framesDropped(fromSource, this);
        }

        @Override
        protected void sourceClosed(AudioSource<InputType> fromSource) {
            sourceEnded = true;
            SingleSinkPipe.this.sourceClosed(fromSource, this);
        }
    };

    public void connectAudioSource(AudioSource<InputType> source) {
        this.source = source;
        sourceEnded = false;
        internalSink.connectAudioSource(source);
    }

    public void disconnectAudioSource() {
        internalSink.disconnectAudioSource();
        source = null;
    }

    /** True while a source is connected and has not closed. */
    protected boolean isSourceActive() {
        return source != null && !sourceEnded;
    }

    protected abstract void chunksAvailable(AudioSource<InputType> fromSource, AudioSink<InputType> internalSink);

    protected abstract void framesDropped(AudioSource<InputType> fromSource, AudioSink<InputType> internalSink);

    protected abstract void sourceClosed(AudioSource<InputType> fromSource, AudioSink<InputType> internalSink);

    protected abstract OutputType getAudioChunk();

    public boolean isEmpty() {
        return getChunksAvailable() == 0;
    }

    @Override
    public abstract int getChunksAvailable();

    @Override
    public int getChunksAvailableForSink(AudioSink<OutputType> sink) {
        return isConnected(sink) ? getChunksAvailable() : 0;
    }

    @Override
    public void getAllAudioChunksForSink(AudioSink<OutputType> sink, List<OutputType> chunks) {
        if (!isConnected(sink)) {
            return;
        }
        OutputType chunk;
        while ((chunk = getAudioChunk()) != null) {
            chunks.add(chunk);
        }
    }
}
