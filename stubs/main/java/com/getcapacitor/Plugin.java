// Stand-in for Capacitor's Plugin base class: Capacitor's Android runtime can't be had here (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Plugin {

    private static final int PERMISSION_REQUEST_CODE = 9000;

    private Activity mActivity;
    private final Map<String, List<PluginCall>> mListeners = new HashMap<>();

    void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Context getContext() {
        return mActivity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    // The web app listens to an event: the call is kept and resolved with each notification of it.
    @PluginMethod
    public void addListener(PluginCall call) {
        call.setKeepAlive(true);
        synchronized (mListeners) {
            mListeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (mListeners) {
            calls = new ArrayList<>(mListeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    // Asks the activity for the permissions behind the aliases. Once the phone has answered (here,
    // with the permissions granted), the main thread hands the call to the @PermissionCallback
    // method of that name, which reads the answer.
    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        askActivity(Arrays.asList(aliases)::contains);
        new Handler(Looper.getMainLooper()).post(() -> answerPermissions(call, callbackName));
    }

    private void answerPermissions(PluginCall call, String callbackName) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) {
                call.reject("No @PermissionCallback method " + callbackName);
                return;
            }
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            call.reject("No @PermissionCallback method " + callbackName);
        }
    }

    // Null for an alias that @CapacitorPlugin does not declare.
    public PermissionState getPermissionState(String alias) {
        PermissionState state = null;
        for (Permission permission : permissions()) {
            if (permission.alias().equals(alias)) {
                state = PermissionState.GRANTED;
                for (String string : permission.strings()) {
                    if (getContext().checkSelfPermission(string) != PackageManager.PERMISSION_GRANTED) {
                        // A permission never asked for counts as denied here, where Capacitor
                        // reports it as prompt.
                        state = PermissionState.DENIED;
                    }
                }
            }
        }
        return state;
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject states = new JSObject();
        for (Permission permission : permissions()) {
            states.put(permission.alias(), getPermissionState(permission.alias()).toString());
        }
        call.resolve(states);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // The call is resolved at once with the states as they stand, before the user can answer;
        // Capacitor resolves it only after the permission result arrives.
        askActivity(alias -> true);
        checkPermissions(call);
    }

    // Asks the activity for the permissions behind the declared aliases that pass the filter.
    private void askActivity(Predicate<String> aliases) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : permissions()) {
            if (aliases.test(permission.alias())) {
                strings.addAll(Arrays.asList(permission.strings()));
            }
        }
        mActivity.requestPermissions(strings.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    private Permission[] permissions() {
        return getClass().getAnnotation(CapacitorPlugin.class).permissions();
    }
}
