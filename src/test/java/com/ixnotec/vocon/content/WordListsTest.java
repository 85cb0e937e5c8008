/*
 * Builds a word-action content manager from two words, wraps it in a FileContentControl for the
 * "grammarall#actions" slot, and checks that the full word list holds two entries both before and
 * after refresh, so refreshing neither loses nor repeats words.
 */
package com.ixnotec.vocon.content;

import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordListsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aRefreshedListKeepsEveryWord() throws Exception {
        // Only the last path argument is given, the temporary folder where the list file is kept.
        FileManager files = new FileManager(RuntimeEnvironment.getApplication(), null, null, null, tmp.getRoot().getPath());
        WordActionContentManager words = new WordActionContentManager("actions.lst", files, false, RuntimeEnvironment.getApplication(),
                new WordAction[] {new WordAction(new Word(1, "play music", null), (byte) 1),
                        new WordAction(new Word(2, "stop", null), (byte) 1)}, null);
        FileContentControl control = new FileContentControl("actions", files, words, "grammarall#actions");
        assertEquals(2, control.createWordList(false).getFullIterator().getCount());

        control.refresh();
        assertEquals(2, control.createWordList(false).getFullIterator().getCount());
    }
}
