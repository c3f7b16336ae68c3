/*
 * Writes error-level messages to the Android log under the tag "http".
 */
package com.dalneno.http;

import android.util.Log;

public class LogUtil {

    public static void logError(String msg) {
        Log.e("http", msg);
    }
}
