// Stand-in for the speech toolkit's audio chunk, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio;

public class AudioChunk extends AbstractAudioChunk {

    public AudioChunk(AudioType audioType, short[] audioShorts, long timestamp) {
        super(audioType, audioShorts, null, timestamp);
    }

    public AudioChunk(AudioType audioType, byte[] audioBytes, long timestamp) {
        super(audioType, null, audioBytes, timestamp);
    }
}
