/*
 * Lists nearby Bluetooth printers in a pull-to-refresh list, scanning either over BLE or over
 * classic discovery. onCreate builds the list and asks for runtime permissions through
 * requestBlePermissions. initBluetooth then probes the hardware and stores the chosen mode in the
 * shared BluetoothConnectionManager.autoReconnect flag. showBluetoothDialog either goes on to scan
 * or shows an enable-Bluetooth or permission dialog. startScan and stopScan read that flag on
 * every call, so they follow whatever mode initBluetooth last set. Permission and settings results
 * come back through onRequestPermissionsResult and onActivityResult, which run initBluetooth again
 * and restart the scan.
 */
package com.pelterio.tool.printer.ui.page;

import ble.Ble4Manager;

import androidx.core.app.ActivityCompat;

import base.BaseActivity;

import printer.ui.callback.PermissionSettingsListener;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelterio.tool.printer.R;

import permission.UsbPermissionHolder;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.pelterio.tool.printer.log.CommandLogger;

import java.util.ArrayList;
import java.util.Set;

import ui.compat.BluetoothDeviceHolder;

import app.bluetooth.BluetoothStateReceiver;
import app.bluetooth.BluetoothConnectionManager;
import app.bluetooth.BluetoothIoManager;

import app.util.ChoiceAdapter;

import printer.ui.callback.SettingsDialogClickListener;
import printer.ui.callback.SearchPrinterClickListener;
import printer.ui.callback.GattServerStub;
import printer.ui.callback.DialogCancelListener;

public class SearchBlePrinterActivity extends BaseActivity {
    /**
     * Passed as the listener code for the rescan control in onCreate.
     */
    public static final int NONE = 0;

    /**
     * Emptied and reset to no selection by every startScan; showBluetoothDialog creates it if
     * onCreate has not.
     */
    public ChoiceAdapter deviceAdapter;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Holds the BluetoothScanCallback that requestBlePermissions last stored; both result handlers
     * reach this page back through that callback.
     */
    public BluetoothDeviceHolder permissionHelper;
    public TextView titleView;
    /**
     * Set by initBluetooth and copied into autoReconnect at its end. It ends true only when the
     * adapter, the BLE feature, the LE scanner, multiple advertisement and the GATT server probe
     * all pass.
     */
    public boolean bleSupported = false;

