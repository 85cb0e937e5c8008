// Stand-in for the speech toolkit's energy pipe, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.SpeechDetector;

/** Passes the audio on and tells the listener each chunk's level and whether it is speech. */
public class AudioEnergyCalculatorPipe extends DuplicatorPipe<AudioChunk> {
    private final AudioEnergyListener listener;

    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        this.listener = listener;
    }

    @Override
    AudioChunk process(AudioChunk chunk) {
        if (listener != null) {
            float level = SpeechDetector.level(chunk);
            listener.onEnergyLevelAvailable(level, level >= SpeechDetector.SPEECH_LEVEL);
        }
        return chunk;
    }
}
