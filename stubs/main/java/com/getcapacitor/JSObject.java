// Stand-in for Capacitor's JSObject: Capacitor's Android runtime can't be had here (see README).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put returns itself. A null value is kept as JSON null.
 */
public class JSObject extends JSONObject {

    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    public JSObject put(String key, String value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