    public SearchBlePrinterActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_printer_page);

        titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.page_title_search_ble_printer);
        // 重新扫描按钮 (in search_printer_page the rescan control carries the id back_btn_fl)
        View backView = findViewById(R.id.back_btn_fl);
        backView.setOnClickListener(new SearchPrinterClickListener(this, NONE));

        // 返回按钮 (the back control carries the id set_btn_fl)
        View settingView = findViewById(R.id.set_btn_fl);
        settingView.setOnClickListener(new SearchPrinterClickListener(this, 1));

        // 隐藏BluFi按钮
        View refreshView = findViewById(R.id.refresh_btn_fl);
        // The network search screen's BluFi control is not used on this page. A rescan also comes
        // from pulling the list, through the listener set below.
        refreshView.setVisibility(View.GONE);

        // 初始化列表RecyclerView
        RecyclerView recyclerView = findViewById(R.id.device_list_rcv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable divider = getResources().getDrawable(R.drawable.recycler_view_divider);
        // A missing divider stops onCreate with an exception rather than showing an undecorated
        // list.
        if (divider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        itemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(itemDecoration);
        deviceAdapter = new ChoiceAdapter( this);
        recyclerView.setAdapter(deviceAdapter);

        // 初始化刷新控件
        refreshLayout = findViewById(R.id.refresh_layout);
        // The page starts with no spinner; startScan turns it on and stopScan turns it off.
        refreshLayout.setRefreshing(false);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A pull on the list is handled by a BluetoothScanCallback bound to this activity.
        refreshLayout.setOnRefreshListener(new printer.ui.callback.BluetoothScanCallback(this));

        // 创建权限帮助类
        permissionHelper =  new BluetoothDeviceHolder();
        // 检查并申请蓝牙扫描的权限
        requestBlePermissions();

        // 以下是对蓝牙硬件的支持性检测
        this.initBluetooth();
        // 检测蓝牙状态与权限，必要时显示提示对话框
        showBluetoothDialog();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The scan is stopped before the classic receivers are dropped;
        // unregisterBluetoothReceivers acts only while the shared IO manager still points at this
        // activity.
        stopScan();
        unregisterBluetoothReceivers();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Scanning stops whenever the page leaves the screen.
        stopScan();
    }

    /**
     * 显示蓝牙对话框
     * 逻辑说明：
     * 1. 检查蓝牙是否开启，如果未开启则提示去设置
     * 2. 蓝牙4.0下检查所需权限，权限不全则提示去设置
     */
    public final void showBluetoothDialog(){
        // The adapter is built here only when it is missing and the list view exists, so startScan
        // always has an adapter to clear after this runs on a page with the list.
        if (deviceAdapter == null && (findViewById(R.id.device_list_rcv) != null)) {
            RecyclerView recyclerView = findViewById(R.id.device_list_rcv);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            deviceAdapter = new ChoiceAdapter( this);
            recyclerView.setAdapter(deviceAdapter);

        }
        // Bluetooth counts as on when the adapter of the current mode reports enabled: the BLE
        // client's adapter when autoReconnect is set, otherwise the classic manager's. A null
        // adapter counts as off.
        boolean isEnabled = false;
        if (BluetoothConnectionManager.getInstance().autoReconnect) {
            BluetoothAdapter bleAdapter = BluetoothConnectionManager.getInstance().bleClient.adapter;

            if (bleAdapter != null) {
                isEnabled = bleAdapter.isEnabled();
            }
        } else {
            BluetoothAdapter btAdapter = BluetoothIoManager.getInstance().adapter;
            if (btAdapter != null && btAdapter.isEnabled()) {
                isEnabled = true;
            }
        }
        if(isEnabled) { // 蓝牙已开启
            if (!BluetoothConnectionManager.getInstance().autoReconnect) {// 经典蓝牙依然可以继续操作
                requestBlePermissions();
            } else {// 4.0版本需要检查权限
                // In BLE mode the scan goes ahead through requestBlePermissions only when all
                // permissions are held; otherwise any running scan is stopped first and the dialog
                // offers the settings page.
                if(permissionHelper.hasBlePermissions(this)) {
                    requestBlePermissions();
                }else {// 权限不全弹框提示
                    stopScan();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.title_dialog_request_location_permission))
                            .setMessage(getString(R.string.message_dialog_request_location_permission))
                            .setPositiveButton(getString(R.string.btn_go_to_set),
                                    new SettingsDialogClickListener(this, 1));
                    // The cancel listener gets the same code as the positive button, 1 here and 0
                    // for the enable-Bluetooth dialog below.
                    builder.setOnCancelListener(new DialogCancelListener(1, this));
                    builder.show();
                }
            }
        } else { // 蓝牙未开启，就不让后续操作
            stopScan();
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_dialog_enable_bluetooth))
                    .setMessage(getString(R.string.message_dialog_enable_bluetooth))
                    .setPositiveButton(getString(R.string.btn_go_to_set),
                            new SettingsDialogClickListener(this, 0));
            builder.setOnCancelListener(new DialogCancelListener(0, this));
            builder.show();
        }
    }

    /**
     * 初始化蓝牙硬件
     * 说明：
     * 1. 蓝牙分为4.0版本与经典蓝牙版本，两者分别检测。
     *
     */
    public final void initBluetooth(){
        // 配置蓝牙管理器上下文,若支持4.0则使用4.0进行扫描与连接
        BluetoothConnectionManager connectionManager = BluetoothConnectionManager.getInstance();
        // This context is required later: startScan and stopScan skip the BLE client while the
        // manager's context is null.
        connectionManager.context = this;
        try {
            Ble4Manager client = connectionManager.bleClient;
            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            boolean supported;
            // The assignment inside the condition stores the system adapter on the BLE client as a
            // side effect. A missing BluetoothManager or adapter marks BLE unavailable, and a null
            // client throws into the catch, which also selects classic mode.
            if (bluetoothManager == null || (client.adapter = bluetoothManager.getAdapter()) == null) {
                supported = false;
            } else {
                Log.d("BLEManager", "该设备支持蓝牙4.0");
                supported = true;
            }
            // This value of autoReconnect holds only until the end of the method, where it is
            // overwritten with bleSupported.
            connectionManager.autoReconnect = supported;
        } catch (Exception ex) {
            ex.getMessage();
            connectionManager.autoReconnect = false;
        }
        // The same adapter check is run into bleSupported, which the feature checks below can only
        // lower.
        Ble4Manager bleClient = BluetoothConnectionManager.getInstance().bleClient;
        if(bleClient == null) {
            bleSupported = false;
            return ;
        }
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            boolean supported;
            if (bluetoothManager == null || (bleClient.adapter = bluetoothManager.getAdapter()) == null) {
                supported = false;
            } else {
                Log.d("BLEManager", "该设备支持蓝牙4.0");
                supported = true;
            }
            bleSupported = supported;
        } catch (Exception ex) {
            ex.getMessage();
            bleSupported = false;
        }
        // 1. 检查系统是否声明支持BLE
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            CommandLogger.INSTANCE.log("BT", "1. 检查系统是否声明支持BLE false");
            bleSupported = false;
        } else {
            // 2. 检查蓝牙适配器是否存在
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                CommandLogger.INSTANCE.log("BT", "2. 检查蓝牙适配器是否存在 false");
                bleSupported = false;
            } else {
                // 3. 检查BLE扫描器是否存在（API 21+）
                if (bluetoothAdapter.getBluetoothLeScanner() == null) {
                    CommandLogger.INSTANCE.log("BT", "3. 检查BLE扫描器是否存在（API 21+） false");
                    bleSupported = false;
                } else {

                    // 4. 检查设备是否支持外围模式
                    boolean isAdvertisingSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
                    // 5. 检查设备是否支持中心模式
                    boolean isGattServerSupported = false;
                    // This branch is reached only after the same call returned a scanner just
                    // above.
                    boolean isCentralSupported = bluetoothAdapter.getBluetoothLeScanner() != null;
                    // 6. 检查设备是否支持GATT服务器功能
                    try {
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        // The GATT server is probed only with BLUETOOTH_CONNECT granted (before API 31
                        // there is no such runtime permission). Without it, isGattServerSupported
                        // stays false, so the checks below force classic mode until the permissions
                        // are granted and initBluetooth runs again. The probe's server is closed.
                        if (BluetoothDeviceHolder.hasBluetoothConnectPermission(this)) {
                            BluetoothGattServer probe = bluetoothManager.openGattServer(this, new GattServerStub());
                            if (probe != null) {
                                probe.close();
                            }
                            // The flag is set once openGattServer returns without throwing,
                            // whether or not it returned a server; only an exception or a missing
                            // connect permission leaves it false.
                            isGattServerSupported = true;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the capabilities that fail are logged.
                    if (!isAdvertisingSupported)
                        CommandLogger.INSTANCE.log("BT", "是否支持外围模式: " + isAdvertisingSupported);
                    if (!isCentralSupported)
                        CommandLogger.INSTANCE.log("BT", "是否支持中心模式: " + isCentralSupported);
                    if (!isGattServerSupported)
                        CommandLogger.INSTANCE.log("BT", "GATT服务器功能: " + isGattServerSupported);

                    // All three capabilities are needed for BLE mode; any one missing falls back
                    // to classic scanning.
                    if (!isAdvertisingSupported || !isCentralSupported || !isGattServerSupported) {
                        bleSupported = false;
                    }
                }
            }
        }
        // 经典蓝牙：初始化并注册广播
        BluetoothIoManager ioManager = BluetoothIoManager.getInstance();
        // The classic manager is set up in both modes, so the fallback always has an adapter and
        // receivers. Registration errors are swallowed. Receivers of an earlier init on this page
        // are dropped first, so each broadcast is handled once.
        unregisterBluetoothReceivers();
        // The IO manager is a shared singleton; pointing its context at this activity is what lets
        // unregisterBluetoothReceivers tell that the receivers belong to this page.
        ioManager.context = this;
        ioManager.adapter = BluetoothAdapter.getDefaultAdapter();
        // New receiver objects are made on each call, so the unregister step above has to run
        // first, while the manager still holds the old ones.
        ioManager.gattCallbackHolder = new UsbPermissionHolder(1, ioManager);
        ioManager.stateReceiver = new BluetoothStateReceiver();
        try {
            IntentFilter discoveryFilter = new IntentFilter();
            discoveryFilter.addAction("android.bluetooth.device.action.FOUND");
            discoveryFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            // Found and discovery-finished broadcasts go to the holder; adapter on and off changes
            // go to the state receiver.
            registerReceiver(ioManager.gattCallbackHolder, discoveryFilter);
            IntentFilter stateFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            registerReceiver(ioManager.stateReceiver, stateFilter);
        } catch (Exception ex) {
            ex.getMessage();
        }
        // The final mode is published only after the receivers are in place; startScan and
        // stopScan read it from here on.
        BluetoothConnectionManager.getInstance().autoReconnect = bleSupported;

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 如果是请求蓝牙开启
        if(requestCode == REQUEST_BLUETOOTH_SETTINGS) {
            // 尝试重新初始化蓝牙硬件
            this.initBluetooth();
            // The refresher runs only when permissions are held, and is posted through titleView
            // so it runs on the UI thread after 500 ms.
            if (permissionHelper.hasBlePermissions(this)) {
            // 因蓝牙状态的修改会有一些延时，因此延时进行扫描动作
                titleView.postDelayed(new printer.ui.callback.SearchPrinterRefresher(this, 0),500);
            }
        }else if(requestCode == REQUEST_BLUETOOTH_SETTINGS2) {
            // 尝试重新初始化蓝牙硬件
            this.initBluetooth();
            // The same enabled test as showBluetoothDialog, run against the mode initBluetooth has
            // just chosen.
            boolean isEnabled = false;

            if (BluetoothConnectionManager.getInstance().autoReconnect) {
                BluetoothAdapter bleAdapter = BluetoothConnectionManager.getInstance().bleClient.adapter;

                if (bleAdapter != null) {
                    isEnabled = bleAdapter.isEnabled();
                }
            } else {
                BluetoothAdapter btAdapter = BluetoothIoManager.getInstance().adapter;
                if (btAdapter != null && btAdapter.isEnabled()) {
                    isEnabled = true;
                }
                    }
            // In this branch the delayed refresh depends on Bluetooth being on, not on
            // permissions, and uses a different refresher code than the first branch.
            if(isEnabled) {
                titleView.postDelayed(new printer.ui.callback.SearchPrinterRefresher(this, 1),500);
            }
        }

        BluetoothDeviceHolder helper = permissionHelper;
        // For the settings result a scan also starts at once, besides the delayed refresher above,
        // when the stored callback exists and permissions are held.
        if (requestCode == REQUEST_BLUETOOTH_SETTINGS) {
            // helper.callback is null until requestBlePermissions has run; then this block is
            // skipped.
            printer.ui.callback.BluetoothScanCallback callback = (printer.ui.callback.BluetoothScanCallback) helper.callback;
            if (callback != null) {
                SearchBlePrinterActivity activity = callback.activity;
                if (activity.permissionHelper.hasBlePermissions(activity)) {
                    activity.startScan();
                }
            }
        }
    }


    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BluetoothDeviceHolder helper = permissionHelper;
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            ArrayList<String> deniedPermissions = new ArrayList<>();
            boolean allGranted = true;
            // permissions and grantResults are parallel arrays, and 0 is
            // PackageManager.PERMISSION_GRANTED. With empty arrays nothing is found denied and the
            // granted branch runs.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != 0) {
                    deniedPermissions.add(permissions[i]);
                    allGranted = false;
                }
            }
            if (allGranted) {
                printer.ui.callback.BluetoothScanCallback callback = (printer.ui.callback.BluetoothScanCallback) helper.callback;
                if (callback != null) {
                    // With BLUETOOTH_CONNECT now held, the GATT probe can run and BLE be chosen.
                    callback.activity.initBluetooth();
                    callback.activity.startScan();
                }
            } else {
                printer.ui.callback.BluetoothScanCallback callback = (printer.ui.callback.BluetoothScanCallback) helper.callback;
                if (callback != null) {
                    Context context = callback.activity;
                    // The message gets an empty format argument; the denied permissions are
                    // appended below it, one per line.
                    String message = context.getString(R.string.message_dialog_permission_denied, "");
                    StringBuilder builder = new StringBuilder(message);
                    // 列出被拒绝的权限
                    for (String permission : deniedPermissions) {
                        builder.append("\n");
                        String label = permission;
                        // Known permissions get a readable label; any other is shown by its raw
                        // name.
                        switch (permission) {
                            case "android.permission.ACCESS_FINE_LOCATION":
                                label = "精确位置（位置信息）";
                                break;
                            case "android.permission.BLUETOOTH_CONNECT":
                                label = "蓝牙连接（附近的设备）";
                                break;
                            case "android.permission.ACCESS_COARSE_LOCATION":
                                label = "大致位置（位置信息）";
                                break;
                            case "android.permission.BLUETOOTH_SCAN":
                                label = "蓝牙扫描（附近的设备）";
                                break;
                            default:
                                break;
                        }
                        builder.append(label);
                    }
                    deniedPermissions.toString();
                    // The cancel button has no listener, so it only dismisses the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.title_dialog_permission_denied))
                            .setMessage(builder)
                            .setPositiveButton(context.getString(R.string.btn_go_to_authorize),
                                    new PermissionSettingsListener(4, callback))
                            .setNegativeButton(context.getString(R.string.btn_cancel), null)
                            .show();
                }
            }
        }
    }

    /**
     * 启动扫描蓝牙设备
     */
    public final void startScan() {
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        // The list is emptied and the selection set to -1 before any result arrives, so a
        // selection from the last scan cannot point at a new device.
        if (deviceAdapter != null) {
            deviceAdapter.items.clear();
            deviceAdapter.selectedPosition = -1;
            deviceAdapter.notifyDataSetChanged();
        }
        // 如果是4.0则只搜4.0
        if (BluetoothConnectionManager.getInstance().autoReconnect) {
            BluetoothConnectionManager connectionManager = BluetoothConnectionManager.getInstance();
            // A fresh callback is made for each scan and set as the client's scanCallback just
            // before startLeScan.
            printer.ui.callback.BluetoothScanCallback callback = new printer.ui.callback.BluetoothScanCallback(this);
            Context context = connectionManager.context;
            if (context != null) {
                Ble4Manager bleClient = connectionManager.bleClient;
                if (bleClient != null) {
                    try {
                        // 先停止上一次扫描
                        try {
                            // Any running BLE scan is stopped first; scan calls are made only with
                            // scan permission, and their exceptions are swallowed.
                            if (BluetoothDeviceHolder.hasBluetoothScanPermission(context)) {
                                bleClient.stopDiscovery();
                            }
                        } catch (Exception ex) {
                            ex.getMessage();
                        }
                        if (BluetoothDeviceHolder.hasBluetoothScanPermission(connectionManager.context)) {
                            // 15000 ms: the client's scanStopRunnable is posted on its handler to
                            // run 15 seconds after the scan starts.
                            long scanPeriod = 15000;
                            if (bleClient.adapter == null) {
                                Log.e("BLEManager", "startDiscoveryDevice-->bluetooth4Adapter == null");
                                // This return leaves the spinner on, since only stopScan clears
                                // it.
                                return;
                            }
                            bleClient.scanCallback = callback;
                            Log.d("BLEManager", "开始扫描设备");
                            bleClient.adapter.startLeScan(bleClient.bleCallback);
                            bleClient.handler.postDelayed(bleClient.scanStopRunnable, scanPeriod);
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
        } else {
            // 如果是经典蓝牙则只搜经典蓝牙
            // 设置扫描回调
            BluetoothIoManager.getInstance().bleHelper = new printer.ui.callback.BluetoothScanCallback(this);
            // 扫描可用的经典蓝牙设备，已配对设备先回调
            BluetoothIoManager ioManager = BluetoothIoManager.getInstance();
            // Classic scanning needs both an adapter and scan permission for the IO manager's
            // context; without either nothing runs and the spinner stays on.
            if (ioManager.adapter != null && BluetoothDeviceHolder.hasBluetoothScanPermission(ioManager.context)) {
                // Any running discovery is stopped so that startDiscovery begins a fresh one.
                ioManager.stopDiscovery();
                try {
                    Set<BluetoothDevice> bondedDevices = ioManager.adapter.getBondedDevices();
                    // Bonded devices are reported to the callback before discovery starts, so
                    // paired printers are listed without waiting for discovery.
                    if (bondedDevices.size() > 0 && ioManager.bleHelper != null) {
                        for (BluetoothDevice device : bondedDevices) {
                            ioManager.bleHelper.onDeviceFound(device);
                        }
                    }
                    // startDiscovery's result is kept in discovering.
                    ioManager.discovering = ioManager.adapter.startDiscovery();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }
    }

    /**
     * The enable-Bluetooth or permission dialog was cancelled: without Bluetooth or the
     * permissions there is nothing to search, so the page closes.
     */
    public final void onDialogCancelled() {
        stopScan();
        finish();
    }

    /**
     * Unregisters the classic receivers that initBluetooth registered on this page, if any.
     */
    private void unregisterBluetoothReceivers() {
        // The context check keeps this page from unregistering receivers that another page
        // registered; unregistering a receiver that is not registered throws, and the catch
        // absorbs it.
        BluetoothIoManager ioManager = BluetoothIoManager.getInstance();
        if (ioManager.context == this) {
            try {
                unregisterReceiver(ioManager.gattCallbackHolder);
                unregisterReceiver(ioManager.stateReceiver);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * 停止扫描蓝牙设备
     */
    public final void stopScan() {
        // Only the current mode's scan is stopped; if initBluetooth changed the mode after
        // startScan, the other mode's scan is not touched here.
        if(refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        // 如果是4.0则只停4.0
        if (BluetoothConnectionManager.getInstance().autoReconnect) {
            BluetoothConnectionManager connectionManager = BluetoothConnectionManager.getInstance();
            Context context = connectionManager.context;
            if (context != null) {
                Ble4Manager bleClient = connectionManager.bleClient;
                if (bleClient != null) {
                    try {
                        if (BluetoothDeviceHolder.hasBluetoothScanPermission(context)) {
                            bleClient.stopDiscovery();
                        }
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }
        } else {
            // 如果是经典蓝牙则只停经典蓝牙
            BluetoothIoManager.getInstance().stopDiscovery();
        }
    }

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; the three values
     * must stay distinct.
     */
    private final static int REQUEST_BLUETOOTH_SETTINGS = 1003;
    private final static int REQUEST_BLUETOOTH_SETTINGS2 = 1004;
    private final static int REQUEST_BLUETOOTH_PERMISSIONS = 1002;

    /**
     * 检查并申请蓝牙相关权限
     */
    public final void requestBlePermissions() {
        BluetoothDeviceHolder helper = permissionHelper;
        printer.ui.callback.BluetoothScanCallback callback = new printer.ui.callback.BluetoothScanCallback(this);
        // Each call replaces the callback stored on the helper, which the result handlers read.
        helper.callback = callback;
        ArrayList<String> missingPermissions = new ArrayList<>();
        ArrayList<String> requiredPermissions = new ArrayList<>();
        // Location permissions are asked on every version; from API 31 the scan and connect
        // permissions are added. Example: on API 30 the list has two entries, on API 33 four.
        int sdkInt = Build.VERSION.SDK_INT;
        requiredPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        requiredPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        if (sdkInt >= 31) {
            requiredPermissions.add("android.permission.BLUETOOTH_SCAN");
            requiredPermissions.add("android.permission.BLUETOOTH_CONNECT");
        }
        for (String permission : requiredPermissions) {
            // 0 is PERMISSION_GRANTED; only the permissions not yet held are requested.
            if (ActivityCompat.checkSelfPermission(this, permission) != 0) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.isEmpty()) {
            // With nothing missing the scan starts at once, through the callback's activity, which
            // is this page.
            callback.activity.startScan();
        } else {
            // The answer comes back to onRequestPermissionsResult under
            // REQUEST_BLUETOOTH_PERMISSIONS.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]),
                    REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }

}
