/*
 * Handles the connect and disconnect buttons of UsbSerialFragment, chosen by mode. Mode 1 closes
 * the port and shows the page as disconnected. Mode 0 reads the selected port string. If
 * UsbSerialManager already has permission for it, owner.openPort() does the opening. Otherwise the
 * earlier permission receiver is removed from the activity, the string is resolved to a UsbDevice
 * through parsePortPath and findDevice, and permission is requested with a BluetoothDeviceHolder
 * wrapping the fragment as the callback. Failure paths report onUsbDeviceChanged(null, false) to
 * that callback, except an exception while handling an already granted permission, which is only
 * logged.
 */
package app.printer.page;

import android.hardware.usb.UsbDevice;
import android.view.View;

import com.pelterio.tool.printer.R;

import app.util.AbstractHelper;

import usb.serialprinter.UsbSerialManager;
import usb.serialprinter.UsbPermissionReceiver;
import usbinfo.UsbDeviceInfo;
import androidx.fragment.app.FragmentActivity;
import ui.compat.BluetoothDeviceHolder;

public final class ConnectClickListener implements View.OnClickListener{
    public final UsbSerialFragment owner;
    public final int mode;

    public ConnectClickListener(UsbSerialFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }
    @Override
    public void onClick(View view) { switch (mode){
        case 0:{
            int pos = owner.portSpinner.getSelectedItemPosition();
            // Position 0 is the hint entry that refreshPortList puts first, so only positions from
            // 1 upward hold a port string.
            if (pos <= 0) {
                AbstractHelper.showToast(owner.getActivity(), owner.getString(R.string.no_port_selected_keyword));
            } else {
                String portInfo = (String) owner.portAdapter.getItem(pos);
                UsbSerialManager manager = UsbSerialManager.instance;
                if (manager.checkPermission(portInfo)) {
                    owner.openPort();
                } else {
                    FragmentActivity activity = owner.getActivity();
                    BluetoothDeviceHolder callback = new BluetoothDeviceHolder(owner);
                    if (manager.usbManager == null) {
                        AbstractHelper.logError("UsbManager未初始化，请先调用init方法");
                    } else {
                        // 注销之前的权限广播接收器
                        UsbPermissionReceiver receiver = manager.permissionReceiver;
                        // The receiver left on the manager by an earlier request is unregistered
                        // and cleared before a new attempt. unregisterReceiver throws when the
                        // receiver is no longer registered, and that exception is ignored.
                        if (receiver != null) {
                            try {
                                activity.unregisterReceiver(receiver);
                            } catch (Exception e) {
                                e.getMessage();
                            }
                            manager.permissionReceiver = null;
                        }
                        // Permission is checked again after the receiver is removed. If it is
                        // granted by now, the callback gets the resolved device with true and no
                        // new request is made.
                        if (manager.checkPermission(portInfo)) {
                            try {
                                UsbDeviceInfo usbInfo = UsbSerialManager.parsePortPath(portInfo);
                                if (usbInfo == null) {
                                    callback.onUsbDeviceChanged(null, false);
                                    return;
                                }
                                UsbDevice device = manager.findDevice(usbInfo);
                                if (device != null) {
                                    callback.onUsbDeviceChanged(device, true);
                                } else {
                                    callback.onUsbDeviceChanged(null, false);
                                }
                                return;
                            } catch (Exception e) {
                                AbstractHelper.logError("处理已有权限时出错: " + e.getMessage());
                                return;
                            }
                        }
                        try {
                            UsbDeviceInfo usbInfo = UsbSerialManager.parsePortPath(portInfo);
                            if (usbInfo != null) {
                                UsbDevice device = manager.findDevice(usbInfo);
                                if (device != null) {
                                    // The outcome is left to requestPermission and its callback
                                    // argument, so this path returns without calling the callback
                                    // itself.
                                    manager.requestPermission(activity, device, callback);
                                    return;
                                }
                                AbstractHelper.logError("未找到匹配的USB设备: VendorId=" + usbInfo.vendorId
                                        + ", ProductId=" + usbInfo.productId);
                            }
                            callback.onUsbDeviceChanged(null, false);
                            return;
                        } catch (Exception e) {
                            AbstractHelper.logError("请求USB设备权限失败: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // Reached when the UsbManager is missing or the request attempt threw; in both
                    // cases the callback is told that no device is available.
                    callback.onUsbDeviceChanged(null, false);
                }
            }
            break;
        }
        case 1:{
            UsbSerialFragment fragment = owner;
            // Disconnect only closes the shared port and updates the view; the permission receiver
            // is left as it is.
            UsbSerialManager.instance.closePort();
            fragment.showDisconnected();
            break;
        }
    }}
}
