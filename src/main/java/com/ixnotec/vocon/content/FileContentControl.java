package com.ixnotec.vocon.content;

import android.util.Log;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;

/**
 * this class maintains the file storage and update of a content manager
 * 
 */
public final class FileContentControl extends ContentControl {
    private static final String TAG = "ContentManagerControl";
    
    private final ContentManager contentManager;
    
    private final FileManager fileManager;
    
    private final String listFileName;
    
    private boolean initialized = false;
    
    private boolean refreshPending = false;
    
    private WordList wordList;

    protected FileContentControl(String wordlistFileName, FileManager fileManager, ContentManager contentManager, String slotId) {
		super(slotId);
        Log.d(TAG, "Create FileContentManagerControl for " + slotId);

        this.contentManager = contentManager;
        this.fileManager = fileManager;
        
        // The stored list name is the given base name with "1.lst" appended, e.g. "songs" becomes
        // "songs1.lst"; delete() removes this same file.
        listFileName = wordlistFileName + "1.lst";
        
        initialized = true;
    }

	/**
     *  Forces updating the content of the ContentManager
     */
	@Override
    public final void refresh() {
		
        // A refresh after release() is ignored, so a released control never asks the content
        // manager for new content.
        if (initialized) {
            Log.d(TAG, "forceRefresh() for " + getSlotId());
            // Set before forceRefresh() so the next createWordList() rebuilds the list, and
            // isReady() reports false until then.
            refreshPending = true;
            contentManager.forceRefresh();
        } else {
            Log.d(TAG, "Skip forceRefresh() for " + getSlotId() + " because FileContentManagerControl not initialized yet");
        }
    }
    
    /**
     * Creates a new WordList or return the exiting one if possible.
     */
    @Override
    public final WordList createWordList(boolean reset) {
        
        // Always false, so the logged reset value is always false; the reset argument itself is
        // ignored.
        boolean incClientAdp = false;
        
        // The cached list is reused until a refresh is requested; then it is rebuilt once and the
        // pending flag is cleared.
        if ((wordList != null) && (!refreshPending)) {
            Log.d(TAG, "createWordList() reset = " + incClientAdp + " for " + getSlotId() + ". Return existing word list");
        } else {
            Log.d(TAG, "createWordList() reset = " + incClientAdp + " for " + getSlotId() + ". Create new word list");
            wordList = contentManager.createWordList(fileManager, listFileName, refreshPending);
            refreshPending = false;
        }
        
        return wordList;
    }
    
    @Override
    public final void delete() {
        this.fileManager.delete(this.listFileName);
    }
    
    /**
     * Releases the content manager if it is still initialized.
     */
    @Override
    public final void release() {
        // Guarded so that repeated release() calls release the content manager only once.
        if (initialized) {
            Log.d(TAG, "release() for " + getSlotId());
            this.initialized = false;
            // The update listener is cleared before release so no sync callback reaches a released
            // manager.
            contentManager.setUpdateListener(null);
            contentManager.release();
        }
    }
    
    /**
     *   Method to determine whether the slot is ready to be used.
     *   
     *   @return True whenever the ContentManager has already been created and initialized.
     */
    @Override
    public final boolean isReady() {
        // Ready only while not released, after a list was built, and with no refresh waiting to
        // rebuild it.
        if (initialized && wordList != null && !refreshPending) {
            return true;
        }
        return false;
    }

}
