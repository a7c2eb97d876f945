/*
 * Stand-in for the Crittercism crash reporter, which no package registry serves (stubs/, see README).
 * It keeps what it is told in the log instead of sending it to the reporter's servers.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {
    private static final String TAG = "Crittercism";
    private static String username;

    private Crittercism() {
    }

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "initialized for " + context.getPackageName());
    }

    public static void setUsername(String name) {
        username = name;
    }

    public static void logHandledException(Throwable throwable) {
        Log.w(TAG, "handled exception (user " + username + ")", throwable);
    }
}
