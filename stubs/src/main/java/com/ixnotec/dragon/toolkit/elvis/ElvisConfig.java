// Part of the plain stand-in for the wake-up engine (see ElvisRecognizer), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.language.Language;

/**
 * Language, acoustic model name and sample rate of a wake-up recognizer; the stand-in finds speech
 * the same way for all of them.
 */
public final class ElvisConfig {

    public ElvisConfig(Language language, String modelName, int frequency) {
    }
}
