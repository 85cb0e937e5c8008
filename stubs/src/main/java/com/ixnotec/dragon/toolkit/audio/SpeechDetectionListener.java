// Stand-in for the speech toolkit's speech detection callback, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio;

public interface SpeechDetectionListener {
    void onStartOfSpeech();

    void onEndOfSpeech();
}
