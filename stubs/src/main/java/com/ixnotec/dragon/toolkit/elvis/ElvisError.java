// Part of the plain stand-in for the wake-up engine (see ElvisRecognizer), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.elvis;

public final class ElvisError {
    private final String reason;

    public ElvisError(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
