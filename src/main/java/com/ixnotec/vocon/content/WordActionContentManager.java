/*
 * Content manager whose content is a fixed array of WordAction objects given at construction, not
 * an outside source. The constructor registers the sync listener, wraps the array in an iterator,
 * then calls initialize. Each later request for the full platform list gets a new
 * WordActionIterator over that same array.
 */
package com.ixnotec.vocon.content;

import android.content.Context;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;

import java.util.Arrays;
import java.util.Iterator;

public final class WordActionContentManager extends ContentManager {
    
    /**
     * Adapts a WordAction array to PlatformFullIterator. getSize gives the full array length
     * however far iteration has gone. Arrays.asList is backed by the array, so changes to the
     * caller's array elements show through.
     */
    static final class WordActionIterator implements ContentManager.PlatformFullIterator {

        private WordAction[] wordActions;

        private Iterator<WordAction> iterator;
        
        public WordActionIterator(WordAction[] wordActions) {
            this.wordActions = wordActions;
            iterator = Arrays.asList(wordActions).iterator();
        }

        @Override
        public final int getSize() {
            return wordActions.length;
        }

        @Override
        public final boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public final WordAction next() {
            return iterator.next();
        }

        @Override
        public final void remove() {
        }
        
    }
    
    private ContentManager.PlatformFullIterator platformIterator = null; 

    public WordActionContentManager(String listId, FileManager fileManager, boolean legacy, Context context, WordAction[] platFullList, SyncListener callbackUpdateList) {
        super(listId, fileManager, false, context);
        // The listener is set before initialize(false) runs, so it is already registered during
        // initialization.
        this.setUpdateListener(callbackUpdateList);
        platformIterator = new WordActionIterator(platFullList);
        initialize(false);
    }

    @Override
    protected final ContentManager.PlatformFullIterator getPlatformFullIterator() {
        // Each read, a refresh among them, walks the actions from the first one again.
        return new WordActionIterator(((WordActionIterator) platformIterator).wordActions);
    }

    /**
     * Content changes only through the array given at construction, so there is no outside source
     * to watch.
     */
    @Override
    protected final void watchForContentUpdates(Context context) {
        //nothing to do
    }

    @Override
    protected final void stopWatchingForContentUpdates(Context context) {
        //nothing to do
      
    }

}
