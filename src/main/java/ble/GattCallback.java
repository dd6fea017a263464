/*
 * Runs the GATT side of a Ble4Manager link on the manager's own fields (bluetoothGatt,
 * writeCharacteristic, connecting, retryCount), holding the manager as a lock while the connection
 * and discovery handlers change them. Each handler first compares its gatt with
 * manager.bluetoothGatt, so events from a replaced client change nothing. A failure while
 * connecting goes to manager.fail. A drop after the link is up clears the references, closes the
 * client and reports the status. The notify-descriptor write and the read are chained, because a
 * GATT client runs one operation at a time.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.bluetooth.BluetoothConnectionManager;
import app.util.AbstractHelper;

import com.pelterio.tool.printer.R;

import java.util.UUID;

/**
 * GATT events of the manager's client. After the connect it discovers the services; the link is
 * up once the write characteristic is found, then notifications are switched on and the read
 * characteristic is read. A disconnect closes the client.
 */
public final class GattCallback extends BluetoothGattCallback {
    // Client Characteristic Configuration descriptor, which switches notifications on.
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The manager whose fields these callbacks read and write; it is also the lock taken by the
     * connection and discovery handlers.
     */
    public final Ble4Manager manager;

    public GattCallback(Ble4Manager manager) {
        this.manager = manager;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Ble4Manager manager = this.manager;
        // BluetoothGattCallback methods run on a binder thread, so the lock keeps the identity
        // check and the field updates below together as one step.
        synchronized (manager) {
            // Events of a client that was replaced or closed are ignored.
            if (gatt != manager.bluetoothGatt) {
                return;
            }
            Log.d("BLEManager", "onConnectionStateChange status=" + status + " newState=" + newState);
            // Only a clean connect starts discovery. A false return means discovery could not be
            // started, and it is reported like a missing service.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功，发现服务
                if (!gatt.discoverServices()) {
                    manager.fail(manager.context.getString(R.string.bt_service_missing));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // While the first connect is still pending, the GATT status goes into the failure
                // text and none of the clean-up below runs here.
                if (manager.connecting) {
                    manager.fail(manager.context.getString(R.string.bt_connect_failed, "GATT " + status));
                    return;
                }
                // 连接断开
                manager.bluetoothGatt = null;
                manager.writeCharacteristic = null;
                gatt.close();
                BluetoothConnectionManager.getInstance().connected = false;
                // The raw status is passed on, so an ordinary disconnect with GATT_SUCCESS reports
                // 0.
                manager.callback.sendStatusCode(status);
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Ble4Manager manager = this.manager;
        synchronized (manager) {
            // A discovery result that arrives after the connecting phase has ended is ignored.
            if (gatt != manager.bluetoothGatt || !manager.connecting) {
                return;
            }
            // A failed discovery and a missing service both leave writeCharacteristic null, so all
            // three cases share the single failure path below.
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(manager.serviceUuid) : null;
            BluetoothGattCharacteristic writeCharacteristic = service == null ? null : service.getCharacteristic(manager.writeUuid);
            if (writeCharacteristic == null) {
                manager.fail(manager.context.getString(R.string.bt_service_missing));
                return;
            }
            // 连接成功
            manager.timeoutHandler.removeCallbacks(manager.timeoutRunnable);
            manager.writeCharacteristic = writeCharacteristic;
            // With connecting false, a later drop is handled in onConnectionStateChange as a
            // disconnect, not as a connect failure. A later reconnect starts its retries from
            // zero.
            manager.connecting = false;
            manager.retryCount = 0;
            BluetoothConnectionManager.getInstance().connected = true;
            // 打开通知，完成后读取
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(manager.notifyUuid);
            BluetoothGattDescriptor descriptor = notifyCharacteristic == null ? null : notifyCharacteristic.getDescriptor(CCCD_UUID);
            // Notifications need both the local setCharacteristicNotification and a write of
            // ENABLE_NOTIFICATION_VALUE to the descriptor on the device. Without the notify
            // characteristic or its descriptor, the read goes out at once instead.
            if (descriptor != null && gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                readCharacteristic(gatt);
            }
            // Runs after the fields above are set and while the lock is still held.
            manager.callback.notifyStatusChanged();
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // GATT operations run one at a time, so the read waits for the notify switch.
        if (gatt == manager.bluetoothGatt) {
            // The descriptor write status is not checked, so the read goes out whether or not
            // notifications were switched on.
            readCharacteristic(gatt);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Read values and notifications are only logged as hex; nothing is stored.
        Log.d("BLEManager", "读取 " + characteristic.getUuid() + ": " + AbstractHelper.toHexString(characteristic.getValue()));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d("BLEManager", "通知 " + characteristic.getUuid() + ": " + AbstractHelper.toHexString(characteristic.getValue()));
    }

    /**
     * Reads the read characteristic, when the printer has it.
     */
    public final void readCharacteristic(BluetoothGatt gatt) {
        // Uses readServiceUuid, which may name another service than serviceUuid. Without that
        // service or characteristic, no read is sent and no error is raised.
        BluetoothGattService service = gatt.getService(manager.readServiceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(manager.readUuid);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }
}
