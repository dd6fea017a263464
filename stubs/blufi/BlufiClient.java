/*
 * Carries requests and answers between the BluFi screens and a board over GATT. Each framed
 * request is queued in MTU-sized pieces, and the pieces are written one at a time; notified bytes
 * are joined into whole frames and parsed into callback calls. Espressif's client frames packets
 * differently: type with subtype, frame control, sequence number, one-byte data length, data and
 * an optional checksum, and it can negotiate security first. None of that is done here, so only a
 * board speaking this simpler format will answer.
 */
package blufi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import params.BlufiConfigureParams;
import params.DeviceStatus;
import params.ScanResult;
import params.VersionResponse;

/**
 * Stand-in for the client of Espressif's BluFi library (not served): only the calls the BluFi
 * screens make, spoken to the board over {@link BluetoothGatt} (service 0xFFFF, the phone writes
 * 0xFF01, the board notifies on 0xFF02), with a plain framing of its own (no security layer).
 *
 * <p>Every frame, both ways: {@code type (1) | payload length (2, little-endian) | payload}.
 * Writes longer than MTU-3 bytes are sent in pieces; the board's notifications are joined by the
 * length the same way.
 *
 * <p>Phone to board:
 * <ul>
 *   <li>0x01 configure: fields {@code id (1) | length (1) | value}: 0x01 op mode, 0x02 station
 *       SSID, 0x03 station password (op modes 1 and 3), 0x04 softAP security, 0x05 softAP SSID,
 *       0x06 softAP password, 0x07 softAP channel, 0x08 softAP max connection (op modes 2 and 3);
 *       numbers are one byte, texts UTF-8.</li>
 *   <li>0x02 device Wi-Fi scan, 0x03 status, 0x04 version: no payload.</li>
 *   <li>0x05 custom data: the bytes as given.</li>
 * </ul>
 * <p>Board to phone, payload starting with a status byte (0 = success):
 * <ul>
 *   <li>0x82 Wi-Fi list: then per access point {@code rssi (1, signed) | SSID length (1) | SSID}.</li>
 *   <li>0x83 status: then fields {@code id | length | value} with the configure ids plus
 *       0x09 station BSSID, 0x0A station connection (0 = connected), 0x0B softAP current
 *       connections.</li>
 *   <li>0x84 version: then major, minor.</li>
 *   <li>0x85 custom data: then the bytes.</li>
 * </ul>
 * The configure and custom-data results are the outcome of their writes.
 */
public class BlufiClient {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int TYPE_CONFIGURE = 0x01;
    public static final int TYPE_WIFI_SCAN = 0x02;
    public static final int TYPE_STATUS = 0x03;
    public static final int TYPE_VERSION = 0x04;
    public static final int TYPE_CUSTOM_DATA = 0x05;
    /** Board answers carry the request type with the high bit set. */
    public static final int TYPE_ANSWER = 0x80;

    public static final int FIELD_OP_MODE = 0x01;
    public static final int FIELD_STA_SSID = 0x02;
    public static final int FIELD_STA_PASSWORD = 0x03;
    public static final int FIELD_SOFTAP_SECURITY = 0x04;
    public static final int FIELD_SOFTAP_SSID = 0x05;
    public static final int FIELD_SOFTAP_PASSWORD = 0x06;
    public static final int FIELD_SOFTAP_CHANNEL = 0x07;
    public static final int FIELD_SOFTAP_MAX_CONNECTION = 0x08;
    public static final int FIELD_STA_BSSID = 0x09;
    public static final int FIELD_STA_CONNECTION = 0x0A;
    public static final int FIELD_SOFTAP_CURRENT_CONNECTION = 0x0B;

    private static final String TAG = "BlufiClient";
    private static final int MTU = 517;

    private final Context context;
    private final BluetoothDevice device;
    private final GattCallback gattCallback = new GattCallback();
    private final LinkedList<Chunk> pending = new LinkedList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BlufiCallback callback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private Chunk current;
    private boolean connected;
    private int mtu = 23;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context.getApplicationContext();
        this.device = device;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        this.callback = callback;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized void connect() {
        if (gatt != null) {
            gatt.close();
        }
        if (Build.VERSION.SDK_INT >= 23) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
    }

