// Stand-in for the speech toolkit's logger, written for this project: it hands every line to android.util.Log.
package com.ixnotec.dragon.toolkit.util;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void debug(Object caller, String message) {
        Log.d(tag(caller), message);
    }

    public static void error(Object caller, String message) {
        Log.e(tag(caller), message);
    }

    private static String tag(Object caller) {
        return caller == null ? "Toolkit" : caller.getClass().getSimpleName();
    }
}
