// Stand-in for the speech toolkit's language list, written for this project from its callers.
package com.ixnotec.dragon.toolkit.language;

public final class Languages {
    public static final Language CHINESE_MANDARIN = new Language();
    public static final Language UNITED_STATES_ENGLISH = new Language();
    public static final Language BRITISH_ENGLISH = new Language();
    public static final Language AUSTRALIAN_ENGLISH = new Language();

    private Languages() {
    }
}
