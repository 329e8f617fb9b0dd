/*
 * Starts and stops an LE scan on the default adapter, returning whether the start succeeded;
 * stopping needs the same listener instance that started the scan.
 */
package com.valrador.esp32.apptools.ble;

import android.bluetooth.BluetoothAdapter;

/**
 * Runs LE scans on the default adapter.
 */
public class EspBleClient {

    public static boolean startScanBle(ScanListener listener) {
        return BluetoothAdapter.getDefaultAdapter().startLeScan(listener);
    }

    public static void stopScanBle(ScanListener listener) {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(listener);
    }
}
