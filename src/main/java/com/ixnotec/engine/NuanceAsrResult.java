/*
 * Holds one recognition outcome: a list of parsed results plus error and no-command flags. Every
 * setter returns the same object, so calls can be chained.
 */
package com.ixnotec.engine;

import com.ixnotec.vocon.parser.IParsedResult;

import java.util.List;

public class NuanceAsrResult {
    private List<IParsedResult> result;
    /**
     * Both flags start false; NuanceElvisListener sets noCommand true on a no-command event and
     * false when a command ends.
     */
    private boolean error = false;
    private boolean noCommand = false;

    public List<IParsedResult> getResult() {
        return result;
    }

    public NuanceAsrResult setResult(List<IParsedResult> result) {
        this.result = result;
        return this;
    }

    public boolean isNoCommand() {
        return noCommand;
    }

    public NuanceAsrResult setNoCommand(boolean noCommand) {
        this.noCommand = noCommand;
        return this;
    }

    public boolean hasError() {
        return error;
    }

    public NuanceAsrResult setError(boolean error) {
        this.error = error;
        return this;
    }
}
