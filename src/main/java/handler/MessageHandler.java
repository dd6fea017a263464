/*
 * Turns reports of the Bluetooth link into the page's state, log lines and toasts, always on the
 * main thread. Each message reads the manager's connectInfo once for the device name. Both link-up
 * cases go through connected(), which makes a new ClassicBluetoothComponent the current connection
 * in ActivityTracker, so CommandLogger.sendCommand writes to that link. Failures and disconnects
 * only mark the page disconnected.
 */
package handler;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.bluetooth.BluetoothConnectionManager;
import app.bluetooth.ClassicBluetoothComponent;
import app.bluetooth.DeviceInfo;
import app.printer.page.BluetoothPrinterFragment;
import app.util.AbstractHelper;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.log.CommandLogger;

import events.ActivityTracker;

/**
 * 蓝牙页面消息处理（主线程）
 * what 1: classic link up (obj = BluetoothDevice); 2: BLE state changed (obj null) or a failure
 * (obj = the text shown); 3: disconnected; 4: data written (obj = bytes); 5: data not written,
 * there is no stream (obj = bytes).
 */
public final class MessageHandler extends Handler {
    public final BluetoothPrinterFragment fragment;

    public MessageHandler(BluetoothPrinterFragment fragment) {
        // Bound to the main looper, so messages posted from connection threads are handled where
        // the fragment and toasts may be touched.
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message msg) {
        BluetoothPrinterFragment fragment = this.fragment;
        // This is null once the fragment is detached; toasts are then skipped, though the
        // fragment's state is still updated.
        Context context = fragment.getContext();
        DeviceInfo info = BluetoothConnectionManager.getInstance().connectInfo;
        switch (msg.what) {
            case 1: {
                // 经典蓝牙连接成功：成为当前连接
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                // The saved name is shown only when this device is the one connectInfo describes;
                // otherwise the device address stands in.
                String name = info != null && device.equals(info.device) ? info.name : device.getAddress();
                connected(fragment, context, name, new ClassicBluetoothComponent(1));
                return;
            }
            case 2: {
                String text = (String) msg.obj;
                // A null text counts as success only when the manager is connected and info is
                // present. A null text in any other case goes to the failure branch and shows no
                // toast.
                if (text == null && BluetoothConnectionManager.getInstance().connected && info != null) {
                    // BLE连接成功：成为当前连接
                    connected(fragment, context, info.name, new ClassicBluetoothComponent(0));
                    return;
                }
                // 连接失败
                fragment.updateConnectionState(false, null);
                if (text != null && context != null) {
                    AbstractHelper.showToast(context, text);
                }
                return;
            }
            case 3:
                // 连接断开
                CommandLogger.INSTANCE.log("蓝牙", "断开连接 " + msg.obj);
                fragment.updateConnectionState(false, null);
                return;
            case 4:
                CommandLogger.INSTANCE.log("蓝牙", "写入 " + ((byte[]) msg.obj).length + " bytes");
                return;
            // Any what other than 1 to 4 lands here, and its obj must be a byte array.
            default:
                // 未连接，数据未发送
                CommandLogger.INSTANCE.log("蓝牙", "未写入 " + ((byte[]) msg.obj).length + " bytes");
                if (context != null) {
                    AbstractHelper.showToast(context, context.getString(R.string.bt_not_connected));
                }
        }
    }

    /**
     * Shows the link as up with the device name and makes its component the current connection,
     * so sends from the main screen go to it.
     */
    public static void connected(BluetoothPrinterFragment fragment, Context context, String name, ClassicBluetoothComponent component) {
        // Posted before the page shows the link as up, so a command sent from then on already
        // reaches the new component.
        ActivityTracker.INSTANCE.post(component);
        fragment.updateConnectionState(true, name);
        CommandLogger.INSTANCE.log("蓝牙", "已连接 " + name);
        if (context != null) {
            AbstractHelper.showToast(context, context.getString(R.string.bt_connected, name));
        }
    }
}
