package com.valrador.esp32.apptools.ble;

import android.bluetooth.BluetoothAdapter;

/**
 * Receives each advertisement of an LE scan: onLeScan(device, rssi, scanRecord).
 */
public interface ScanListener extends BluetoothAdapter.LeScanCallback {
}
