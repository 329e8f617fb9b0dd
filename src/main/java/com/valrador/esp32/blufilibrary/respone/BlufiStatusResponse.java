/*
 * Holds the first three bytes and the optional SSID of the board's connection-state report, and
 * renders them as multi-line text.
 */
package com.valrador.esp32.blufilibrary.respone;

/**
 * The board's Wi-Fi connection state report. A station connection status of 0 means connected.
 */
public class BlufiStatusResponse {

    private final int mOpMode;
    private final int mStaConnectionStatus;
    private final int mSoftAPConnectionCount;
    private final String mStaSSID;

    public BlufiStatusResponse(int opMode, int staConnectionStatus, int softAPConnectionCount, String staSSID) {
        mOpMode = opMode;
        mStaConnectionStatus = staConnectionStatus;
        mSoftAPConnectionCount = softAPConnectionCount;
        mStaSSID = staSSID;
    }

    public int getStaConnectionStatus() {
        return mStaConnectionStatus;
    }

    /**
     * The SSID line appears only when the report had an SSID entry, and any nonzero status reads
     * as not connected. Example: 1, 0, 0 with home gives four lines, starting OpMode: 1.
     */
    public String generateValidInfo() {
        return "OpMode: " + mOpMode
            + "\nStation connection status: " + (mStaConnectionStatus == 0 ? "connected" : "not connected")
            + (mStaSSID == null ? "" : "\nStation SSID: " + mStaSSID)
            + "\nSoftAP connections: " + mSoftAPConnectionCount;
    }
}
