/*
 * Waits for the result of one USB permission request made by UsbSerialManager.requestPermission
 * and matches the returned device to the requested one. On a match it unregisters the manager's
 * stored permission receiver, clears that field and forwards the device and the grant flag to the
 * callback.
 */
package usb.serialprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import ui.compat.BluetoothDeviceHolder;

/**
 * USB权限广播接收器，用于接收USB权限授予结果
 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final String action;           // USB权限广播Action
    public final UsbDevice device;        // 目标USB设备
    public final UsbSerialManager manager;// USB串口管理器实例引用
    public final BluetoothDeviceHolder callback;      // 权限请求结果回调接口

    /**
     * 构造函数，初始化USB权限接收器
     *
     * @param usbManager USB串口管理器实例
     * @param device USB设备
     * @param callback 权限请求结果回调接口
     */
    public UsbPermissionReceiver(UsbSerialManager usbManager, UsbDevice device, BluetoothDeviceHolder callback) {
        this.action = "com.example.tool.printer.USB_PERMISSION";
        this.manager = usbManager;
        this.device = device;
        this.callback = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts with any other action are ignored.
        if (this.action.equals(action)) {
            UsbSerialManager manager = this.manager;
            // API 33 and later read the device extra with the typed getParcelableExtra; older versions
            // use the untyped one.
            UsbDevice usbDevice = (UsbDevice) (Build.VERSION.SDK_INT >= 33 ? intent.getParcelableExtra("device", UsbDevice.class)
                    : intent.getParcelableExtra("device"));
            // A missing grant extra counts as refused.
            boolean granted = intent.getBooleanExtra("permission", false);

            // Matching is by vendor and product id only, so another unit with the same ids also
            // matches; a broadcast for a different device leaves the receiver registered.
            if (usbDevice != null &&
                    usbDevice.getVendorId() == this.device.getVendorId() &&
                    usbDevice.getProductId() == this.device.getProductId()) {

                // Unregisters whichever receiver the manager currently holds, normally this one;
                // an unregister failure is swallowed so the callback still runs.
                if (manager.permissionReceiver != null) {
                    try {
                        context.unregisterReceiver(manager.permissionReceiver);
                    } catch (Exception e) {
                        e.getMessage();
                    }

                    manager.permissionReceiver = null;
                }

                // 回调权限结果
                if (this.callback != null) {
                    this.callback.onUsbDeviceChanged(usbDevice, granted);
                }
            }
        }
    }
}
