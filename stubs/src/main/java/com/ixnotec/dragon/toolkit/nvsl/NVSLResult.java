// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

import java.util.ArrayList;
import java.util.List;

/** An identification: the speakers compared, best first, each with its voiceprints' scores. */
public final class NVSLResult {

    public static final class IdentEntry {
        public String voiceId;
        public int rawScore;
        public int mappedScore;

        public IdentEntry(String voiceId, int rawScore, int mappedScore) {
            this.voiceId = voiceId;
            this.rawScore = rawScore;
            this.mappedScore = mappedScore;
        }
    }

    public static final class Speaker {
        private final List<IdentEntry> identEntries = new ArrayList<IdentEntry>();

        public List<IdentEntry> getIdentEntries() {
            return identEntries;
        }
    }

    private final List<Speaker> speakers = new ArrayList<Speaker>();

    public List<Speaker> getSpeakers() {
        return speakers;
    }
}
