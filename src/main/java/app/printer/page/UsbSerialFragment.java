/*
 * USB-serial printer page: lists serial ports from UsbSerialManager in a spinner, restores the
 * saved baud choice, and opens, closes and shows the state of the shared port. onCreateView wires
 * the spinners to BaudRateListener and the buttons to ConnectClickListener, gives the manager a
 * UsbManager, posts a DelayedTask after 300 ms and registers a UsbPermissionHolder for attach and
 * detach broadcasts. onDestroy unregisters that receiver and closes the port. openPort resolves
 * the selected entry to a driver port and opens it at the chosen baud, and showConnected and
 * showDisconnected keep the status view, the buttons and DeviceState.DEFAULT in step.
 */
package app.printer.page;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.common.DeviceStatusView;

import permission.UsbPermissionHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.AbstractHelper;
import app.util.ConnStatus;

import events.ActivityTracker;
import com.pelterio.tool.printer.log.CommandLogger;
import app.net.StatusEvent;
import usb.serialprinter.UsbSerialManager;
import usbinfo.UsbDeviceInfo;
import task.DelayedTask;

import printer.ui.callback.GeneralClickListener;
import printer.ui.callback.SettingsClickListener;

/**
 * 功能模块Fragment - USB-Serial功能
 */
public class UsbSerialFragment extends BasePrinterFragment {

    public Spinner portSpinner; // 串口选择
    public Spinner baudSpinner; // 波特率选择
    public Button connectBtn; // 连接按钮
    public Button disconnectBtn; // 断开按钮
    public ArrayAdapter<String> portAdapter; // 串口列表适配器
    public DeviceStatusView statusView;
    /**
     * Receives attach and detach broadcasts. It is registered on the activity in onCreateView and
     * unregistered in onDestroy.
     */
    public UsbPermissionHolder usbReceiver;

    /**
     * Rebuilds the adapter as the hint entry followed by the listPorts() results, so the k-th port
     * (from 0) sits at position k+1. When at least one port exists, the first port is selected;
     * otherwise the hint stays selected. An exception is logged to CommandLogger under "COM" and
     * leaves the adapter in whatever state it had reached.
     */
    public static void refreshPortList(UsbSerialFragment fragment) {
        try {
            ArrayList<String> ports = UsbSerialManager.instance.listPorts();
            fragment.portAdapter.clear();
            fragment.portAdapter.add(fragment.getString(R.string.hint_no_port_selected));
            fragment.portAdapter.addAll(ports);
            fragment.portAdapter.notifyDataSetChanged();
            if (!ports.isEmpty()) {
                // Selecting can notify the port spinner's BaudRateListener in mode 0, which closes
                // a port that is open.
                fragment.portSpinner.setSelection(1);
            }
        } catch (Exception e) {
            CommandLogger.INSTANCE.log("COM", e.getMessage() + ", " + e.getCause() + ", " + e);
            e.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        UsbSerialManager manager = UsbSerialManager.instance;
        if (manager.isOpen()) {
            this.showConnected();
        } else {
            this.showDisconnected();
        }
    }

    /**
     * Closes any current port, parses the selected entry into vendor id, product id and port
     * index, and scans the drivers for a matching vendor and product. A match with an in-range
     * index, permission and an openable connection has its port opened at the chosen baud with 8
     * data bits, 1 stop bit and no parity, and portPath set. The view afterwards follows
     * manager.isOpen(), not the flags used here.
     */
    public final void openPort() {
        int pos = this.portSpinner.getSelectedItemPosition();
        if (pos <= 0) {
            AbstractHelper.showToast(this.getContext(), getString(R.string.no_port_selected_keyword));
        } else {
            String portInfo = (String) this.portAdapter.getItem(pos);
            // The spinner text is the rate itself. Integer.parseInt below turns it into a number,
            // and text that is not a number throws into the outer catch.
            String baudRate = this.baudSpinner.getSelectedItem().toString();
            UsbSerialManager manager = UsbSerialManager.instance;
            if (manager.usbManager == null) {
                AbstractHelper.logError("UsbManager未初始化，请先调用init方法");
            } else {
                manager.closePort();
                // 已连接或已报告错误时不清除串口记录
                boolean handled = false;
                try {
                    UsbDeviceInfo usbInfo = UsbSerialManager.parsePortPath(portInfo);
                    if (usbInfo == null) {
                        handled = true;
                    } else {
                        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
                        List<UsbSerialDriver> drivers = prober.findAllDrivers(manager.usbManager);

                        for (UsbSerialDriver driver : drivers) {
                            UsbDevice device = driver.getDevice();
                            if (device.getVendorId() == usbInfo.vendorId && device.getProductId() == usbInfo.productId) {
                                String errorMsg = null;
                                // portIndex starts at 0 and the message shows it plus one. For
                                // example, index 2 on a driver with 2 ports fails and reports port
                                // 3.
                                if (usbInfo.portIndex >= driver.getPorts().size()) {
                                    errorMsg = "端口号超出范围: " + (usbInfo.portIndex + 1) + " (内部索引: " + usbInfo.portIndex + ")";
                                } else if (!manager.usbManager.hasPermission(device)) {
                                    errorMsg = "没有USB设备访问权限，请先获取权限";
                                } else {
                                    UsbDeviceConnection connection = manager.usbManager.openDevice(device);
                                    if (connection == null) {
                                        errorMsg = "无法打开USB设备连接";
                                    } else {
                                        manager.port = driver.getPorts().get(usbInfo.portIndex);
                                        try {
                                            manager.port.open(connection);
                                            manager.port.setParameters(Integer.parseInt(baudRate), 8, 1, 0);
                                            manager.portPath = portInfo;
                                            handled = true;
                                            break;
                                        } catch (IOException e) {
                                            AbstractHelper.logError("USB串口打开失败: " + e.getMessage());
                                            try {
                                                manager.port.close();
                                            } catch (IOException ex) {
                                            }
                                            manager.port = null;
                                            // After an IOException the port is closed and reset,
                                            // and the scan moves on to any later driver with the
                                            // same vendor and product ids.
                                            continue;
                                        }
                                    }
                                }
                                // An error for a matching device is logged and stops the scan,
                                // even if a later driver would also match.
                                AbstractHelper.logError(errorMsg);
                                handled = true;
                                break;
                            }
                        }
                        if (!handled) {
                            AbstractHelper.logError("未找到匹配的USB设备: VendorId=" + usbInfo.vendorId + ", ProductId=" + usbInfo.productId);
                        }
                    }
                } catch (Exception e) {
                    String errorMsg = "连接USB串口失败: " + e.getMessage();
                    AbstractHelper.logError(errorMsg);
                    e.printStackTrace();
                }
                // When nothing matched or an exception was thrown, the recorded port path is
                // cleared.
                if (!handled) {
                    manager.portPath = null;
                }
            }

            // The outcome comes from the port state, so every failure above, logged or not, ends
            // in the disconnected view and a failure toast.
            UsbSerialManager manager2 = UsbSerialManager.instance;
            if (manager2.isOpen()) {
                // 广播连接成功事件
                this.showConnected();
            } else {
                showDisconnected();
                AbstractHelper.showToast(getContext(), getString(R.string.connect_failure));
            }
        }
    }

    public final void showConnected() {
        // Posts StatusEvent(1) through ActivityTracker before updating the view and the shared
        // DeviceState. showDisconnected posts no event.
        ActivityTracker.INSTANCE.post(new StatusEvent(1));
        statusView.setConnStatus(ConnStatus.CONN);
        statusView.setDeviceText(R.string.connect_success);
        DeviceState.DEFAULT.connStatus = ConnStatus.CONN;
        DeviceState.DEFAULT.deviceName = getString(R.string.connect_success);
        // GONE rather than INVISIBLE, so only one of the two buttons takes up space.
        connectBtn.setVisibility(View.GONE);
        disconnectBtn.setVisibility(View.VISIBLE);
    }

    public final void showDisconnected() {
        statusView.setConnStatus(ConnStatus.DISCONN);
        DeviceState.DEFAULT.connStatus = ConnStatus.DISCONN;
        DeviceState.DEFAULT.deviceName = getString(R.string.disconnect);
        disconnectBtn.setVisibility(View.GONE);
        connectBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usb_serial, container, false);

        statusView = (DeviceStatusView) view.findViewById(R.id.device_status);

        connectBtn = (Button) view.findViewById(R.id.btn_conn);
        disconnectBtn = (Button) view.findViewById(R.id.btn_disconn);
        connectBtn.setVisibility(View.VISIBLE);
        disconnectBtn.setVisibility(View.GONE);

        portSpinner = (Spinner) view.findViewById(R.id.port_spinner);
        List<String> portList = new ArrayList<String>();
        portAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.spinner_item, portList);
        portAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        portSpinner.setAdapter(portAdapter);

