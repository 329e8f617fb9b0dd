/*
 * Holds one network the board reported: its type, SSID and RSSI, set once at construction;
 * BlufiClient's list parser always passes TYPE_WIFI and an RSSI read as a signed byte.
 */
package com.valrador.esp32.blufilibrary.respone;

/**
 * One entry of the board's Wi-Fi list.
 */
public class BlufiScanResult {

    public static final int TYPE_WIFI = 1;

    private final int mType;
    private final String mSsid;
    private final int mRssi;

    public BlufiScanResult(int type, String ssid, int rssi) {
        mType = type;
        mSsid = ssid;
        mRssi = rssi;
    }

    public int getType() {
        return mType;
    }

    public String getSsid() {
        return mSsid;
    }

    public int getRssi() {
        return mRssi;
    }

    @Override
    public String toString() {
        return "ssid: " + mSsid + ", rssi: " + mRssi;
    }
}
