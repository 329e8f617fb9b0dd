// Plain stand-in for Espressif's BlufiCommunicator. BluFi's security negotiation is not rebuilt:
// no registry serves it, and its one caller, the plugin's Task, is started by nothing (see README).
package com.esp.iot.blufi.communiation;

import android.bluetooth.BluetoothGattCharacteristic;

import com.esp.iot.blufi.communiation.response.BlufiSecurityResult;
import com.espressif.libs.ble.EspBleHelper;

public class BlufiCommunicator {

    /**
     * The helper and both characteristics are dropped, so nothing is ever written to or read from
     * the device, unlike Espressif's communicator, which exchanges frames through them.
     */
    public BlufiCommunicator(EspBleHelper helper, BluetoothGattCharacteristic send, BluetoothGattCharacteristic recv) {
    }

    public void setPostPackageLengthLimit(int limit) {
    }

    // Posts nothing, and says so.
    public BlufiSecurityResult negotiateSecurity() {
        return BlufiSecurityResult.POST_PGK_FAILED;
    }
}
