package com.norvator.countriesbeen;

import android.util.Log;

/**
 * App log. Log.d/e throw on a null message, so every message goes through String.valueOf.
 */
public class RLLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
