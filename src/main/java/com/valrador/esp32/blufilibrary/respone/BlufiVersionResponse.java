/*
 * Holds the board's major and minor version bytes and formats them as major.minor, such as 1.2.
 */
package com.valrador.esp32.blufilibrary.respone;

public class BlufiVersionResponse {

    private final int mMajor;
    private final int mMinor;

    public BlufiVersionResponse(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    public String getVersionString() {
        return mMajor + "." + mMinor;
    }
}
