/*
 * Passes each device from an LE scan to whatever listener the manager holds at that moment. The
 * signal strength and scan record are dropped.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import scan.ScanListener;

/**
 * LE scan callbacks of the manager; mode 0 hands each device found to the manager's scanCallback.
 */
public final class BleCallback implements BluetoothAdapter.LeScanCallback {
    public final int mode;
    public final Ble4Manager manager;

    public BleCallback(int mode, Ble4Manager manager) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        switch (mode) {
            case 0: {
                // The field is read again for each result, so a listener set or cleared mid-scan
                // takes effect at once; while it is null, results are discarded.
                ScanListener listener = manager.scanCallback;
                if (listener != null) {
                    listener.onDeviceFound(device);
                }
                return;
            }
            default:
                throw new IllegalStateException("BleCallback mode " + mode);
        }
    }
}
