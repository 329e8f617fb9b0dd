// Stand-in for Capacitor's PluginHandle: Capacitor's Android runtime can't be had here (see README).
package com.getcapacitor;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Creates a plugin on its activity and calls its methods by name, as the web app asks. Only public
 * methods that carry @PluginMethod and take the PluginCall alone can be called.
 */
public class PluginHandle {

    private final Plugin mInstance;

    public PluginHandle(Activity activity, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        mInstance = pluginClass.getDeclaredConstructor().newInstance();
        mInstance.setActivity(activity);
    }

    public Plugin getInstance() {
        return mInstance;
    }

    public void invoke(String methodName, PluginCall call) {
        for (Method method : mInstance.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)
                && Arrays.equals(method.getParameterTypes(), new Class<?>[]{PluginCall.class})) {
                try {
                    method.invoke(mInstance, call);
                } catch (InvocationTargetException e) {
                    call.reject(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    call.reject(String.valueOf(e));
                }
                return;
            }
        }
        call.reject("Method " + methodName + " not implemented");
    }
}
