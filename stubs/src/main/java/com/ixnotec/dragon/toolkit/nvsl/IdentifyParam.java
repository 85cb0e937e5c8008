// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

/** Options of an identification; the defaults are all the project uses. */
public final class IdentifyParam {

    public static final class Builder {
        public IdentifyParam build() {
            return new IdentifyParam();
        }
    }

    private IdentifyParam() {
    }
}
