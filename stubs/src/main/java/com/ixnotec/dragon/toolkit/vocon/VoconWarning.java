// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

/** A warning about the audio: 2 clipped, 3 speech too weak, 4 no signal. */
public final class VoconWarning {
    public static final int CLIPPED = 2;
    public static final int TOO_WEAK = 3;
    public static final int NO_SIGNAL = 4;

    private final int reasonCode;
    private final String reason;

    public VoconWarning(int reasonCode, String reason) {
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
