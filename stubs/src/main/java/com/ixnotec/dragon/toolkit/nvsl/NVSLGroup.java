// Part of the plain stand-in for the voice-id engine (see NVSLIdentifier), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.ArrayList;
import java.util.List;

/** A group of speakers, kept by the identifier under its id. */
public final class NVSLGroup {
    private final String groupId;
    private final List<NVSLSpeaker> speakers = new ArrayList<NVSLSpeaker>();

    NVSLGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<NVSLSpeaker> getSpeakers() {
        return speakers;
    }

    public NVSLSpeaker getSpeaker(String speakerId) {
        for (NVSLSpeaker speaker : speakers) {
            if (speaker.getSpeakerId().equals(speakerId)) {
                return speaker;
            }
        }
        return null;
    }

    /** The speaker with that id, added first when the group lacks it. */
    public NVSLSpeaker createSpeaker(String speakerId) {
        NVSLSpeaker speaker = getSpeaker(speakerId);
        if (speaker == null) {
            speaker = new NVSLSpeaker(speakerId);
            speakers.add(speaker);
        }
        return speaker;
    }

    /** Removes the speaker; the group file changes when the group is saved. */
    public void removeSpeaker(FileManager fileManager, String speakerId) {
        NVSLSpeaker speaker = getSpeaker(speakerId);
        if (speaker != null) {
            speakers.remove(speaker);
        }
    }
}
