// Stand-in for Espressif's PermissionHelper, which no registry serves (see README).
package com.espressif.libs.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports each permission already granted to its listener and asks the activity for the rest.
 */
public class PermissionHelper {

    public interface OnPermissionsListener {
        void onPermissonsChange(String permission, boolean isGranted);
    }

    private final Activity mActivity;
    private final int mRequestCode;
    private OnPermissionsListener mListener;

    public PermissionHelper(Activity activity, int requestCode) {
        mActivity = activity;
        mRequestCode = requestCode;
    }

    public void setOnPermissionsListener(OnPermissionsListener listener) {
        mListener = listener;
    }

    public void requestAuthorities(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                if (mListener != null) {
                    mListener.onPermissonsChange(permission, true);
                }
            } else {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The activity's answer never reaches the listener here, unlike Espressif's helper,
            // which passes the outcome of the request on to it.
            mActivity.requestPermissions(missing.toArray(new String[0]), mRequestCode);
        }
    }
}
