/*
 * Network printer page: it shows connection state and controls, and keeps a chosen NetDevice in
 * step with address settings edited elsewhere. onCreateView wires the buttons, shows the
 * disconnected layout and makes a BluetoothDeviceHolder for this page the NetDeviceManager
 * callback target. A result for request 33121 parses the returned bytes into a NetDevice, closes
 * any current connection and posts a DelayedTask carrying that device after 500 ms. A result for
 * request 32769 rewrites the stored device's fields and raw bytes. onDestroy stops the session,
 * closes the connection, releases the callback target if it is still this page's and drops the
 * device.
 */
package app.printer.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.common.DeviceStatusView;
import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;

import app.util.AbstractHelper;

import printer.ui.callback.SettingsClickListener;
import printer.ui.callback.GeneralClickListener;

import ui.compat.BluetoothDeviceHolder;
import app.net.DeviceSession;
import app.net.NetDevice;
import app.net.NetDeviceManager;

import task.DelayedTask;

public class NetPrinterFragment extends BasePrinterFragment {
    public DeviceStatusView statusView;
    public Button btnSetIp, btnReboot, btnReset;
    public View controlPanel;
    public Button btnTestPrint, btnFeed, btnCut, btnLed;

    /**
     * Device last taken from a 33121 result. Request 32769 edits it in place and onDestroy clears
     * it. It stays null until a device is chosen, and while it is null, edits from 32769 are
     * ignored.
     */
    public NetDevice device = null;
    /**
     * With true, set-IP is hidden as INVISIBLE, so it keeps its space, and reboot, reset and the
     * control panel are shown. With false, the reverse happens. onCreateView starts with false.
     */
    public final void setButtonsVisible(boolean visible) {
        if (visible) {
            btnSetIp.setVisibility(View.INVISIBLE);
            btnReboot.setVisibility(View.VISIBLE);
            btnReset.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
        } else {
            btnSetIp.setVisibility(View.VISIBLE);
            btnReboot.setVisibility(View.INVISIBLE);
            btnReset.setVisibility(View.INVISIBLE);
            controlPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 33121) {
            int searchCode = SearchNetPrinterActivity.NONE;
            NetDevice netDevice = null;
            if (data != null) {
                byte[] deviceBytes = data.getByteArrayExtra("net_deivce");
                // Arrays of two bytes or fewer are not parsed. A null result leaves the stored
                // device and the current connection untouched.
                if (deviceBytes != null && deviceBytes.length > 2) {
                    netDevice = NetDevice.parse(deviceBytes);
                }
            }
            if (netDevice != null) {
                netDevice.toString();
                NetDevice finalNetDevice = netDevice;
                device = finalNetDevice;
                // Any earlier connection is closed, without a callback, before the delayed action
                // connects to the chosen device.
                NetDeviceManager.getInstance().close(false);
                Handler handler = new Handler();
                // The 500 ms delay places the follow-up after the close above. The task receives
                // the newly chosen device.
                handler.postDelayed(new DelayedTask(17, finalNetDevice), 500);
            }

        } else if (requestCode == 32769 && data != null) {
            String newIp = data.getStringExtra("new_ip");
            String newMask = data.getStringExtra("new_mask");
            String newGate = data.getStringExtra("new_gate");
            String newMac = data.getStringExtra("new_mac");
            // The whole update depends on a new IP longer than 4 characters. When the IP is absent
            // or shorter, mask, gateway and MAC are ignored too, even if they were sent.
            if (newIp != null && newIp.length() > 4) {

                if (device != null) {
                    // 修改设备IP
                    device.ipAddress = newIp;
                    // 同时更新原始数据中的IP部分
                    if (device.rawData != null && device.rawData.length >= 26) {
                        // Because rawData has at least 26 bytes, every write fits. The IPv4 field
                        // is bytes 14–17, the mask 18–21, the gateway 22–25 and the MAC 2–7. Each
                        // string is formatted as hex text and then turned into bytes, and only the
                        // first 4 bytes are copied.
                        byte[] ipBytes = AbstractHelper.hexStringToBytes(AbstractHelper.formatIpv4String(newIp));
                        System.arraycopy(ipBytes, 0, device.rawData, 14, 4);
                    }
                    // 修改掩码
                    if (!AbstractHelper.isBlank(newMask)) {
                        // 修改设备掩码
                        device.subnetMask = newMask;
                        // 同时更新原始数据中的掩码部分
                        if (device.rawData != null && device.rawData.length >= 26) {
                            byte[] ipBytes = AbstractHelper.hexStringToBytes(AbstractHelper.formatIpv4String(newMask));
                            System.arraycopy(ipBytes, 0, device.rawData, 18, 4);
                        }
                    }
                    // 修改网关
                    if (!AbstractHelper.isBlank(newGate)) {
                        // 修改设备网关
                        device.gateway = newGate;
                        // 同时更新原始数据中的网关部分
                        if (device.rawData != null && device.rawData.length >= 26) {
                            byte[] ipBytes = AbstractHelper.hexStringToBytes(AbstractHelper.formatIpv4String(newGate));
                            System.arraycopy(ipBytes, 0, device.rawData, 22, 4);
                        }
                    }
                    // 修改mac
                    if (!AbstractHelper.isBlank(newMac)) {
                        // 修改设备mac
                        device.macAddress = newMac;
                        // 同时更新原始数据中的mac部分
                        if (device.rawData != null && device.rawData.length >= 26) {
                            byte[] ipBytes = AbstractHelper.hexStringToBytes(AbstractHelper.formatMacString(newMac));
                            // Six bytes are copied for the MAC, at offsets 2 to 7, ahead of the
                            // three address fields.
                            System.arraycopy(ipBytes, 0, device.rawData, 2, 6);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.net_printer, container, false);

        statusView = (DeviceStatusView) view.findViewById(R.id.device_status);

        controlPanel = view.findViewById(R.id.control_panel);
        btnSetIp = (Button) view.findViewById(R.id.btn_set_ip);
        // Each NetPrinterClickListener gets this page and a distinct mode, one per button: 0 set
        // IP, 1 reboot, 2 reset, 3 disconnect.
        btnSetIp.setOnClickListener(new NetPrinterClickListener(this, 0));
        btnReboot = (Button) view.findViewById(R.id.btn_reboot);
        btnReboot.setOnClickListener(new NetPrinterClickListener(this, 1));
        btnReset = (Button) view.findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(new NetPrinterClickListener(this, 2));
        // Shown with the control panel while connected: closes the socket, and the page shows
        // disconnected.
        view.findViewById(R.id.btn_disconn).setOnClickListener(new NetPrinterClickListener(this, 3));

        view.setOnClickListener(new GeneralClickListener(3));

        btnTestPrint = (Button) view.findViewById(R.id.btn_test_print);
        btnFeed = (Button) view.findViewById(R.id.btn_feed);
        // The four device-action buttons share SettingsClickListener, with codes 16 to 19 in
        // button order: test print, feed, cut, LED.
        btnTestPrint.setOnClickListener(new SettingsClickListener(16));
        btnFeed.setOnClickListener(new SettingsClickListener(17));

        btnCut = (Button) view.findViewById(R.id.btn_cut);
        btnLed = (Button) view.findViewById(R.id.btn_led);
        btnCut.setOnClickListener(new SettingsClickListener(18));
        btnLed.setOnClickListener(new SettingsClickListener(19));

        setButtonsVisible(false);

        // Replaces whatever callback target the manager had. onDestroy clears it only while it
        // still wraps this fragment, so a target set later by another page is kept.
        NetDeviceManager.getInstance().callbackTarget = new BluetoothDeviceHolder(NetPrinterFragment.this);

        return view;
    }

    /**
     * Tears down: clears the session, closes the connection and drops the chosen device, so a
     * later result starts from a clean state.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // 重置会话状态
        DeviceSession.INSTANCE.stop();
        // 关闭连接
        NetDeviceManager.getInstance().close(false);
        // The manager's callback, set in onCreateView, is dropped while it is still this page's.
        NetDeviceManager manager = NetDeviceManager.getInstance();
        if (manager.callbackTarget != null && ((BluetoothDeviceHolder) manager.callbackTarget).target == this) {
            manager.callbackTarget = null;
        }

        // Without a device, a later 32769 result changes nothing until a new device is chosen.
        device = null;
    }
}
