// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A grammar context: its file name, the slots it uses, its active rules and parameters. */
public final class VoconContext {
    private final String fileName;
    private final List<String> slotIds = new ArrayList<String>();
    private List<String> rules = new ArrayList<String>();
    private Map<VoconParam, Integer> params = new HashMap<VoconParam, Integer>();

    public VoconContext(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void addSlotId(String slotId) {
        if (!slotIds.contains(slotId)) {
            slotIds.add(slotId);
        }
    }

    public List<String> getSlotIds() {
        return slotIds;
    }

    public void setRules(List<String> rules) {
        this.rules = rules == null ? new ArrayList<String>() : rules;
    }

    public List<String> getRules() {
        return rules;
    }

    public void setParams(Map<VoconParam, Integer> params) {
        this.params = params;
    }

    public Map<VoconParam, Integer> getParams() {
        return params;
    }
}
