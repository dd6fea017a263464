package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.printer.page.PrinterStatusNotifier;

import java.util.UUID;

import scan.ScanListener;

/**
 * 蓝牙4.0（BLE）管理：扫描与GATT连接
 * The LE scan (stopped by scanStopRunnable after 15 s) and the GATT link to the printer: service
 * serviceUuid, writes to writeUuid, notifications from notifyUuid, reads from readUuid. Results
 * go to the page through the PrinterStatusNotifier given to connect.
 */
public final class Ble4Manager {
    public boolean scanning;
    public Handler handler;
    public Handler timeoutHandler;
    public GattCallback gattCallback;
    public BleRunnable scanStopRunnable;
    public BleRunnable connectRunnable;
    public BleRunnable timeoutRunnable;
    public BleRunnable retryRunnable;
    public UUID serviceUuid;
    public UUID writeUuid;
    public UUID notifyUuid;
    public UUID readServiceUuid;
    public UUID readUuid;
    public BleCallback bleCallback;
    public BluetoothGatt bluetoothGatt;
    public BluetoothAdapter adapter;
    // 扫描结果回调
    public ScanListener scanCallback;

    // The connect in progress or done: what connectRunnable and retryRunnable connect to.
    public Context context;
    public BluetoothDevice device;
    public int timeout;
    public PrinterStatusNotifier callback;
    // True from connectGatt until the write characteristic is found or the attempt fails.
    public boolean connecting;
    // Retries of the current connect, at most three, each one second after a failure.
    public int retryCount;
    public BluetoothGattCharacteristic writeCharacteristic;

    /**
     * 停止扫描
     */
    public final void stopDiscovery() {
        // The pending 15 s stop is removed, so an early stop doesn't leave it to fire during a
        // later scan.
        handler.removeCallbacks(scanStopRunnable);
        scanning = false;
        // Without an adapter only the flag and the pending stop are cleared.
        if (adapter != null) {
            Log.d("BLEManager", "停止扫描设备");
            adapter.stopLeScan(bleCallback);
        }
    }

    /**
     * Connects to the device's GATT server; the attempt fails after timeout ms.
     */
    public final void connect(Context context, BluetoothDevice device, int timeout, PrinterStatusNotifier callback) {
        this.context = context;
        this.device = device;
        this.timeout = timeout;
        this.callback = callback;
        // Each new connect gets its own three retries.
        retryCount = 0;
        // A retry still pending from the previous connect is cancelled, so it can't start a second
        // attempt.
        handler.removeCallbacks(retryRunnable);
        // Runs at once on the caller's thread, not posted.
        connectRunnable.run();
    }

    /**
     * Writes one chunk to the write characteristic; false when there is no link or the write is
     * refused (for example while an earlier GATT operation is still running).
     */
    public final boolean write(byte[] data) {
        // Both fields are read once into locals, so a fail() on another thread can't null them
        // between the check and the write.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Ends a failed connect: closes the client, tells the page why, and tries again one second
     * later, up to three times.
     */
    public final synchronized void fail(String reason) {
        Log.e("BLEManager", "连接失败: " + reason);
        // Cleared before the timeout is removed, so a timeout step already running finds
        // connecting false and does nothing.
        connecting = false;
        writeCharacteristic = null;
        timeoutHandler.removeCallbacks(timeoutRunnable);
        BluetoothGatt gatt = bluetoothGatt;
        // Cleared first, so the callbacks of the closed client are ignored.
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // The page hears every failure, including those followed by a retry.
        callback.sendMessageWithRetry(reason);
        // retryCount counts 1, 2, 3; the fourth failure in a row posts no retry. connect() and a
        // found write characteristic reset it to 0.
        if (retryCount < 3) {
            retryCount++;
            handler.postDelayed(retryRunnable, 1000L);
        }
    }
}
