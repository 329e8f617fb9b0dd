/*
 * Defines no-op hooks that a BlufiClient calls; a subclass overrides only the ones it needs, and
 * each hook receives the client, so one callback can serve several links.
 */
package com.valrador.esp32.blufilibrary;

import com.valrador.esp32.blufilibrary.respone.BlufiScanResult;
import com.valrador.esp32.blufilibrary.respone.BlufiStatusResponse;
import com.valrador.esp32.blufilibrary.respone.BlufiVersionResponse;

import java.util.List;

/**
 * Receives what a BlufiClient posted and what the board sent back.
 */
public abstract class BlufiCallback {

    /**
     * A failed write reports STATUS_FAILED, while every result parsed from the board carries
     * STATUS_SUCCESS.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILED = 1;

    public void onNegotiateSecurityResult(BlufiClient client, int status) {
    }

    public void onConfigureResult(BlufiClient client, int status) {
    }

    public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
    }

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
    }

    public void onDeviceVersionResponse(BlufiClient client, int status, BlufiVersionResponse response) {
    }

    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
    }

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }

    /**
     * errCode is CODE_INVALID_DATA or the board's own error byte read unsigned, 0 to 255, so the
     * two can't collide.
     */
    public void onError(BlufiClient client, int errCode) {
    }
}
