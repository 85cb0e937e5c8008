// Part of the plain stand-in for the grammar recognizer engine (see VoconRecognizer), written for
// this project from its callers.
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.grammar.WordList;

/** A slot of a grammar whose words come from a word list. */
public final class DynamicSlot {
    private final String id;
    private WordList wordList;

    public DynamicSlot(String id, String type, int version) {
        this.id = id;
    }

    public void attachWordList(WordList wordList) {
        this.wordList = wordList;
    }

    public String getId() {
        return id;
    }

    public WordList getWordList() {
        return wordList;
    }
}
