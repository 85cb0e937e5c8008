/*
 * Keeps a static map from slot id to the content control created for it, and builds dynamic
 * recognizer slots from word lists. createWordList is the only public way a control enters the
 * map. createDynamicSlot works on its own and does not touch the map.
 */
package com.ixnotec.vocon.content;

import android.util.Log;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.vocon.DynamicSlot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
*This class maintains all the content manager controls. Cares for
* creating and initializing instances as well as releasing them.
*/
public final class WordListManager {

   private static final String TAG = "WordListManager";
   
   /**
    * Shared by all callers for the life of the class. A slot id maps to at most one control: the
    * last one registered under it.
    */
   private static final Map<String, ContentControl> contentManagerControls = new HashMap<String, ContentControl>();
   
   /**
    * Wraps contentManager in a FileContentControl whose list file is fileName plus "1.lst" (for
    * example "songs" gives "songs1.lst") and registers it under slotId. It then returns the
    * control's first word list, which is newly built because the control holds none yet.
    */
   public static WordList createWordList( final String fileName, final String slotId, final ContentManager contentManager, final FileManager fileManager) {
       final ContentControl contentManagerControl = new FileContentControl(fileName, fileManager, contentManager, slotId);
       Log.i(TAG, "pushDefaultWordList " + contentManagerControl.getSlotId());
       contentManagerControls.put(contentManagerControl.getSlotId(), contentManagerControl);
       return contentManagerControl.createWordList(false);
   }

   private static void releaseAll() {
       for (final ContentControl contentManager : contentManagerControls.values()) {
           contentManager.release();
       }
       contentManagerControls.clear();
   }
   private static void registerControl(ContentControl contentManager) {
       Log.i(TAG, "pushDefaultWordList " + contentManager.getSlotId());

       contentManagerControls.put(contentManager.getSlotId(), contentManager);
   }
   
   private static void addFullNameWord( final String fullName, final List<Word> wordList) {
       wordList.add(new Word(fullName, fullName));
   }
   
   /**
    * The songs slot, matched ignoring case, gets type "title". Every other slot, actions and
    * wakeup word included, gets "normal". The word list is attached before the slot is returned.
    */
   public static DynamicSlot createDynamicSlot(String slotID, WordList wordList) {
       String dynamicSlotType = "normal";
       if (slotID.equalsIgnoreCase(SlotId.SLOT_NAME_SONG)) {
           dynamicSlotType = "title";
       }
       
       DynamicSlot dynamicSlot = new DynamicSlot(slotID, dynamicSlotType, 1);
       dynamicSlot.attachWordList(wordList);
       return dynamicSlot;
   }

}
