// Stand-in for the speech toolkit's word action, written for this project from its callers.
package com.ixnotec.dragon.toolkit.grammar;

/** A word with what to do with it in its list: REMOVE (0) takes it out, any other action keeps it. */
public class WordAction {
    public static final byte REMOVE = 0;

    private final Word word;
    private final byte action;

    public WordAction(Word word, byte action) {
        this.word = word;
        this.action = action;
    }

    public Word getWord() {
        return word;
    }

    public byte getAction() {
        return action;
    }
}
