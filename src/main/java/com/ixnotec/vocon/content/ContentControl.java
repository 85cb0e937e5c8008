/*
 * Abstract base for per-slot content holders: each instance is bound to one slot id at
 * construction, and subclasses supply refreshing, deleting, word-list creation, releasing and a
 * readiness check.
 */
package com.ixnotec.vocon.content;

import com.ixnotec.dragon.toolkit.grammar.WordList;

public abstract class ContentControl {
    
    private final String slotId;
    
    protected ContentControl(String slotId) {
        this.slotId = slotId;
    }
    
    public final String getSlotId() {
        return this.slotId;
    }
    
    public abstract void refresh();
    
    public abstract void delete();
    
    /**
     * Creates a new WordList or return the exiting one if possible.
     */
    public abstract WordList createWordList(boolean reset);
    
    public abstract void release();
    
    public abstract boolean isReady();
    
}
