// Stand-in for an ESP32 board, a device: it advertises to the phone's LE scans and speaks BluFi's
// device side (without security negotiation) over Robolectric's Bluetooth shadows, answering from
// the Wi-Fi networks that it is given (see README).
package board;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Esp32Board {

    private static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final Map<String, String> mPasswords = new LinkedHashMap<>();
    private final Map<String, Integer> mRssis = new LinkedHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private BluetoothGattCharacteristic mNotify;
    private int mSequence;
    private int mOpMode;
    private String mSsid;
    private String mPassword;

    public Esp32Board(String address, String name, int rssi) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mRssi = rssi;
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
        mHandler.post(this::advertise);
    }

    public void addNetwork(String ssid, String password, int rssi) {
        mPasswords.put(ssid, password);
        mRssis.put(ssid, rssi);
    }

    // While time passes, each running LE scan sees the board's name and RSSI.
    private void advertise() {
        List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>();
        try {
            scans.addAll(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            // A scan stopped on another thread meanwhile: the next advertisement reaches the rest.
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            // Each sighting carries an empty scan record, unlike a real board, whose advertisement
            // carries its advertising data.
            scan.onLeScan(mDevice, mRssi, new byte[0]);
        }
        mHandler.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    // The phone connects a GATT: offer the BluFi service, read what the phone writes, and report
    // the connection afterwards, as Android does.
    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(mNotify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mNotify);
        mGatt = gatt;
        mPhone = shadow.getGattCallback();
        mReceived.reset();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                mPhone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                mPhone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                mPhone.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue());
                mPhone.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        mHandler.post(() -> shadow.notifyConnection(mDevice.getAddress()));
    }

    // A frame: type, frame control, sequence, length, data (fragments open with the total length),
    // then a checksum where the frame control says so, which the board does not check.
    private void receive(byte[] packet) {
        boolean frag = (packet[1] & 0x10) != 0;
        int length = packet[3] & 0xff;
        mReceived.write(packet, frag ? 6 : 4, frag ? length - 2 : length);
        if (frag) {
            return;
        }
        byte[] data = mReceived.toByteArray();
        mReceived.reset();
        switch (packet[0] & 0xff) {
            case 0x08: // control: set op mode
                mOpMode = data[0];
                break;
            case 0x09: // data: station SSID
                mSsid = new String(data, StandardCharsets.UTF_8);
                break;
            case 0x0d: // data: station password
                mPassword = new String(data, StandardCharsets.UTF_8);
                break;
            case 0x0c: // control: connect to the AP; report the connection state
                // Answers at once by matching the SSID and password against addNetwork's list,
                // where a real ESP32 tries to join the AP and reports the outcome once it has one.
                boolean connected = mPasswords.containsKey(mSsid) && mPasswords.get(mSsid).equals(mPassword);
                ByteArrayOutputStream state = new ByteArrayOutputStream();
                state.write(mOpMode);
                state.write(connected ? 0 : 1);
                state.write(0);
                byte[] ssid = String.valueOf(mSsid).getBytes(StandardCharsets.UTF_8);
                state.write(0x02);
                state.write(ssid.length);
                state.writeBytes(ssid);
                send(0x0f, state.toByteArray());
                break;
            case 0x24: // control: get the Wi-Fi list
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                // The list comes straight from addNetwork, in insertion order with the given
                // RSSIs, instead of from a radio scan as on a real board.
                for (Map.Entry<String, Integer> network : mRssis.entrySet()) {
                    byte[] name = network.getKey().getBytes(StandardCharsets.UTF_8);
                    list.write(name.length + 1);
                    list.write(network.getValue());
                    list.writeBytes(name);
                }
                send(0x11, list.toByteArray());
                break;
            case 0x20: // control: disconnect BLE
                BluetoothGatt gatt = mGatt;
                mHandler.post(() -> shadowOf(gatt).notifyDisconnection(mDevice.getAddress()));
                break;
            default:
                break;
        }
    }

    // A data frame to the phone, notified on 0xFF02 after the write that caused it.
    private void send(int subtype, byte[] data) {
        byte[] frame = new byte[4 + data.length];
        frame[0] = (byte) (subtype << 2 | 1);
        // Frames to the phone go out whole and never fragmented, unlike the BluFi device side in
        // ESP-IDF, which splits data that does not fit one frame.
        frame[1] = 0x04;
        frame[2] = (byte) mSequence++;
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        BluetoothGatt gatt = mGatt;
        BluetoothGattCallback phone = mPhone;
        BluetoothGattCharacteristic notify = mNotify;
        mHandler.post(() -> {
            notify.setValue(frame);
            phone.onCharacteristicChanged(gatt, notify, frame);
        });
    }
}
