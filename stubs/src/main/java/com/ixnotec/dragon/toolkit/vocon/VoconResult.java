// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import org.json.JSONArray;
import org.json.JSONObject;

/** A recognition result: its JSON with "_resultType" and the "_hypotheses" choice list. */
public final class VoconResult {

    public enum ResultType {
        NBEST, OTHER
    }

    private final JSONObject rawResult;

    public VoconResult(JSONObject rawResult) {
        this.rawResult = rawResult;
    }

    public JSONObject getRawResult() {
        return rawResult;
    }

    public ResultType getResultType() {
        return "NBest".equals(rawResult.optString("_resultType")) ? ResultType.NBEST : ResultType.OTHER;
    }

    public JSONArray getChoiceList() {
        return rawResult.optJSONArray("_hypotheses");
    }
}