        // Mode 0 on the port spinner: choosing another port drops an open connection.
        portSpinner.setOnItemSelectedListener(new BaudRateListener(UsbSerialFragment.this, 0));

        baudSpinner = (Spinner) view.findViewById(R.id.baud_spinner);
        ArrayAdapter<CharSequence> baudAdapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.baud_rate_array, R.layout.spinner_item);
        baudAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        baudSpinner.setAdapter(baudAdapter);

        // 从SharedPreferences恢复串口波特率选择
        int savePosition = 3;
        if (getContext() != null) {
            SharedPreferences prefs = getContext().getSharedPreferences("PrinterToolPrefs",
                    Context.MODE_PRIVATE);
            // Index 3 is the default when there is no context or no stored value. The stored value
            // is a position in R.array.baud_rate_array, written by BaudRateListener in mode 1.
            savePosition = prefs.getInt("selected_baud_rate", 3);
        }

        baudSpinner.setSelection(savePosition);
        // 设置波特率监听器
        baudSpinner.setOnItemSelectedListener(new BaudRateListener(UsbSerialFragment.this, 1));

        connectBtn.setOnClickListener(new ConnectClickListener(UsbSerialFragment.this, 0));
        // 设置断开按钮事件
        disconnectBtn.setOnClickListener(new ConnectClickListener(UsbSerialFragment.this, 1));

        view.setOnClickListener(new GeneralClickListener(4));

        view.findViewById(R.id.btn_test).setOnClickListener(new SettingsClickListener(20));

        // 初始化UsbSerialManager
        UsbSerialManager.instance.usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);


        // 延迟300ms执行
        view.postDelayed(new DelayedTask(21, this), 300);

        // 初始化USB设备广播接收器
        usbReceiver = new UsbPermissionHolder(2, this);
        
        // 注册USB设备广播监听
        IntentFilter filter = new IntentFilter();
        // Only attach and detach actions are delivered to usbReceiver.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered on the host activity. onDestroy() unregisters it there, and any failure
        // during that is only logged.
        getActivity().registerReceiver(usbReceiver, filter);

        return view;
    }

    @Override
    public final void onDestroy() {
        // An exception from unregistering, including one caused by a missing activity, is only
        // logged, and the port is still closed afterwards.
        super.onDestroy();

        if (usbReceiver != null) {
            try {
                getActivity().unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                AbstractHelper.logError("注销USB广播接收器失败" + e.getMessage());
            }
        }

        // Closing the singleton's port here means that destroying this page ends the serial
        // connection.
        UsbSerialManager.instance.closePort();
    }


}
