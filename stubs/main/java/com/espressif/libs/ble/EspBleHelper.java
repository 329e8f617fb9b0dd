// Stand-in for Espressif's EspBleHelper, which no registry serves (see README).
package com.espressif.libs.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * GATT calls that block until their callback arrives, for at most TIMEOUT_MS each.
 */
public class EspBleHelper {

    private static final long TIMEOUT_MS = 10000;

    private final Context mContext;
    private final Semaphore mAnswer = new Semaphore(0);
    private BluetoothGatt mGatt;
    private volatile int mStatus;
    private volatile int mState;

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            answer(status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            answer(status, mState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            answer(status, mState);
        }
    };

    public EspBleHelper(Context context) {
        mContext = context;
    }

    private void answer(int status, int state) {
        mStatus = status;
        mState = state;
        mAnswer.release();
    }

    private boolean await() throws InterruptedException {
        return mAnswer.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS) && mStatus == BluetoothGatt.GATT_SUCCESS;
    }

    public boolean connectGatt(BluetoothDevice device) throws InterruptedException {
        mAnswer.drainPermits();
        mGatt = device.connectGatt(mContext, false, mCallback, BluetoothDevice.TRANSPORT_LE);
        return await() && mState == BluetoothProfile.STATE_CONNECTED;
    }

    public BluetoothGattService discoverService(UUID uuid) throws InterruptedException {
        mAnswer.drainPermits();
        return mGatt.discoverServices() && await() ? mGatt.getService(uuid) : null;
    }

    public boolean requestMtu(int mtu) throws InterruptedException {
        mAnswer.drainPermits();
        return mGatt.requestMtu(mtu) && await();
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
        }
    }
}
