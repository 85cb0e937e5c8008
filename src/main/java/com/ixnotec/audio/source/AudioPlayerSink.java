/*
 * A player sink that plays nothing: starting reports started and requests 1000 chunks, and each
 * later batch triggers another request of the same size. Each received chunk is turned into bytes,
 * two per sample in the chosen byte order for PCM_16, or its own byte array otherwise. Stopping or
 * running out of chunks sets a flag, so stopped is reported once and later batches are ignored.
 */
package com.ixnotec.audio.source;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;

import java.util.List;

/**
 * This sink does not actually play anything. It keeps requesting audio and discards the chunks it receives.
 */
public final class AudioPlayerSink extends PlayerSink {
	/**
	 * Byte order for PCM_16 samples; the one-argument constructor passes true.
	 */
	private boolean littleEndian;
    private AudioType currentAudioType;
    private boolean stopped = false;
    private ThirdPartyAsrAudioListener listener;

    private static final int CHUNK_REQUEST_COUNT = 1000;

    private AudioPlayerSink(AudioType audioType) {
        this(audioType, true, null);
    }

    private AudioPlayerSink(AudioType audioType, boolean littleEndian) {
        this(audioType, littleEndian, null);
    }

    // workerThreadHandler is not used.
    private AudioPlayerSink(AudioType audioType, boolean littleEndian,
            Handler workerThreadHandler) {
        super(audioType, null);
        this.littleEndian = littleEndian;
    }

    public interface ThirdPartyAsrAudioListener {
        void onStarted();

        void onStopped();
    }

    private void setListener(ThirdPartyAsrAudioListener thirdPartyAsrAudioListener){
    	this.listener = thirdPartyAsrAudioListener;
    }
    
    @Override
    protected final boolean isCodecSupported(AudioType audioType) {
        // Accepts every audio type, so no format is refused.
        return true;
    }

    @Override
    protected final boolean startPlayingInternal(AudioType audioType) {
        // newChunksInternal reads this type's encoding, so it must be set before the first batch
        // arrives.
        currentAudioType = audioType;
        handleStarted();
        handleAudioNeeded(CHUNK_REQUEST_COUNT);
        
        return true;
    }

    @Override
    protected final void newChunksInternal(List<AudioChunk> chunks) {
        if (stopped) {
            return;
        }

        // Requests the next batch before converting this one, so the flow of chunks does not
        // stall.
        handleAudioNeeded(CHUNK_REQUEST_COUNT);

        for (AudioChunk chunk : chunks) {
            
            // Pull the bytes from the current chunk based on the chunk's sample format.
            byte[] chunkData = null;
            if (currentAudioType.encoding == AudioType.Encoding.PCM_16) {
                short[] chunkShorts = chunk.audioShorts;
                // Each 16-bit sample takes two bytes. For sample 0x1234, little-endian gives 0x34
                // then 0x12, and big-endian gives 0x12 then 0x34.
                chunkData = new byte[chunkShorts.length << 1];
                for (int i = 0; i < chunkShorts.length; i++) {
                    short chunkShort = chunkShorts[i];
                    
                    if(littleEndian) {
                        chunkData[i << 1] = (byte) chunkShort;
                        chunkData[(i << 1) + 1] = (byte) (chunkShort >> 8);
                    } else {
                        chunkData[(i << 1) + 1] = (byte) chunkShort;
                        chunkData[i << 1] = (byte) (chunkShort >> 8);
                    }
                }
            } else {
                chunkData = chunk.audioBytes;
            }
        }
    }

    private void markStopped() {
        // Both stopPlayingInternal and noNewChunksInternal end up here, so this guard keeps
        // handleStopped from running twice.
        if (stopped) {
            return;
        }

        stopped = true;
        handleStopped();

    }

    @Override
    protected final void stopPlayingInternal() {
        markStopped();
    }

    @Override
    protected final void noNewChunksInternal() {
        markStopped();
    }
}
