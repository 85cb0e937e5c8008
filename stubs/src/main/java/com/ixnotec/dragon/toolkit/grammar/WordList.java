// Stand-in for the speech toolkit's word list, written for this project from its callers.
package com.ixnotec.dragon.toolkit.grammar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The words of one slot, and those that changed since the list was last kept. */
public class WordList {

    /** Walks a list of words and knows their count. */
    public static final class WordIterator implements Iterator<Word> {
        private final List<Word> words;
        private int next;

        WordIterator(List<Word> words) {
            this.words = words;
        }

        public int getCount() {
            return words.size();
        }

        @Override
        public boolean hasNext() {
            return next < words.size();
        }

        @Override
        public Word next() {
            return words.get(next++);
        }
    }

    private final List<Word> fullList;
    private final List<Word> modifiedList;

    public WordList(List<Word> fullList, List<Word> modifiedList) {
        this.fullList = new ArrayList<Word>(fullList);
        this.modifiedList = new ArrayList<Word>(modifiedList);
    }

    public WordIterator getFullIterator() {
        return new WordIterator(fullList);
    }

    public WordIterator getModifiedIterator() {
        return new WordIterator(modifiedList);
    }
}
