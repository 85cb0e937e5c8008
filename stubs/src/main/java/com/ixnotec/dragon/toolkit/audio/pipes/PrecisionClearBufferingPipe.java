// Stand-in for the speech toolkit's clear-buffering pipe, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Holds the audio that arrives before anything reads it (the newest maxDuration ms, or all of it),
 * and passes it on, then the live audio, to the sink that connects.
 */
public class PrecisionClearBufferingPipe extends DuplicatorPipe<AudioChunk> {

    public PrecisionClearBufferingPipe() {
        this(-1);
    }

    public PrecisionClearBufferingPipe(int maxDuration) {
        super(1, maxDuration);
    }
}
