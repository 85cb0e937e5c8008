// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import java.util.ArrayList;
import java.util.List;

/** Grammar contexts with the dynamic slots that fill them. */
public final class Grammar {
    private final List<VoconContext> contexts;
    private final List<DynamicSlot> slots;

    private Grammar(List<VoconContext> contexts, List<DynamicSlot> slots) {
        this.contexts = new ArrayList<VoconContext>(contexts);
        this.slots = new ArrayList<DynamicSlot>(slots);
    }

    public static Grammar createGrammar(List<VoconContext> contexts, List<DynamicSlot> slots) {
        return new Grammar(contexts, slots);
    }

    public List<VoconContext> getContexts() {
        return contexts;
    }

    public List<DynamicSlot> getSlots() {
        return slots;
    }
}
