// Plain stand-in for the speech toolkit's noise suppression: no suppression is done, the audio
// passes through unchanged.
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

public class NoiseSuppressionPipe extends DuplicatorPipe<AudioChunk> {

    public NoiseSuppressionPipe(Context context) {
    }

    public void release() {
        disconnectAudioSource();
    }
}
