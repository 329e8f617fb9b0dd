/*
 * Turns configure, scan, close and custom-data requests into BluFi packets, writes them one at a
 * time, and turns the board's notifications back into BlufiCallback calls. frame splits data into
 * packets; post queues them with a completion hook on the last one; writeNext stamps the sequence
 * and CRC and starts the write; onWritten, driven by the stack's write callback, reports and moves
 * on. Incoming packets pass through receive, which checks them and joins fragments, and then
 * through parse. All state is guarded by the client's monitor, and close stops both directions.
 */
package com.valrador.esp32.blufilibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.valrador.esp32.blufilibrary.params.BlufiConfigureParams;
import com.valrador.esp32.blufilibrary.respone.BlufiScanResult;
import com.valrador.esp32.blufilibrary.respone.BlufiStatusResponse;
import com.valrador.esp32.blufilibrary.respone.BlufiVersionResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Speaks BluFi to a board over one GATT link, as ESP-IDF documents the protocol, without security
 * negotiation. A frame is: type (low 2 bits: 0 control, 1 data; high 6 bits: subtype), frame
 * control, sequence, data length, data, and where the frame control says so a CRC-16 (CCITT,
 * inverted in and out, little-endian) of sequence, length and data. Data too long for one write is
 * sent in fragments, each opening with the two-byte length of the content still to come. One write
 * is in flight at a time; the next goes on onCharacteristicWrite.
 */
public class BlufiClient {

    /**
     * frame shifts the subtype above these bits, so data subtype DATA_STA_SSID gives a first byte
     * of (0x02 << 2) | 1 = 0x09.
     */
    static final int TYPE_CTRL = 0;
    static final int TYPE_DATA = 1;

    /**
     * Control subtypes sent to the board; CTRL_GET_WIFI_LIST gives a first byte of (0x09 << 2) | 0
     * = 0x24.
     */
    static final int CTRL_SET_OP_MODE = 0x02;
    static final int CTRL_CONNECT_WIFI = 0x03;
    static final int CTRL_CLOSE_CONNECTION = 0x08;
    static final int CTRL_GET_WIFI_LIST = 0x09;

    /**
     * SSID and password are only sent, custom data goes both ways, and the rest are only parsed;
     * DATA_STA_SSID also tags the SSID entry inside a connection-state report.
     */
    static final int DATA_STA_SSID = 0x02;
    static final int DATA_STA_PASSWORD = 0x03;
    static final int DATA_WIFI_CONNECTION_STATE = 0x0f;
    static final int DATA_VERSION = 0x10;
    static final int DATA_WIFI_LIST = 0x11;
    static final int DATA_ERROR = 0x12;
    static final int DATA_CUSTOM_DATA = 0x13;

    /**
     * Packets built here always set the checksum bit; the fragment bit marks every packet of a
     * split frame except its last.
     */
    static final int FRAME_CTRL_CHECKSUM = 0x02;
    static final int FRAME_CTRL_FRAG = 0x10;

    // Reported through onError when a frame from the board can't be read.
    public static final int CODE_INVALID_DATA = -1;

    // One write: the 23-byte default ATT MTU less its 3-byte header.
    private static final int PACKAGE_LENGTH_LIMIT = 20;
    /**
     * Type, frame control, sequence and data length take one byte each, so data starts at index 4.
     */
    private static final int HEADER_LENGTH = 4;
    private static final int CHECKSUM_LENGTH = 2;

    /**
     * Pairs a packet with the hook that reports its post, so the queue can hold several posts back
     * to back.
     */
    private static class Write {
        final byte[] packet;
        // Set on the last packet of a post only.
        final IntConsumer done;

        Write(byte[] packet, IntConsumer done) {
            this.packet = packet;
            this.done = done;
        }
    }

    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mWriteCharact;
    private final BluetoothGattCharacteristic mNotifyCharact;
    private final BlufiCallback mCallback;

