// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import java.util.ArrayList;
import java.util.List;

/** The wake-up phrases that were checked. */
public final class WakeupCheckResult {
    private final List<String> phrases;

    public WakeupCheckResult(List<String> phrases) {
        this.phrases = new ArrayList<String>(phrases);
    }

    @Override
    public String toString() {
        return phrases.toString();
    }
}
