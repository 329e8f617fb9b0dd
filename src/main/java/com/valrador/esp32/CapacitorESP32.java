/*
 * Logs a value under the tag Echo and returns it unchanged.
 */
package com.valrador.esp32;

import android.util.Log;

public class CapacitorESP32 {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
