// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

/** What a session measured of its audio; durations in seconds, levels in dB. */
public final class NVSLAudioInfo {
    public float processedAudio;
    public float processedSpeech;
    public float speechLevel;
    public float snr;
    public float saturationLevel;
    public float totalAudioDuration;
}
