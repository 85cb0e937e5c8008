// Stand-in for the speech toolkit's drop pipe, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/** Drops the first dropDuration ms of audio and passes the rest. */
public class DropChunksPipe extends DuplicatorPipe<AudioChunk> {
    private final int dropDuration;
    private int dropped;

    public DropChunksPipe(int dropDuration) {
        this.dropDuration = dropDuration;
    }

    @Override
    AudioChunk process(AudioChunk chunk) {
        if (dropped < dropDuration) {
            dropped += chunk.audioDuration;
            return null;
        }
        return chunk;
    }
}
