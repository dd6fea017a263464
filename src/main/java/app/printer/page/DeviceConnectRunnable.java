/*
 * Makes the connect attempt that BluetoothPrinterFragment schedules, with mode choosing the step.
 * Mode 0 connects BLE devices directly through the BLE client of BluetoothConnectionManager. For
 * classic devices, mode 0 reposts itself in mode 1 after 200 ms, and any non-zero mode queues a
 * classic connect on the BluetoothIoManager worker executor. Results come back to the fragment
 * through its two PrinterStatusNotifier fields.
 */
package app.printer.page;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.pelterio.tool.printer.R;

import app.bluetooth.BluetoothConnectionManager;
import app.bluetooth.BluetoothIoManager;
import app.bluetooth.ConnectTask;
import app.bluetooth.DeviceInfo;
import app.bluetooth.DisconnectTask;
import ui.compat.BluetoothDeviceHolder;
import app.util.ConnStatus;

public final class DeviceConnectRunnable implements Runnable
{

    /**
     * 0 is the first step, created by onActivityResult; any other value takes the classic connect
     * path.
     */
    public final int mode;
    public final BluetoothPrinterFragment fragment;
    public final DeviceInfo device;

    public DeviceConnectRunnable(BluetoothPrinterFragment fragment,
                                 DeviceInfo device, int com)
    {
        this.mode = com;
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void run()
    {
        switch (this.mode) {
            case 0:
                // A classic device without a BluetoothDevice, or a BLE device without a profile
                // holder, is dropped silently, and the status view stays on connecting.
                if (this.device.isClassic) {
                    if (this.device.device == null) {
                        return;
                    }
                    new Handler()
                            .postDelayed(new DeviceConnectRunnable(this.fragment, this.device, 1), 200L);
                } else {
                    if (this.device.profile == null) {
                        return;
                    }
                    BluetoothConnectionManager connBluetooth = BluetoothConnectionManager.getInstance();
                    PrinterStatusNotifier callback = this.fragment.connectCallback;
                    BluetoothDeviceHolder holder = this.device.profile;
                    if (holder != null && (BluetoothDevice) holder.target != null
                            && connBluetooth.bleClient != null) {
                        // Any earlier link is closed again just before connecting. The connect is
                        // tried only when the connect-permission check passes, using a timeout
                        // value of 15000, and connectCallback receives the outcome.
                        connBluetooth.disconnect();
                        try {
                            if (BluetoothDeviceHolder.hasBluetoothConnectPermission(connBluetooth.context)) {
                                // Stored before connecting so that PrinterStatusNotifier can later
                                // read the device being tried. Its isClassic flag decides whether
                                // a failure is retried.
                                connBluetooth.connectInfo = this.device;
                                connBluetooth.bleClient.connect(connBluetooth.context,
                                        (BluetoothDevice) this.device.profile.target, 15000, callback);
                            }
                        } catch (Exception e) {
                            // A connect that throws is reported like a failed attempt.
                            callback.sendMessageWithRetry(this.fragment.getString(R.string.bt_connect_failed, e.getMessage()));
                        }
                    }
                }
                return;
            default:
                BluetoothIoManager ioManager =
                        BluetoothIoManager.getInstance();
                // The classic path reports through statusNotifier, so the listener is replaced
                // before the connect is queued.
                ioManager.listener = this.fragment.statusNotifier;
                BluetoothIoManager connManager = BluetoothIoManager.getInstance();
                BluetoothDevice classicDevice = this.device.device;
                // Without an adapter or a device, a DisconnectTask is posted instead, but only if
                // the manager has a listener.
                if (connManager.adapter != null && classicDevice != null) {
                    connManager.stopDiscovery();
                    connManager.startDiscovery(false);
                    ConnectTask task = new ConnectTask(connManager, classicDevice, 0);
                    connManager.workers.execute(task);
                } else if (connManager.listener != null) {
                    connManager.handler.post(new DisconnectTask(connManager, 0));
                }
                // Set in both classic branches, including when a DisconnectTask was posted in
                // place of a connect.
                this.fragment.deviceStatus.setConnStatus(ConnStatus.CONNECTING);
                this.fragment.deviceStatus.setDeviceText("正在连接...");
        }

    }

}