    /**
     * While mWriting is true, the head of this queue is the packet in flight.
     */
    private final LinkedList<Write> mWrites = new LinkedList<>();
    /**
     * Holds the fragments joined so far for the current frame; emptied when a frame ends or a
     * packet is rejected.
     */
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    /**
     * mWriting is set when a write starts and cleared by its callback; mClosed is never cleared,
     * so a closed client can't be reused.
     */
    private boolean mWriting;
    private boolean mClosed;
    /**
     * Only the low 8 bits are sent, so after 255 the sequence goes on at 0.
     */
    private int mSendSequence;

    public BlufiClient(
        BluetoothGatt gatt,
        BluetoothGattCharacteristic writeCharact,
        BluetoothGattCharacteristic notifyCharact,
        BlufiCallback callback
    ) {
        mGatt = gatt;
        mWriteCharact = writeCharact;
        mNotifyCharact = notifyCharact;
        mCallback = callback;
    }

    // Op mode, station SSID and password, then connect-to-AP, reported as one result.
    public void configure(BlufiConfigureParams params) {
        // onConfigureResult reports only the writes: success means all four frames went out, while
        // the board's Wi-Fi outcome arrives later as a connection-state report to
        // onDeviceStatusResponse. A null SSID or password is sent as empty data.
        List<byte[]> packets = new ArrayList<>();
        // Only the low 8 bits of the op mode reach the board.
        packets.addAll(frame(TYPE_CTRL, CTRL_SET_OP_MODE, new byte[]{(byte) params.getOpMode()}));
        packets.addAll(frame(TYPE_DATA, DATA_STA_SSID, bytes(params.getStaSSID())));
        packets.addAll(frame(TYPE_DATA, DATA_STA_PASSWORD, bytes(params.getStaPassword())));
        packets.addAll(frame(TYPE_CTRL, CTRL_CONNECT_WIFI, new byte[0]));
        post(packets, status -> mCallback.onConfigureResult(this, status));
    }

    public void requestDeviceWifiScan() {
        // Success is not reported here, because the list arrives later as a DATA_WIFI_LIST
        // notification; only a failed write ends the request, with an empty list.
        post(frame(TYPE_CTRL, CTRL_GET_WIFI_LIST, new byte[0]), status -> {
            if (status != BlufiCallback.STATUS_SUCCESS) {
                mCallback.onDeviceScanResult(this, status, Collections.emptyList());
            }
        });
    }

    public void requestCloseConnection() {
        // Nothing is reported for this frame, success or not.
        post(frame(TYPE_CTRL, CTRL_CLOSE_CONNECTION, new byte[0]), status -> {
        });
    }

    public void postCustomData(byte[] data) {
        // data must not be null, since frame reads its length; the hook hands the same array back
        // with the write status.
        post(frame(TYPE_DATA, DATA_CUSTOM_DATA, data), status -> mCallback.onPostCustomDataResult(this, status, data));
    }

