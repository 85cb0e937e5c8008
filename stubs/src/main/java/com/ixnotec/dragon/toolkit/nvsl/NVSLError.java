// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

/**
 * Why a voice-id session failed: 11 audio too short, 12 too long, 13 too weak, 14 too loud, 15 too
 * noisy, 16 speech too short, 17 speech too long; other codes for other failures.
 */
public final class NVSLError {
    private final int reasonCode;
    private final String reason;

    public NVSLError(int reasonCode, String reason) {
        this.reasonCode = reasonCode;
        this.reason = reason;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getReason() {
        return reason;
    }
}
