/*
 * Declares the callbacks a VoCon user receives: recorder start, stop and error; initialization and
 * release; wake-up phrase checks, wake-up results and errors; grammar builds with a success flag;
 * recognition results and errors; and speech start, end and energy level.
 */
package com.ixnotec.vocon.listeners;

import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.dragon.toolkit.vocon.WakeupCheckResult;

/**
 * This class receives VoCon engine, recorder and recognition notifications.
 */
public interface VoconListener {

    public void onRecorderStarted();

    public void onRecorderStopped();

    public void onRecorderError();

    public void onInitialized(boolean success);

    public void onReleased();

    public void onWakeupPhrasesChecked(WakeupCheckResult result);

    public void onGrammarBuilt(boolean success);

    public void onWakeupResult(VoconResult result);

    public void onWakeupError(VoconError error);

    public void onRecognitionResult(VoconResult result);

    public void onRecognitionError(VoconError error);

    public void onStartOfSpeech();

    public void onEndOfSpeech();

    public void onEnergyLevel(float energyLevel, boolean isSpeech);
}
