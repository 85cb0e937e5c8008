// Stand-in for the speech toolkit's language, written for this project from its callers.
package com.ixnotec.dragon.toolkit.language;

/** A language; languages are told apart by identity. */
public final class Language {

    Language() {
    }
}
