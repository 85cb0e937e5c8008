// Stand-in for the speech toolkit's audio format, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio;

/**
 * An audio format: its encoding and sample rate. The constants are the only instances, so formats
 * compare with ==.
 */
public final class AudioType {

    public enum Encoding {
        PCM_16, SPEEX, OPUS
    }

    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);
    public static final AudioType PCM_8k = new AudioType(Encoding.PCM_16, 8000);
    public static final AudioType UNKNOWN = new AudioType(null, 0);

    public final Encoding encoding;
    public final int frequency;

    private AudioType(Encoding encoding, int frequency) {
        this.encoding = encoding;
        this.frequency = frequency;
    }

    /** Number of samples in the given duration, in milliseconds. */
    public int getSampleCount(int durationMs) {
        return (int) ((long) frequency * durationMs / 1000);
    }
}
