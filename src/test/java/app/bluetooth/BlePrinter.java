/*
 * Plays a BLE printer on Robolectric's GATT shadow. Through the connection interceptor, each
 * connect attempt on the device gets a fresh service table and a callback wrapper. The wrapper
 * passes connection and discovery events on to the app's callback but keeps each written chunk
 * itself, and chunkSizes reports those chunks. Tests set withService and acceptWrites before the
 * connect they should affect, then call accept to complete the latest attempt.
 */
package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A BLE printer on Robolectric's GATT shadows: service ff00 with write ff01, notify ff02 and read
 * ff03 (or, without withService, another service only). Keeps every chunk written (the shadow keeps
 * only the latest) and refuses writes once acceptWrites chunks have arrived.
 */
final class BlePrinter {
    static UUID uuid(String id) {
        // Expands a 16-bit id onto the Bluetooth base UUID, so "ff01" gives
        // 0000ff01-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    final BluetoothDevice device;
    final List<byte[]> chunks = new ArrayList<>();
    BluetoothGatt gatt;
    boolean withService = true;
    /**
     * Number of recorded chunks after which later writes fail; with 1, the first chunk is kept and
     * every write after it is refused.
     */
    int acceptWrites = Integer.MAX_VALUE;

    BlePrinter(BluetoothDevice device) {
        this.device = device;
        // attach runs on every GATT connect the app makes to this device, so each retry gets the
        // same services and wrapper.
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // withService is read only here, at connect time, so changing it after the connect has no
        // effect on that attempt.
        BluetoothGattService service = new BluetoothGattService(uuid(withService ? "ff00" : "180a"), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ff01"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("ff02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("ff03"), BluetoothGattCharacteristic.PROPERTY_READ, 0));
        shadow.allowCharacteristicNotification(notify);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        // Replaces the app's callback, so recorded writes never reach the app's
        // onCharacteristicWrite.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Copied so a later change to the characteristic's value cannot alter a stored
                // chunk.
                chunks.add(c.getValue().clone());
                if (chunks.size() >= acceptWrites) {
                    // This affects only later writes: the chunk that reaches the limit has already
                    // been recorded above.
                    shadowOf(g).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
                }
            }
        });
    }

    /** The printer accepts the latest connect: the app discovers its services and is connected. */
    void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each retry adds a GATT, so the last one in the list is the attempt in progress.
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    List<Integer> chunkSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] chunk : chunks) {
            sizes.add(chunk.length);
        }
        return sizes;
    }
}
