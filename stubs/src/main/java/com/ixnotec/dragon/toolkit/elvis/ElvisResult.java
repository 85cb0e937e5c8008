// Part of the plain stand-in for the wake-up engine (see ElvisRecognizer), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.elvis;

/**
 * A wake-up event: its status (0 maybe command, 1 no command, 2 command started, 3 command ended)
 * and the timestamps of the wake-up phrase and of the command, in the audio's own milliseconds.
 */
public final class ElvisResult {
    private final int wakeupStatus;
    private final long wakeupStartTimestamp;
    private final long wakeupEndTimestamp;
    private final long commandStartTimestamp;
    private final long commandEndTimestamp;

    public ElvisResult(int wakeupStatus, long wakeupStartTimestamp, long wakeupEndTimestamp,
                       long commandStartTimestamp, long commandEndTimestamp) {
        this.wakeupStatus = wakeupStatus;
        this.wakeupStartTimestamp = wakeupStartTimestamp;
        this.wakeupEndTimestamp = wakeupEndTimestamp;
        this.commandStartTimestamp = commandStartTimestamp;
        this.commandEndTimestamp = commandEndTimestamp;
    }

    public int getWakeupStatus() {
        return wakeupStatus;
    }

    public long getWakeupStartTimestamp() {
        return wakeupStartTimestamp;
    }

    public long getWakeupEndTimestamp() {
        return wakeupEndTimestamp;
    }

    public long getWakeupCommandStartTimestamp() {
        return commandStartTimestamp;
    }

    public long getWakeupCommandEndTimestamp() {
        return commandEndTimestamp;
    }

    @Override
    public String toString() {
        return "status " + wakeupStatus + " wakeup " + wakeupStartTimestamp + "-" + wakeupEndTimestamp
                + " command " + commandStartTimestamp + "-" + commandEndTimestamp;
    }
}
