// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

/** The audio checks of a voice-id session; lengths in seconds. The model name is not used. */
public final class NVSLConfig {
    private float minAudioLength;
    private float maxAudioLength;
    private float audioNoisyThreshold;
    private float audioSoftThreshold;
    private float audioLoudThreshold;

    public NVSLConfig(String modelName) {
    }

    public void setMinAudioLength(float seconds) {
        this.minAudioLength = seconds;
    }

    public float getMinAudioLength() {
        return minAudioLength;
    }

    public void setMaxAudioLength(float seconds) {
        this.maxAudioLength = seconds;
    }

    public float getMaxAudioLength() {
        return maxAudioLength;
    }

    public void setAudioNoisyThreshold(float threshold) {
        this.audioNoisyThreshold = threshold;
    }

    public float getAudioNoisyThreshold() {
        return audioNoisyThreshold;
    }

    public void setAudioSoftThreshold(float threshold) {
        this.audioSoftThreshold = threshold;
    }

    public float getAudioSoftThreshold() {
        return audioSoftThreshold;
    }

    public void setAudioLoudThreshold(float threshold) {
        this.audioLoudThreshold = threshold;
    }

    public float getAudioLoudThreshold() {
        return audioLoudThreshold;
    }
}
