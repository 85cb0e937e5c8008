// Stand-in for the speech toolkit's audio chunk base, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio;

/**
 * One piece of audio: 16-bit samples (PCM) or encoded bytes, with its start and end time in
 * milliseconds.
 */
public abstract class AbstractAudioChunk {
    public final AudioType audioType;
    public final short[] audioShorts;
    public final byte[] audioBytes;
    public final long audioTimestamp;
    public final long audioEndTimestamp;
    public final int audioDuration;

    protected AbstractAudioChunk(AudioType audioType, short[] audioShorts, byte[] audioBytes, long timestamp) {
        this.audioType = audioType;
        this.audioShorts = audioShorts;
        this.audioBytes = audioBytes;
        this.audioTimestamp = timestamp;
        this.audioDuration = (audioShorts == null || audioType.frequency <= 0)
                ? 0 : (int) (audioShorts.length * 1000L / audioType.frequency);
        this.audioEndTimestamp = timestamp + audioDuration;
    }
}
