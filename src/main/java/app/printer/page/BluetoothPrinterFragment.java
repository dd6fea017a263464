/*
 * Drives the Bluetooth printer connection screen. onCreateView binds the views and gives each
 * button a PrinterClickListener. The search screen returns through onActivityResult, which closes
 * any existing link and schedules a DeviceConnectRunnable. The outcome comes back through the two
 * PrinterStatusNotifier fields and messageHandler. updateConnectionState switches the views
 * between connected and disconnected and copies the result into the shared DeviceState.DEFAULT.
 * The dialog field is filled when the settings button is pressed, and results that carry its
 * request codes are forwarded to it.
 */
package app.printer.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.bluetooth.BluetoothConnectionManager;
import app.bluetooth.BluetoothIoManager;
import app.bluetooth.ClassicBluetoothComponent;
import app.bluetooth.DeviceInfo;
import printer.ui.callback.GeneralClickListener;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.common.DeviceStatusView;
import events.ActivityTracker;
import com.pelterio.tool.printer.log.CommandLogger;
import app.device.ActiveComponent;
import handler.MessageHandler;
import app.util.AbstractHelper;
import app.util.ActivityResultHandler;
import app.util.ConnStatus;

public class BluetoothPrinterFragment extends BasePrinterFragment
{

    /**
     * Read and changed by PrinterStatusNotifier.sendMessageWithRetry, which allows three automatic
     * classic reconnects and resets the count to 0 in every other case.
     */
    public int retryCount = 0;  // 重连次数计数器
    /**
     * Assigned by PrinterClickListener's default branch (action 4) each time the settings button
     * is pressed. It stays null until then, which is why both result callbacks check it before
     * forwarding.
     */
    public ActivityResultHandler dialog;
    /**
     * statusNotifier becomes the BluetoothIoManager listener for classic connects, while
     * connectCallback is passed to the BLE client's connect. Both post their messages to
     * messageHandler.
     */
    public final PrinterStatusNotifier statusNotifier = new PrinterStatusNotifier(this);
    public final MessageHandler messageHandler = new MessageHandler(this);
    public final PrinterStatusNotifier connectCallback = new PrinterStatusNotifier(this);
    public EditText btNameInput;
    public EditText bleNameInput;
    public View connectedPanel;
    public View connectedFooter;
    public Button disconnectButton;
    public Button settingsButton;
    public Button connectButton;
    public Button nameSettingButton;
    public Button modeSetButton;

