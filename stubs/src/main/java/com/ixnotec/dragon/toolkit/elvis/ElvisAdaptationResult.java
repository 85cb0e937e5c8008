// Part of the plain stand-in for the wake-up engine (see ElvisRecognizer), written for this
// project from its callers.
package com.ixnotec.dragon.toolkit.elvis;

import org.json.JSONException;
import org.json.JSONObject;

/** The outcome of one adaptation: whether it took, the phrase, and the audio and speech lengths in ms. */
public final class ElvisAdaptationResult {
    private final boolean status;
    private final String phrase;
    private final long audioDuration;
    private final long speechDuration;

    public ElvisAdaptationResult(boolean status, String phrase, long audioDuration, long speechDuration) {
        this.status = status;
        this.phrase = phrase;
        this.audioDuration = audioDuration;
        this.speechDuration = speechDuration;
    }

    public boolean getStatus() {
        return status;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("phrase", phrase);
            json.put("audioDurationMs", audioDuration);
            json.put("speechDurationMs", speechDuration);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
