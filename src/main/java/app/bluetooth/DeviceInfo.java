package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import ui.compat.BluetoothDeviceHolder;

/**
 * 蓝牙设备信息：名称、地址、设备及状态
 */
public final class DeviceInfo {
    public BluetoothDevice device;
    public String name;
    public String address;
    /**
     * When true, mode 0 isConnected reports false even if the BLE link is up.
     */
    public boolean busy = false;
    public BluetoothDeviceHolder profile;
    /**
     * Found by classic discovery (connected over SPP through device) rather than by the BLE scan
     * (connected over GATT through profile).
     */
    public boolean isClassic;
}
