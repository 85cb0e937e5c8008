// Stand-in for the speech toolkit's energy callback, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio;

public interface AudioEnergyListener {
    void onEnergyLevelAvailable(float audioLevel, boolean isSpeech);
}
