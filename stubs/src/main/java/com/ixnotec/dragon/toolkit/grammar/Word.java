// Stand-in for the speech toolkit's grammar word, written for this project from its callers.
package com.ixnotec.dragon.toolkit.grammar;

/** A word of a word list: its user id, its written form and an optional spoken form. */
public class Word {
    private final int id;
    private final String text;
    private final String spoken;

    public Word(int id, String text, String spoken) {
        this.id = id;
        this.text = text;
        this.spoken = spoken;
    }

    public Word(String text, String spoken) {
        this(-1, text, spoken);
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getSpoken() {
        return spoken;
    }
}
