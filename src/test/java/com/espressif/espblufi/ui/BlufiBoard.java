/*
 * Plays the board side of a Bluetooth LE link on Robolectric's GATT shadow. The constructor grants
 * the Bluetooth and location permissions and names a remote device. accept answers the app's
 * latest connect with a GATT service, written reads back what the app sent last, and answer or
 * notifyBytes push notifications into the app's GATT callback. frame builds packets in the type,
 * length and payload layout, so a test can both check the app's requests and build replies.
 */
package com.espressif.espblufi.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/** The ESP32 board of the BluFi tests on Robolectric's GATT shadow: BluFi service 0xFFFF, write 0xFF01, notify 0xFF02. */
final class BlufiBoard {

    final BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;

    BlufiBoard(String address, String name) {
        // Granted on the application, so the screens' scan and connect permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    static UUID uuid(int id) {
        // Puts the 16-bit id into the Bluetooth base UUID; 0xFF01 becomes
        // 0000ff01-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** Takes the link the phone opened last, offers the BluFi service (else only a battery service) and comes up. */
    void accept(boolean blufi) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect from the app adds a BluetoothGatt to the device shadow, so the last one is
        // the link just opened, and every reconnect needs its own accept.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(uuid(blufi ? 0xFFFF : 0x180F), 0);
        if (blufi) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0xFF01),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(uuid(0xFF02), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // 0x2902 is the client characteristic configuration descriptor that a client writes to
            // turn notifications on.
            notify.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
        }
        shadow().addDiscoverableService(service);
        // The service is registered before the connection is reported, so the discovery the app
        // starts on connecting finds it; idling runs those callbacks.
        shadow().notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
    }

    ShadowBluetoothGatt shadow() {
        return shadowOf(gatt);
    }

    byte[] written() {
        // Only the latest write is kept, so tests read it right after each request.
        return shadow().getLatestWrittenBytes();
    }

    /** {@code type | length (2, LE) | payload}, the payload's numbers one byte each, texts as their bytes. */
    static byte[] frame(int type, Object... parts) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                payload.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            } else {
                // ByteArrayOutputStream.write keeps the low eight bits, so -50 is stored as 0xCE.
                payload.write((Integer) part);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type);
        // The length is little-endian, low byte first. frame(0x05, "ping") is 05 04 00 followed by
        // the four text bytes, and frame(0x03) is 03 00 00.
        out.write(payload.size());
        out.write(payload.size() >> 8);
        out.writeBytes(payload.toByteArray());
        return out.toByteArray();
    }

    /** Notifies the bytes as one notification and lets the screen show the answer. */
    void notifyBytes(byte[] bytes) {
        // Calls the app's callback directly, as a notification on 0xFF02, so notify must have been
        // set by accept(true). One call may carry part of a frame or several frames.
        shadow().getGattCallback().onCharacteristicChanged(gatt, notify, bytes);
        ShadowLooper.idleMainLooper();
    }

    void answer(int type, Object... parts) {
        notifyBytes(frame(type, parts));
    }

    /** The device screen's messages, one a line. */
    static String messages(BlufiActivity activity) {
        StringBuilder sb = new StringBuilder();
        LinearLayout list = activity.binding.messageList;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child is taken to be a TextView.
            sb.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return sb.toString();
    }
}
