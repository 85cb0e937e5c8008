// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.ArrayList;
import java.util.List;

/** A speaker and its voiceprints, oldest first. */
public final class NVSLSpeaker {
    private final String speakerId;
    private final List<NVSLVoiceprint> voiceprints = new ArrayList<NVSLVoiceprint>();

    NVSLSpeaker(String speakerId) {
        this.speakerId = speakerId;
    }

    public String getSpeakerId() {
        return speakerId;
    }

    public List<NVSLVoiceprint> getVoiceprints() {
        return voiceprints;
    }

    public NVSLVoiceprint createVoiceprint(String voiceTag) {
        NVSLVoiceprint voiceprint = new NVSLVoiceprint(voiceTag);
        voiceprints.add(voiceprint);
        return voiceprint;
    }

    /** Removes the voiceprint with that tag; the group file changes when the group is saved. */
    public void removeVoiceprint(FileManager fileManager, String voiceTag) {
        for (int i = voiceprints.size() - 1; i >= 0; i--) {
            if (voiceprints.get(i).getVoiceTag().equals(voiceTag)) {
                voiceprints.remove(i);
            }
        }
    }
}