    public DeviceStatusView deviceStatus;
    public Spinner modeSpinner;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only codes 100, 101 and 104 belong to the dialog; it may be null if the dialog was never
        // opened.
        if (requestCode == 100 || requestCode == 101 || requestCode == 104) {
            var handler = this.dialog;
            if (handler != null) {
                handler.handlePermissionResult(grantResults, requestCode);
            }
        }
    }

    /**
     * deviceName is used only in the connected branch, so callers passing false may pass null. Any
     * exception, such as from a view field still null before onCreateView has run, is printed and
     * swallowed, which can leave the views partly switched.
     */
    public final void updateConnectionState(boolean connected, String deviceName)
    {
        try {
            String statusText;
            if (connected) {
                // 显示已连接状态的视图
                disconnectButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                connectedPanel.setVisibility(View.VISIBLE);
                connectedFooter.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.INVISIBLE);
                deviceStatus.setConnStatus(ConnStatus.CONN);
                deviceStatus.setDeviceText(deviceName);

                DeviceState.DEFAULT.connStatus = ConnStatus.CONN;
                statusText = deviceName;
            } else {
                // 显示未连接状态的视图
                disconnectButton.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                connectedPanel.setVisibility(View.INVISIBLE);
                connectedFooter.setVisibility(View.INVISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                deviceStatus.setConnStatus(ConnStatus.DISCONN);
                deviceStatus.setDeviceText(R.string.ph3_1);

                // 检查是否需要显示连接状态
                ActiveComponent activeComponent = ActivityTracker.INSTANCE.component;
                // While a component other than the Bluetooth ones (the USB printer is
                // ClassicBluetoothComponent mode 2) is still active, the shared state is left
                // unchanged; only the views are reset.
                if (activeComponent != null
                        && (activeComponent.getClass() != ClassicBluetoothComponent.class
                                || ((ClassicBluetoothComponent) activeComponent).mode == 2)
                        && activeComponent.isConnected()) {
                    return; // 如果条件满足则直接返回
                }

                // Reached only when no other component still reports a connection, so the shared
                // status and name are cleared together.
                DeviceState.DEFAULT.connStatus = ConnStatus.DISCONN;
                statusText = getString(R.string.ph3_1);
            }

            DeviceState.DEFAULT.deviceName = statusText;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 处理蓝牙连接结果
        if (resultCode == 24833) {
            DeviceInfo device = BluetoothConnectionManager.getInstance().connectInfo;
            if (device != null) {
                // 检查是否为传统蓝牙
                boolean isClassicBluetooth = device.isClassic;

                String code = isClassicBluetooth ? "传统蓝牙" : "BLE蓝牙";
                AbstractHelper.showToast(this.getContext(), device.name);
                CommandLogger.INSTANCE.log("蓝牙",
                        "开始连接 " + device.name + " [" + code + "]");
                // 更新连接状态为正在连接
                this.deviceStatus.setConnStatus(ConnStatus.CONNECTING);
                this.deviceStatus.setDeviceText("正在连接...");

                // 关闭之前的连接
                BluetoothConnectionManager.getInstance().disconnect();
                // Both managers are reset before the new attempt. The connect runs 200 ms later,
                // on a Handler bound to this thread's Looper, through DeviceConnectRunnable mode
                // 0, which waits another 200 ms for classic devices.
                BluetoothIoManager.getInstance().startDiscovery(false);
                new Handler()
                        .postDelayed(new DeviceConnectRunnable(this, device, 0), 200L);
            }
        }

        // 处理其他请求码（102, 103）
        if (requestCode == 102 || requestCode == 103) {
            // This check does not depend on the result-code branch above, so one result can pass
            // through both.
            var handler = this.dialog;
            if (handler != null) {
                handler.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fg_conn_bt_printer, container, false);

        this.deviceStatus = (DeviceStatusView) view.findViewById(R.id.v_conn_status);
        this.modeSpinner = (Spinner) view.findViewById(R.id.conn_mode);
        // The spinner choices come from the conn_modes array. PrinterClickListener action 3 only
        // checks whether position 0 is selected.
        var adapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.conn_modes, R.layout.lt_conn_mode_item);
        adapter.setDropDownViewResource(R.layout.lt_conn_mode_dropdown_item);
        this.modeSpinner.setAdapter(adapter);
        this.connectedPanel = view.findViewById(R.id.cardView);
        this.connectedFooter = view.findViewById(R.id.button_panel);
        this.disconnectButton = (Button) view.findViewById(R.id.b_disconn);
        this.settingsButton = (Button) view.findViewById(R.id.b_printing_setting);
        this.connectButton = (Button) view.findViewById(R.id.b_scan_bt);
        this.nameSettingButton = (Button) view.findViewById(R.id.b_name_config);
        this.modeSetButton = (Button) view.findViewById(R.id.b_mode_config);
        this.btNameInput = (EditText) view.findViewById(R.id.et_bt_name);
        this.bleNameInput = (EditText) view.findViewById(R.id.et_ble_name);

        view.setOnClickListener(new GeneralClickListener(2));
        // The second argument picks the PrinterClickListener branch: 0 disconnect, 1 search, 2
        // name setting, 3 mode setting, and 4 (handled by the default branch) the settings dialog.
        this.disconnectButton.setOnClickListener(new PrinterClickListener(this, 0));
        this.connectButton.setOnClickListener(new PrinterClickListener(this, 1));
        this.nameSettingButton.setOnClickListener(new PrinterClickListener(this, 2));
        this.modeSetButton.setOnClickListener(new PrinterClickListener(this, 3));
        this.settingsButton.setOnClickListener(new PrinterClickListener(this, 4));

        // 初始状态为未连接
        this.updateConnectionState(false, null);
        return view;
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // Does what the disconnect button does, minus the view reset, so a link is not left open
        // after the screen goes away.
        BluetoothConnectionManager.getInstance().disconnect();
        BluetoothIoManager.getInstance().startDiscovery(true);
    }

}
