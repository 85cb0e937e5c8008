// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;

public final class VoconConfig {
    /** The stand-in recognizes any language the same way. */
    public VoconConfig(Language language) {
    }
}
