// Stand-in for Crashlytics (com.crashlytics.android), a crash reporting service that is not
// rebuilt here: what it is given is written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "setInt, " + key + " = " + value);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
