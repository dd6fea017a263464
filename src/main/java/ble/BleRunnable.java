package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.util.Log;

import com.pelterio.tool.printer.R;

/**
 * Timed steps of the manager: 0 stops the scan, 1 connects to the GATT server, 2 ends a connect
 * that timed out, 3 tries the connect again.
 */
public final class BleRunnable implements Runnable {
    public final Ble4Manager manager;
    public final int mode;

    public BleRunnable(Ble4Manager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Ble4Manager manager = this.manager;
        switch (mode) {
            // Mode 0 requires scanCallback to be a BluetoothScanCallback; any other ScanListener
            // makes the cast below throw.
            case 0:
                // 扫描时间到，停止扫描
                manager.stopDiscovery();
                // The search screen's spinner goes off, so a pull can start the next scan.
                ((printer.ui.callback.BluetoothScanCallback) manager.scanCallback).activity.stopScan();
                return;
            case 1: {
                // Locked like the GATT callbacks, so they never see the old client closed but the
                // new one not yet stored.
                synchronized (manager) {
                    // An earlier client is closed, so no two stay registered.
                    BluetoothGatt old = manager.bluetoothGatt;
                    manager.bluetoothGatt = null;
                    if (old != null) {
                        old.close();
                    }
                    Log.d("BLEManager", "连接设备 " + manager.device.getAddress());
                    manager.connecting = true;
                    manager.writeCharacteristic = null;
                    // LE transport, so a dual-mode printer is not reached over classic Bluetooth.
                    manager.bluetoothGatt = Build.VERSION.SDK_INT >= 23
                            ? manager.device.connectGatt(manager.context, false, manager.gattCallback, BluetoothDevice.TRANSPORT_LE)
                            : manager.device.connectGatt(manager.context, false, manager.gattCallback);
                    // The timeout starts with each attempt and is removed only by a found write
                    // characteristic or by fail().
                    manager.timeoutHandler.postDelayed(manager.timeoutRunnable, manager.timeout);
                }
                return;
            }
            case 2:
                // 连接超时
                if (manager.connecting) {
                    // Only an attempt still connecting fails; after success or an earlier fail
                    // this step does nothing.
                    manager.fail(manager.context.getString(R.string.bt_connect_timeout));
                }
                return;
            case 3:
                // 重试连接
                manager.connectRunnable.run();
                return;
            default:
                // Only modes 0 to 3 exist.
                throw new IllegalStateException("BleRunnable mode " + mode);
        }
    }
}
