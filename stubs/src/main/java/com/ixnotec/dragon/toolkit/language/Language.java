// Stand-in for the speech toolkit's language, written for this project from its callers.
package com.ixnotec.dragon.toolkit.language;

public final class Language {
    private final String code;

    Language(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
