// Stand-in for the speech toolkit's buffering duplicator, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;

/**
 * A duplicator for a known number of sinks: every one of them gets all the audio from the start,
 * however late it connects.
 */
public class BufferingDuplicatorPipe<T extends AbstractAudioChunk> extends DuplicatorPipe<T> {

    public BufferingDuplicatorPipe(int sinkCount) {
        super(sinkCount, -1);
    }
}
