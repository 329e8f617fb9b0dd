/*
 * Holds the three UUIDs of BluFi over GATT, which must match the board's: the service, and within
 * it the characteristic written to and the one that notifies.
 */
package com.valrador.esp32.apptools.constants;

import java.util.UUID;

/**
 * The BluFi GATT service and its two characteristics, 16-bit UUIDs on the Bluetooth base UUID.
 */
public class BlufiConstants {

    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    // Phone to board, written.
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    // Board to phone, notified.
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
}
