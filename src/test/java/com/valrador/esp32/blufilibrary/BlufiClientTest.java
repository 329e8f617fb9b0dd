/*
 * Tests BlufiClient against a Robolectric shadow GATT, with no device behind it. Frames the client
 * posts are captured through the shadow's write callback. Frames from the device are fed in by
 * setting the notify characteristic's value and calling onCharacteristicChanged directly. Each
 * BlufiCallback call becomes one line in reported, so every test checks both the exact bytes
 * posted and the exact order of callbacks. The helpers build frames as type, frame control,
 * sequence, length, data and, where the frame control asks for it, a checksum stored low byte
 * first.
 */
package com.valrador.esp32.blufilibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.valrador.esp32.apptools.constants.BlufiConstants;
import com.valrador.esp32.blufilibrary.params.BlufiConfigureParams;
import com.valrador.esp32.blufilibrary.respone.BlufiScanResult;
import com.valrador.esp32.blufilibrary.respone.BlufiStatusResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BlufiClientTest {

    private final List<byte[]> written = new ArrayList<>();
    /**
     * Holds one line per callback, in call order, so a test can compare the whole sequence with
     * one assertEquals.
     */
    private final List<String> reported = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private BlufiClient client;

    @Before
    public void setUp() {
        gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("24:0A:C4:00:00:01"));
        BluetoothGattService service = new BluetoothGattService(BlufiConstants.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BlufiConstants.UUID_WRITE_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(BlufiConstants.UUID_NOTIFICATION_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        client = new BlufiClient(gatt, write, notify, new BlufiCallback() {
            @Override
            public void onConfigureResult(BlufiClient client, int status) {
                reported.add("configure " + status);
            }

            @Override
            public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {
                reported.add("status " + response.getStaConnectionStatus() + " " + response.generateValidInfo().contains("home"));
            }

            @Override
            public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {
                for (BlufiScanResult result : results) {
                    reported.add("wifi " + result.getSsid() + " " + result.getRssi());
                }
            }

            @Override
            public void onError(BlufiClient client, int errCode) {
                reported.add("error " + errCode);
            }
        });
        // Only the callback set here hears of finished writes, because the client is never
        // registered with the shadow; without the forward below, the client would never learn of a
        // completed write.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The copy keeps each entry's bytes as they were at that write, even if the
                // characteristic's array is reused by the next one.
                written.add(characteristic.getValue().clone());
                client.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
    }

    /**
     * Takes ints so that literals such as 0xd8 or -40 need no casts; each value is cut to its low
     * eight bits.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    // The last two values are replaced by the frame's checksum.
    private static byte[] checked(int... values) {
        byte[] packet = bytes(values);
        // The checksum spans the sequence byte, the length byte and packet[3] data bytes. For
        // checked(0x45, 0x06, 0x00, 0x04, ...) those are bytes 2 to 7.
        int crc = BlufiClient.checksum(packet, 2, packet[3] + 2);
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
        return packet;
    }

    /**
     * Delivers a device frame straight to the client as a notification, without the shadow in
     * between.
     */
    private void receive(byte[] packet) {
        notify.setValue(packet);
        client.onCharacteristicChanged(gatt, notify);
    }

    @Test
    public void configurePostsSequencedCheckedFramesAndFragmentsLongData() {
        BlufiConfigureParams params = new BlufiConfigureParams();
        params.setOpMode(1);
        params.setStaSSID("net");
        params.setStaPassword("a-long-password!");
        client.configure(params);

        // Five frames with sequence numbers 0 to 4: op mode, SSID, two password fragments, then
        // connect.
        assertEquals(5, written.size());
        // Set op mode (control 0x02): station, then its CRC-16.
        assertArrayEquals(bytes(0x08, 0x02, 0x00, 0x01, 0x01, 0x73, 0x10), written.get(0));
        // SSID frame: data subtype 0x02 shifted left by two, plus 1, gives type 0x09; sequence 1,
        // length 3, then the checksum.
        assertArrayEquals(bytes(0x09, 0x02, 0x01, 0x03, 'n', 'e', 't', 0xd8, 0x95), written.get(1));
        // The 16-byte password (data 0x03) in two fragments: the first says 16 bytes are to come.
        assertArrayEquals(bytes(0x0d, 0x12, 0x02, 0x0e, 0x10, 0x00,
            'a', '-', 'l', 'o', 'n', 'g', '-', 'p', 'a', 's', 's', 'w', 0x4c, 0x3d), written.get(2));
        // The first fragment is 20 bytes in all: 4 of header, 2 of total length, 12 password bytes
        // and 2 of checksum. This frame holds the last 4 bytes and has no 0x10 fragment flag, so
        // it ends the password.
        assertArrayEquals(bytes(0x0d, 0x02, 0x03, 0x04, 'o', 'r', 'd', '!', 0xf0, 0x7e), written.get(3));
        // Connect to the AP (control 0x03).
        assertArrayEquals(bytes(0x0c, 0x02, 0x04, 0x00, 0x34, 0x2e), written.get(4));
        assertEquals(List.of("configure " + BlufiCallback.STATUS_SUCCESS), reported);
    }

    @Test
    public void configureReportsAFailedPost() {
        // With the shadow's write result set to 1, the post fails, and configure reports
        // STATUS_FAILED exactly once.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        BlufiConfigureParams params = new BlufiConfigureParams();
        params.setStaSSID("net");
        client.configure(params);

        assertEquals(List.of("configure " + BlufiCallback.STATUS_FAILED), reported);
    }

    @Test
    public void parsesWifiListStatusReportAndFragmentedFrames() {
        // Wi-Fi list (data 0x11), no checksum: entries of length, RSSI, SSID.
        receive(bytes(0x45, 0x04, 0x00, 0x0b, 0x04, -40, 'h', 'o', 'm', 0x05, -71, 'c', 'a', 'f', 'e'));
        // Connection state report (data 0x0f): station, connected, no SoftAP clients, SSID entry.
        receive(bytes(0x3d, 0x04, 0x01, 0x09, 0x01, 0x00, 0x00, 0x02, 0x04, 'h', 'o', 'm', 'e'));
        // The same list in two checked fragments; the first says 11 bytes are to come.
        receive(checked(0x45, 0x16, 0x02, 0x08, 0x0b, 0x00, 0x04, -40, 'h', 'o', 'm', 0x05, 0, 0));
        // The first fragment carried 6 data bytes and this one carries 5, making the 11 announced;
        // only now is the list reported.
        receive(checked(0x45, 0x06, 0x03, 0x05, -71, 'c', 'a', 'f', 'e', 0, 0));

        // Each whole frame is reported as it arrives; the first fragment adds nothing until the
        // second completes it.
        assertEquals(List.of("wifi hom -40", "wifi cafe -71", "status 0 true", "wifi hom -40", "wifi cafe -71"), reported);
    }

    @Test
    public void reportsAFrameWithAWrongChecksum() {
        byte[] packet = checked(0x45, 0x06, 0x00, 0x04, 0x03, -40, 'h', 'o', 0, 0);
        // Changes the first entry's length byte after the checksum was computed, so the frame no
        // longer matches it and gives an error instead of wifi lines.
        packet[4] = 0x04;
        receive(packet);

        assertEquals(List.of("error " + BlufiClient.CODE_INVALID_DATA), reported);
    }
}
