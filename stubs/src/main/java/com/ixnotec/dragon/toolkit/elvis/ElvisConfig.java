// Part of the plain stand-in for the wake-up engine (see ElvisRecognizer), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.language.Language;

/** Language, acoustic model name and sample rate of a wake-up recognizer. */
public final class ElvisConfig {
    private final Language language;
    private final String modelName;
    private final int frequency;

    public ElvisConfig(Language language, String modelName, int frequency) {
        this.language = language;
        this.modelName = modelName;
        this.frequency = frequency;
    }

    public Language getLanguage() {
        return language;
    }

    public String getModelName() {
        return modelName;
    }

    public int getFrequency() {
        return frequency;
    }
}
