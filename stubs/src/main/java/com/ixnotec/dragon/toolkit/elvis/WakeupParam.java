// Part of the plain stand-in for the wake-up engine (see ElvisRecognizer), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.elvis;

import java.util.List;

/**
 * What a wake-up session listens for. The stand-in takes the first speech as the phrase, so only
 * the mode matters to it: whether a command follows the phrase.
 */
public final class WakeupParam {

    public enum WakeupMode {
        WAKEUP, WAKEUP_COMMAND
    }

    public static final class Builder {
        private WakeupMode mode = WakeupMode.WAKEUP;

        public Builder(List<String> phrases) {
        }

        public Builder setPenalty(int penalty) {
            return this;
        }

        public Builder setCommandStartBailoutDuration(int duration) {
            return this;
        }

        public Builder setCommandEndBailoutDuration(int duration) {
            return this;
        }

        public Builder setMode(WakeupMode mode) {
            this.mode = mode;
            return this;
        }

        public WakeupParam build() {
            return new WakeupParam(mode);
        }
    }

    private final WakeupMode mode;

    private WakeupParam(WakeupMode mode) {
        this.mode = mode;
    }

    public WakeupMode getMode() {
        return mode;
    }
}