    // Drops what is still to be written and ignores the board from then on.
    public synchronized void close() {
        // A write still in flight is tolerated: its callback clears mWriting, finds nothing queued
        // and stops. Hooks of the dropped posts never run.
        mClosed = true;
        mWrites.clear();
    }

    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes to other characteristics on the same link are ignored; any status other than
        // GATT_SUCCESS fails the current post.
        if (characteristic.getUuid().equals(mWriteCharact.getUuid())) {
            onWritten(status == BluetoothGatt.GATT_SUCCESS);
        }
    }

    public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Once closed, notifications are dropped, and a partly joined frame stays in mReceived.
        if (!mClosed && characteristic.getUuid().equals(mNotifyCharact.getUuid())) {
            receive(characteristic.getValue());
        }
    }

    private static byte[] bytes(String text) {
        // Empty data still makes one packet.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    // Packets without sequence and checksum: writeNext stamps both, so that the board sees no gap
    // where a failed post dropped packets.
    private static List<byte[]> frame(int type, int subtype, byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        // Each packet holds 20 - 4 - 2 = 14 data bytes; a fragment spends 2 of them on the
        // remaining-length field, so it carries 12.
        int capacity = PACKAGE_LENGTH_LIMIT - HEADER_LENGTH - CHECKSUM_LENGTH;
        int offset = 0;
        // A do-while, so empty data still yields one 6-byte packet. Example with 30 bytes: the
        // packets carry 12 (remaining 30), then 12 (remaining 18), then 6 without the flag, 20 +
        // 20 + 12 bytes in all.
        do {
            int remaining = data.length - offset;
            // The last piece fits and goes out without the flag, and that marks the end of the
            // frame for the reader.
            boolean frag = remaining > capacity;
            int chunk = frag ? capacity - 2 : remaining;
            int length = (frag ? 2 : 0) + chunk;
            byte[] packet = new byte[HEADER_LENGTH + length + CHECKSUM_LENGTH];
            packet[0] = (byte) ((subtype << 2) | type);
            packet[1] = (byte) (FRAME_CTRL_CHECKSUM | (frag ? FRAME_CTRL_FRAG : 0));
            // length is at most 14, so one byte holds it; index 2 stays 0 until writeNext.
            packet[3] = (byte) length;
            int pos = HEADER_LENGTH;
            if (frag) {
                // The total still to come, this chunk included, low byte first.
                packet[pos++] = (byte) remaining;
                packet[pos++] = (byte) (remaining >> 8);
            }
            System.arraycopy(data, offset, packet, pos, chunk);
            offset += chunk;
            packets.add(packet);
        } while (offset < data.length);
        return packets;
    }

    /**
     * Bitwise, most significant bit first, polynomial 0x1021 from 0xffff, result inverted to 16
     * bits. Callers pass offset 2 and length + 2, so the sequence and length bytes are covered
     * along with the data.
     */
    static int checksum(byte[] bytes, int offset, int length) {
        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
            }
        }
        return ~crc & 0xffff;
    }

    /**
     * Once closed, this does nothing and done never runs. Every packet but the last gets a null
     * hook, which is how onWritten finds the end of a post; a post made during a write simply
     * waits its turn.
     */
    private synchronized void post(List<byte[]> packets, IntConsumer done) {
        if (mClosed) {
            return;
        }
        for (int i = 0; i < packets.size(); i++) {
            mWrites.add(new Write(packets.get(i), i == packets.size() - 1 ? done : null));
        }
        writeNext();
    }

    private void writeNext() {
        if (mWriting || mWrites.isEmpty()) {
            return;
        }
        mWriting = true;
        // peek, not poll: the packet leaves the queue only when its write is confirmed or fails.
        byte[] packet = mWrites.peek().packet;
        int length = packet[3] & 0xff;
        // Stamped at send time and before the CRC, which covers this byte.
        packet[2] = (byte) mSendSequence++;
        int crc = checksum(packet, 2, length + 2);
        packet[HEADER_LENGTH + length] = (byte) crc;
        packet[HEADER_LENGTH + length + 1] = (byte) (crc >> 8);
        mWriteCharact.setValue(packet);
        // A write the stack refuses at once fails here with no callback; onWritten then drops the
        // post and goes on, recursing once for each post dropped this way.
        if (!mGatt.writeCharacteristic(mWriteCharact)) {
            onWritten(false);
        }
    }

    // A failed write drops the rest of its post, which reports the failure.
    private void onWritten(boolean success) {
        // A callback with no write in flight, such as a duplicate, is ignored.
        if (!mWriting) {
            return;
        }
        mWriting = false;
        Write write = mWrites.poll();
        // On failure, skips to the last packet of this post, whose hook reports. Example:
        // configure with a short SSID and password is four packets; if the second fails, the third
        // and fourth are dropped unwritten and the fourth's hook reports STATUS_FAILED.
        while (!success && write != null && write.done == null) {
            write = mWrites.poll();
        }
        // done runs before writeNext, so a hook that posts again only queues its packets; the
        // monitor is reentrant, so post doesn't block there.
        if (write != null && write.done != null) {
            write.done.accept(success ? BlufiCallback.STATUS_SUCCESS : BlufiCallback.STATUS_FAILED);
        }
        writeNext();
    }

    private void receive(byte[] packet) {
        // -1 marks a packet too short to hold the header.
        int length = packet == null || packet.length < HEADER_LENGTH ? -1 : packet[3] & 0xff;
        boolean hasChecksum = length >= 0 && (packet[1] & FRAME_CTRL_CHECKSUM) != 0;
        // Rejects a packet whose declared length overruns it or whose CRC, read low byte first,
        // doesn't match; bytes beyond the declared length are ignored. Any partly joined frame is
        // thrown away with it.
        if (length < 0 || packet.length < HEADER_LENGTH + length + (hasChecksum ? CHECKSUM_LENGTH : 0)
            || hasChecksum && checksum(packet, 2, length + 2)
                != ((packet[HEADER_LENGTH + length] & 0xff) | (packet[HEADER_LENGTH + length + 1] & 0xff) << 8)) {
            mReceived.reset();
            mCallback.onError(this, CODE_INVALID_DATA);
            return;
        }
        boolean frag = (packet[1] & FRAME_CTRL_FRAG) != 0;
        // A fragment's two-byte total is skipped; joining relies only on the fragment bit.
        int start = frag ? HEADER_LENGTH + 2 : HEADER_LENGTH;
        mReceived.write(packet, start, HEADER_LENGTH + length - start);
        if (frag) {
            return;
        }
        byte[] data = mReceived.toByteArray();
        mReceived.reset();
        // Only data frames are parsed; a control frame from the board is joined and then
        // discarded.
        if ((packet[0] & 0x03) == TYPE_DATA) {
            try {
                parse((packet[0] & 0xff) >> 2, data);
            } catch (IndexOutOfBoundsException e) {
                mCallback.onError(this, CODE_INVALID_DATA);
            }
        }
    }

    private void parse(int subtype, byte[] data) {
        switch (subtype) {
            case DATA_WIFI_CONNECTION_STATE:
                String ssid = null;
                // Optional type-length-value entries follow op mode, station status and SoftAP count.
                for (int i = 3; i + 1 < data.length; i += 2 + (data[i + 1] & 0xff)) {
                    // Only the SSID entry is kept, the last one if there are several. Example: {1,
                    // 0, 0, 2, 4, 'h','o','m','e'} gives op mode 1, status 0, count 0 and SSID
                    // home, with i going 3, then 9, and stopping.
                    if (data[i] == DATA_STA_SSID) {
                        ssid = new String(data, i + 2, data[i + 1] & 0xff, StandardCharsets.UTF_8);
                    }
                }
                // A report under 3 bytes throws here, and receive turns that into
                // CODE_INVALID_DATA.
                mCallback.onDeviceStatusResponse(this, BlufiCallback.STATUS_SUCCESS,
                    new BlufiStatusResponse(data[0], data[1], data[2], ssid));
                break;
            case DATA_VERSION:
                // Two unsigned bytes, major then minor, so {1, 2} yields 1.2.
                mCallback.onDeviceVersionResponse(this, BlufiCallback.STATUS_SUCCESS,
                    new BlufiVersionResponse(data[0] & 0xff, data[1] & 0xff));
                break;
            case DATA_WIFI_LIST:
                // Each entry: length of what follows, RSSI (signed), SSID.
                List<BlufiScanResult> results = new ArrayList<>();
                // Example: {5, -40, 'h','o','m','e', 5, -70, 'c','a','f','e'} gives home at -40
                // and cafe at -70, with i stepping 0, 6, 12. An entry length of 0 makes a negative
                // string length, which fails the whole list.
                for (int i = 0; i < data.length; i += 1 + (data[i] & 0xff)) {
                    results.add(new BlufiScanResult(BlufiScanResult.TYPE_WIFI,
                        new String(data, i + 2, (data[i] & 0xff) - 1, StandardCharsets.UTF_8), data[i + 1]));
                }
                mCallback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, results);
                break;
            case DATA_ERROR:
                mCallback.onError(this, data[0] & 0xff);
                break;
            case DATA_CUSTOM_DATA:
                // receive builds a new array for each frame, so this one belongs to the receiver.
                mCallback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS, data);
                break;
            // Unknown subtypes are ignored.
            default:
                break;
        }
    }
}
