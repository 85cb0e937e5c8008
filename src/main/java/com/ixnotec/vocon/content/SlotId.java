package com.ixnotec.vocon.content;

/**
 * List all interested slot ids e.g. dynamic slot names, content manager slot names.
 */
public class SlotId {

    /** Actions. */
    public static final String SLOT_NAME_ACTION = "grammarall#actions";
    
    /** Songs. */
    public static final String SLOT_NAME_SONG = "grammarall#songs";
    
    /** Poems. */
    public static final String SLOT_NAME_POME = "grammarall#poems";
    
    /** wakeup word */
    public static final String SLOT_NAME_WAKEUP = "grammarall#wakeup_word";
}
