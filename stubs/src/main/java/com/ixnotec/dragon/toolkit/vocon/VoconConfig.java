// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;

public final class VoconConfig {
    private final Language language;

    public VoconConfig(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }
}
