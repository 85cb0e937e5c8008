// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

/** A named recognizer parameter. */
public final class VoconParam {
    private final String name;

    VoconParam(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
