// Part of the speech toolkit stand-ins, written for this project: the energy measure and the
// speech finder that the energy pipe and the engine stand-ins share. Speech is audio whose level
// stays at or above SPEECH_LEVEL.
package com.ixnotec.dragon.toolkit.audio;

/**
 * Finds speech in a stream of chunks from their energy: speech starts once minSpeechMs of loud
 * chunks follow each other and ends after endSilenceMs of quiet ones.
 */
public final class SpeechDetector {
    /** Level, in dB of the RMS sample value, from which a chunk counts as speech. */
    public static final float SPEECH_LEVEL = 45f;

    public static final int NONE = 0;
    public static final int START = 1;
    public static final int END = 2;

    private final int minSpeechMs;
    private final int endSilenceMs;
    private int loudRun;
    private int quietRun;
    private long loudStart;
    private boolean inSpeech;
    private long startTimestamp = -1;
    private long endTimestamp = -1;

    public SpeechDetector(int minSpeechMs, int endSilenceMs) {
        this.minSpeechMs = minSpeechMs;
        this.endSilenceMs = endSilenceMs;
    }

    /** The chunk's level: 20 log10 of its RMS sample value, 0 for silence. */
    public static float level(AbstractAudioChunk chunk) {
        short[] samples = chunk.audioShorts;
        if (samples == null || samples.length == 0) {
            return 0f;
        }
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / samples.length);
        return rms < 1 ? 0f : (float) (20 * Math.log10(rms));
    }

    /** Takes the next chunk and says whether speech started (START) or ended (END) with it. */
    public int feed(AbstractAudioChunk chunk) {
        boolean loud = level(chunk) >= SPEECH_LEVEL;
        if (!inSpeech) {
            if (!loud) {
                loudRun = 0;
                return NONE;
            }
            if (loudRun == 0) {
                loudStart = chunk.audioTimestamp;
            }
            loudRun += chunk.audioDuration;
            if (loudRun >= minSpeechMs) {
                inSpeech = true;
                quietRun = 0;
                startTimestamp = loudStart;
                endTimestamp = chunk.audioEndTimestamp;
                return START;
            }
            return NONE;
        }
        if (loud) {
            quietRun = 0;
            endTimestamp = chunk.audioEndTimestamp;
            return NONE;
        }
        quietRun += chunk.audioDuration;
        if (quietRun >= endSilenceMs) {
            inSpeech = false;
            loudRun = 0;
            return END;
        }
        return NONE;
    }

    /** Ends speech still going on when the audio stops: END if there was any. */
    public int finish() {
        if (inSpeech) {
            inSpeech = false;
            return END;
        }
        return NONE;
    }

    public boolean isInSpeech() {
        return inSpeech;
    }

    /** Start of the last speech found, -1 before any. */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /** End of the last loud chunk of the last speech found, -1 before any. */
    public long getEndTimestamp() {
        return endTimestamp;
    }
}
