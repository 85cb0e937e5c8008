// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import java.util.ArrayList;
import java.util.List;

/** Grammar contexts with the dynamic slots that fill them. */
public final class Grammar {
    private final List<DynamicSlot> slots;

    private Grammar(List<DynamicSlot> slots) {
        this.slots = new ArrayList<DynamicSlot>(slots);
    }

    /** The contexts name their slots themselves; the grammar keeps the slots' words. */
    public static Grammar createGrammar(List<VoconContext> contexts, List<DynamicSlot> slots) {
        return new Grammar(slots);
    }

    public List<DynamicSlot> getSlots() {
        return slots;
    }
}
