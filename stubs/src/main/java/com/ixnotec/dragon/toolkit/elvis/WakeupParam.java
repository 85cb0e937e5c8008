// Part of the plain stand-in for the wake-up engine (see ElvisRecognizer), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/** What a wake-up session listens for, and whether a command follows the phrase. */
public final class WakeupParam {

    public enum WakeupMode {
        WAKEUP, WAKEUP_COMMAND
    }

    public static final class Builder {
        private final List<String> phrases;
        private int penalty;
        private int commandStartBailout;
        private int commandEndBailout;
        private WakeupMode mode = WakeupMode.WAKEUP;

        public Builder(List<String> phrases) {
            this.phrases = new ArrayList<String>(phrases);
        }

        public Builder setPenalty(int penalty) {
            this.penalty = penalty;
            return this;
        }

        public Builder setCommandStartBailoutDuration(int duration) {
            this.commandStartBailout = duration;
            return this;
        }

        public Builder setCommandEndBailoutDuration(int duration) {
            this.commandEndBailout = duration;
            return this;
        }

        public Builder setMode(WakeupMode mode) {
            this.mode = mode;
            return this;
        }

        public WakeupParam build() {
            return new WakeupParam(this);
        }
    }

    private final List<String> phrases;
    private final int penalty;
    private final int commandStartBailout;
    private final int commandEndBailout;
    private final WakeupMode mode;

    private WakeupParam(Builder builder) {
        this.phrases = builder.phrases;
        this.penalty = builder.penalty;
        this.commandStartBailout = builder.commandStartBailout;
        this.commandEndBailout = builder.commandEndBailout;
        this.mode = builder.mode;
    }

    public List<String> getPhrases() {
        return phrases;
    }

    public int getPenalty() {
        return penalty;
    }

    public int getCommandStartBailoutDuration() {
        return commandStartBailout;
    }

    public int getCommandEndBailoutDuration() {
        return commandEndBailout;
    }

    public WakeupMode getMode() {
        return mode;
    }
}
