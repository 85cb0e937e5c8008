// Stand-in for the speech toolkit's player sink, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.sinks;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.ArrayList;
import java.util.List;

/**
 * A sink that plays: once started, every chunk that arrives goes to newChunksInternal, and the
 * source's close to noNewChunksInternal.
 */
public abstract class PlayerSink extends AudioSink<AudioChunk> {
    private final AudioType audioType;
    private AudioSource<AudioChunk> source;
    private boolean playing;

    protected PlayerSink(AudioType audioType, Handler workerThreadHandler) {
        this.audioType = audioType;
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        this.source = source;
        super.connectAudioSource(source);
    }

    public void startPlaying() {
        if (playing || !isCodecSupported(audioType)) {
            return;
        }
        playing = startPlayingInternal(audioType);
        if (playing && source != null) {
            chunksAvailable(source);
        }
    }

    protected abstract boolean isCodecSupported(AudioType audioType);

    protected abstract boolean startPlayingInternal(AudioType audioType);

    protected abstract void newChunksInternal(List<AudioChunk> chunks);

    protected abstract void stopPlayingInternal();

    protected abstract void noNewChunksInternal();

    protected void handleStarted() {
    }

    /** The player is ready for more audio; chunks are handed on as they arrive. */
    protected void handleAudioNeeded(int chunkCount) {
    }

    protected void handleStopped() {
        playing = false;
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> source) {
        if (!playing) {
            return;
        }
        List<AudioChunk> chunks = new ArrayList<AudioChunk>();
        source.getAllAudioChunksForSink(this, chunks);
        if (!chunks.isEmpty()) {
            newChunksInternal(chunks);
        }
    }

    @Override
    protected void framesDropped(AudioSource<AudioChunk> source) {
    }

    @Override
    protected void sourceClosed(AudioSource<AudioChunk> source) {
        if (playing) {
            noNewChunksInternal();
        }
    }
}
