// Stand-in for Espressif's EspLog helper, which no registry serves (see README).
package com.espressif.libs.log;

import android.util.Log;

public class EspLog {

    private static final String TAG = "EspLog";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
