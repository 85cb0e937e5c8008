// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

/** A voiceprint: its tag and the voice features enrolled into it (null before enrollment). */
public final class NVSLVoiceprint {
    private final String voiceTag;
    private float[] features;

    NVSLVoiceprint(String voiceTag) {
        this.voiceTag = voiceTag;
    }

    public String getVoiceTag() {
        return voiceTag;
    }

    public float[] getFeatures() {
        return features;
    }

    public void setFeatures(float[] features) {
        this.features = features;
    }
}
