// Stand-in for the speech toolkit's content manager, written for this project from its callers:
// it builds a word list from the platform's words and keeps it in a file through a FileManager.
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ContentManager {

    /** The platform's words, each with its action, and how many there are. */
    public interface PlatformFullIterator extends Iterator<WordAction> {
        int getSize();
    }

    /** Told when a word list has been built and kept. */
    public interface SyncListener {
        void onSynced(ContentManager contentManager, WordList wordList);
    }

    private final Context context;
    private SyncListener updateListener;
    private final List<Word> words = new ArrayList<Word>();

    protected ContentManager(String listId, FileManager fileManager, boolean legacy, Context context) {
        this.context = context;
    }

    protected abstract PlatformFullIterator getPlatformFullIterator();

    protected abstract void watchForContentUpdates(Context context);

    protected abstract void stopWatchingForContentUpdates(Context context);

    public void setUpdateListener(SyncListener listener) {
        this.updateListener = listener;
    }

    /** Reads the platform's words and starts watching for changes. */
    public void initialize(boolean reset) {
        readPlatformWords();
        watchForContentUpdates(context);
    }

    /** Reads the platform's words again. */
    public void forceRefresh() {
        readPlatformWords();
    }

    public void release() {
        stopWatchingForContentUpdates(context);
    }

    /**
     * Builds the list of the platform's words, keeps it in fileName, and marks as modified the
     * words that the list kept there before lacked (all of them when reset).
     */
    public WordList createWordList(FileManager fileManager, String fileName, boolean reset) {
        List<String> kept = reset ? new ArrayList<String>() : readKept(fileManager, fileName);
        List<Word> modified = new ArrayList<Word>();
        StringBuilder content = new StringBuilder();
        for (Word word : words) {
            String line = word.getId() + "\t" + word.getText() + "\t" + (word.getSpoken() == null ? "" : word.getSpoken());
            if (!kept.contains(line)) {
                modified.add(word);
            }
            content.append(line).append('\n');
        }
        try {
            Writer writer = new OutputStreamWriter(fileManager.openFileForWriting(fileName), StandardCharsets.UTF_8);
            writer.write(content.toString());
            writer.close();
        } catch (IOException e) {
            Logger.error(this, "cannot keep " + fileName + ": " + e);
        }
        WordList wordList = new WordList(words, modified);
        if (updateListener != null) {
            updateListener.onSynced(this, wordList);
        }
        return wordList;
    }

    private void readPlatformWords() {
        words.clear();
        PlatformFullIterator iterator = getPlatformFullIterator();
        while (iterator != null && iterator.hasNext()) {
            WordAction action = iterator.next();
            Word word = action.getWord();
            for (Iterator<Word> it = words.iterator(); it.hasNext(); ) {
                if (it.next().getText().equals(word.getText())) {
                    it.remove();
                }
            }
            if (action.getAction() != WordAction.REMOVE) {
                words.add(word);
            }
        }
    }

    private List<String> readKept(FileManager fileManager, String fileName) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileManager.openFileForReading(fileName), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // nothing kept yet
        }
        return lines;
    }
}
