/*
 * Holds the op mode, SSID and password that BlufiClient.configure sends; fields start as 0 and
 * null, and null strings go out as empty data.
 */
package com.valrador.esp32.blufilibrary.params;

public class BlufiConfigureParams {

    /**
     * Only the low 8 bits of this reach the board.
     */
    private int mOpMode;
    private String mStaSSID;
    private String mStaPassword;

    public int getOpMode() {
        return mOpMode;
    }

    public void setOpMode(int opMode) {
        mOpMode = opMode;
    }

    public String getStaSSID() {
        return mStaSSID;
    }

    public void setStaSSID(String staSSID) {
        mStaSSID = staSSID;
    }

    public String getStaPassword() {
        return mStaPassword;
    }

    public void setStaPassword(String staPassword) {
        mStaPassword = staPassword;
    }

    // The password is left out, so the params can be logged.
    @Override
    public String toString() {
        return "BlufiConfigureParams{opMode=" + mOpMode + ", staSSID=" + mStaSSID + "}";
    }
}
