// Stand-in for Capacitor's PluginCall: Capacitor's Android runtime can't be had here (see README).
package com.getcapacitor;

/**
 * One call from the web app: its options, and the way back for its resolve or reject.
 */
public class PluginCall {

    public interface Receiver {
        // data is set on a resolve, error on a reject.
        void settle(PluginCall call, JSObject data, String error);
    }

    private final String mMethodName;
    private final JSObject mData;
    private final Receiver mReceiver;
    private boolean mKeepAlive;
    private boolean mSettled;

    public PluginCall(String methodName, JSObject data, Receiver receiver) {
        mMethodName = methodName;
        mData = data;
        mReceiver = receiver;
    }

    public String getMethodName() {
        return mMethodName;
    }

    // A kept call may be resolved again and again; any other is settled by its first resolve or reject.
    public void setKeepAlive(Boolean keepAlive) {
        mKeepAlive = keepAlive;
    }

    private synchronized void settle(JSObject data, String error) {
        if (mSettled && !mKeepAlive) {
            return;
        }
        mSettled = true;
        mReceiver.settle(this, data, error);
    }

    public String getString(String key) {
        return mData.isNull(key) ? null : mData.optString(key);
    }

    public Integer getInt(String key) {
        return mData.isNull(key) ? null : mData.optInt(key);
    }

    public void resolve(JSObject data) {
        settle(data, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void reject(String message) {
        settle(null, message);
    }
}
