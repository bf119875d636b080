package com.quanotix.youmakeup.libapi;

import android.content.Context;
import android.widget.Toast;

/**
 * Debug log and developer messages. Both are silent unless init turned debug on
 * (non-gold builds).
 */
public class Log {
    private static boolean debug = false;
    private static Context context;

    public static void init(boolean isDebug, Context ctx) {
        debug = isDebug;
        // Keeps the application context, not the caller's activity, so the toast context outlives
        // the screen that called init.
        context = ctx.getApplicationContext();
    }

    public static void d(String tag, String msg) {
        if (debug) android.util.Log.d(tag, msg);
    }

    /** A short toast for the developer; called on the UI thread. */
    public static void showMsg(String msg) {
        // Before init debug is false, so the still-null context is never used.
        if (debug) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