    /** Disconnects and releases the link; reports the disconnection if the link was up. */
    public void close() {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = false;
            pending.clear();
            current = null;
            writeCharacteristic = null;
            // Cleared first, so the link's own disconnection callback finds it stale and stays quiet
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                g.disconnect();
                g.close();
            }
        }
        if (wasConnected && callback != null) {
            callback.onGattConnectionChange(this, BluetoothGatt.GATT_SUCCESS, false);
        }
    }

    public void configure(BlufiConfigureParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putField(out, FIELD_OP_MODE, new byte[]{(byte) params.opMode});
        if (params.opMode == 1 || params.opMode == 3) {
            putField(out, FIELD_STA_SSID, params.staSsid);
            putField(out, FIELD_STA_PASSWORD, utf8(params.staPassword));
        }
        if (params.opMode == 2 || params.opMode == 3) {
            putField(out, FIELD_SOFTAP_SECURITY, new byte[]{(byte) params.softApSecurity});
            putField(out, FIELD_SOFTAP_SSID, utf8(params.softApSsid));
            putField(out, FIELD_SOFTAP_PASSWORD, utf8(params.softApPassword));
            putField(out, FIELD_SOFTAP_CHANNEL, new byte[]{(byte) params.softApChannel});
            putField(out, FIELD_SOFTAP_MAX_CONNECTION, new byte[]{(byte) params.softApMaxConnection});
        }
        send(TYPE_CONFIGURE, out.toByteArray());
    }

    public void requestDeviceWifiScan() {
        send(TYPE_WIFI_SCAN, new byte[0]);
    }

    public void requestDeviceStatus() {
        send(TYPE_STATUS, new byte[0]);
    }

    public void requestDeviceVersion() {
        send(TYPE_VERSION, new byte[0]);
    }

    public void postCustomData(byte[] data) {
        send(TYPE_CUSTOM_DATA, data);
    }

    private static byte[] utf8(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    private static void putField(ByteArrayOutputStream out, int id, byte[] value) {
        byte[] v = value == null ? new byte[0] : value;
        out.write(id);
        out.write(v.length);
        out.write(v, 0, v.length);
    }

    /** Frames a request, queues it in MTU-sized pieces and starts writing if idle. */
    private synchronized void send(int type, byte[] payload) {
        // Espressif's client marks fragments in the frame control byte and carries the remaining
        // total length in them. Here each piece is a raw slice of one frame, and the two-byte
        // little-endian length follows the type directly.
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int size = Math.max(1, mtu - 3);
        for (int off = 0; off < frame.length; off += size) {
            int end = Math.min(frame.length, off + size);
            pending.add(new Chunk(type, payload, Arrays.copyOfRange(frame, off, end), end == frame.length));
        }
        if (current == null) {
            writeNext();
        }
    }

    private synchronized void writeNext() {
        Chunk chunk = pending.poll();
        current = chunk;
        if (chunk == null) {
            return;
        }
        boolean started = false;
        if (gatt != null && writeCharacteristic != null) {
            if (Build.VERSION.SDK_INT >= 33) {
                started = gatt.writeCharacteristic(writeCharacteristic, chunk.bytes,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
            } else {
                writeCharacteristic.setValue(chunk.bytes);
                started = gatt.writeCharacteristic(writeCharacteristic);
            }
        }
        if (!started && current == chunk) {
            current = null;
            dropRest(chunk);
            reportWritten(chunk, -1);
            writeNext();
        }
    }

    /** Drops the queued pieces of the frame a failed piece belongs to. */
    private void dropRest(Chunk failed) {
        while (!failed.last && !pending.isEmpty() && pending.peek().payload == failed.payload) {
            failed = pending.poll();
        }
    }

    private void onWritten(int status) {
        Chunk done;
        synchronized (this) {
            done = current;
            current = null;
            if (done == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                dropRest(done);
            }
        }
        if (status != BluetoothGatt.GATT_SUCCESS || done.last) {
            reportWritten(done, status);
        }
        writeNext();
    }

    /** Reports the end of a request's write: always for configure and custom data, failures for the rest. */
    private void reportWritten(Chunk chunk, int status) {
        BlufiCallback cb = callback;
        if (cb == null) {
            return;
        }
        switch (chunk.type) {
            case TYPE_CONFIGURE:
                cb.onPostConfigureParams(this, status);
                break;
            case TYPE_CUSTOM_DATA:
                cb.onPostCustomDataResult(this, status, chunk.payload);
                break;
            case TYPE_WIFI_SCAN:
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    cb.onDeviceScanResult(this, status, new ArrayList<ScanResult>());
                }
                break;
            case TYPE_STATUS:
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    cb.onDeviceStatusResponse(this, status, new DeviceStatus());
                }
                break;
            default:
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    cb.onDeviceVersionResponse(this, status, new VersionResponse());
                }
                break;
        }
    }

    /** Joins notified bytes and hands each complete frame on. */
    private void onNotified(byte[] value) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (received) {
            received.write(value, 0, value.length);
            byte[] all = received.toByteArray();
            int off = 0;
            while (all.length - off >= 3) {
                int length = (all[off + 1] & 0xFF) | ((all[off + 2] & 0xFF) << 8);
                if (all.length - off - 3 < length) {
                    break;
                }
                frames.add(Arrays.copyOfRange(all, off, off + 3 + length));
                off += 3 + length;
            }
            received.reset();
            received.write(all, off, all.length - off);
        }
        for (byte[] frame : frames) {
            parseFrame(frame[0] & 0xFF, Arrays.copyOfRange(frame, 3, frame.length));
        }
    }

    private void parseFrame(int type, byte[] payload) {
        BlufiCallback cb = callback;
        if (cb == null) {
            return;
        }
        int status = payload.length > 0 ? payload[0] & 0xFF : -1;
        switch (type) {
            case TYPE_ANSWER | TYPE_WIFI_SCAN: {
                List<ScanResult> results = new ArrayList<>();
                int off = 1;
                while (status == 0 && off + 2 <= payload.length) {
                    int length = payload[off + 1] & 0xFF;
                    int end = Math.min(payload.length, off + 2 + length);
                    ScanResult result = new ScanResult();
                    result.rssi = payload[off];
                    result.ssid = new String(payload, off + 2, end - off - 2, StandardCharsets.UTF_8);
                    results.add(result);
                    off = end;
                }
                cb.onDeviceScanResult(this, status, results);
                break;
            }
            case TYPE_ANSWER | TYPE_STATUS: {
                DeviceStatus response = new DeviceStatus();
                int off = 1;
                while (status == 0 && off + 2 <= payload.length) {
                    int id = payload[off] & 0xFF;
                    int length = payload[off + 1] & 0xFF;
                    int end = Math.min(payload.length, off + 2 + length);
                    String text = new String(payload, off + 2, end - off - 2, StandardCharsets.UTF_8);
                    int number = end > off + 2 ? payload[off + 2] & 0xFF : -1;
                    switch (id) {
                        case FIELD_OP_MODE: response.opMode = number; break;
                        case FIELD_STA_SSID: response.staSsid = text; break;
                        case FIELD_STA_PASSWORD: response.staPassword = text; break;
                        case FIELD_SOFTAP_SECURITY: response.softApSecurity = number; break;
                        case FIELD_SOFTAP_SSID: response.softApSsid = text; break;
                        case FIELD_SOFTAP_PASSWORD: response.softApPassword = text; break;
                        case FIELD_SOFTAP_CHANNEL: response.softApChannel = number; break;
                        case FIELD_SOFTAP_MAX_CONNECTION: response.softApMaxConnections = number; break;
                        case FIELD_STA_BSSID: response.staBssid = text; break;
                        case FIELD_STA_CONNECTION: response.staNowConnect = number; break;
                        case FIELD_SOFTAP_CURRENT_CONNECTION: response.softApCurrentConnections = number; break;
                        default: Log.w(TAG, "Unknown status field " + id); break;
                    }
                    off = end;
                }
                cb.onDeviceStatusResponse(this, status, response);
                break;
            }
            case TYPE_ANSWER | TYPE_VERSION: {
                VersionResponse response = new VersionResponse();
                if (payload.length >= 3) {
                    response.versions = new int[]{payload[1] & 0xFF, payload[2] & 0xFF};
                }
                cb.onDeviceVersionResponse(this, status, response);
                break;
            }
            case TYPE_ANSWER | TYPE_CUSTOM_DATA:
                cb.onReceiveCustomData(this, status,
                        payload.length > 0 ? Arrays.copyOfRange(payload, 1, payload.length) : new byte[0]);
                break;
            default:
                Log.w(TAG, "Unknown frame type " + type);
                break;
        }
    }

    /** One piece of a framed request. */
    private static final class Chunk {
        final int type;
        final byte[] payload;
        final byte[] bytes;
        final boolean last;

        Chunk(int type, byte[] payload, byte[] bytes, boolean last) {
            this.type = type;
            this.payload = payload;
            this.bytes = bytes;
            this.last = last;
        }
    }

    private final class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            synchronized (BlufiClient.this) {
                if (g != gatt) {
                    return;
                }
                connected = up;
                if (!up) {
                    pending.clear();
                    current = null;
                    writeCharacteristic = null;
                    gatt = null;
                    g.close();
                }
            }
            if (callback != null) {
                callback.onGattConnectionChange(BlufiClient.this, status, up);
            }
            if (up && !g.requestMtu(MTU)) {
                g.discoverServices();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || notify == null) {
                if (callback != null) {
                    callback.onGattPrepared(BlufiClient.this, false);
                }
                return;
            }
            synchronized (BlufiClient.this) {
                writeCharacteristic = write;
            }
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CONFIG_DESCRIPTOR_UUID);
            if (descriptor == null) {
                if (callback != null) {
                    callback.onGattPrepared(BlufiClient.this, true);
                }
            } else if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CONFIG_DESCRIPTOR_UUID.equals(descriptor.getUuid()) && callback != null) {
                callback.onGattPrepared(BlufiClient.this, status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE_UUID.equals(characteristic.getUuid())) {
                onWritten(status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                onNotified(value);
            }
        }

        /** Before API 33 the value comes in the characteristic. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                onNotified(characteristic.getValue());
            }
        }
    }
}
