// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

/** A recognizer parameter, told apart by identity. */
public final class VoconParam {

    VoconParam() {
    }
}
