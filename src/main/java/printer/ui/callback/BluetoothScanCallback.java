/*
 * Turns each device reported by a scan into a DeviceInfo entry for the BLE search page, and
 * restarts the scan on refresh. onDeviceFound builds the entry on whatever thread calls it and
 * then posts it to the UI thread through UiRunnable. onRefresh empties the page's deviceAdapter,
 * clears its selection, redraws the list and calls startScan again. Both callbacks work on the
 * same activity and its adapter.
 */
package printer.ui.callback;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import app.util.AbstractHelper;
import app.util.ChoiceAdapter;
import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

import java.util.ArrayList;

import app.bluetooth.BluetoothConnectionManager;
import ui.compat.BluetoothDeviceHolder;
import app.bluetooth.DeviceInfo;
import scan.ScanListener;
import uitask.UiRunnable;

/**
 * 处理蓝牙设备扫描过程中的响应
 * */
public final class BluetoothScanCallback implements ScanListener {

    /**
     * The search page that owns the device list, used by both callbacks.
     */
    public final SearchBlePrinterActivity activity;

    public BluetoothScanCallback(SearchBlePrinterActivity searchBlePrinterActivity) {
        activity = searchBlePrinterActivity;
    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice) {
        Activity host = activity;
        try {
            String name = "";
            String address = "";
            // Without the connect permission, name stays empty, so the blank check below drops the
            // device without its name or address ever being read.
            if (BluetoothDeviceHolder.hasBluetoothConnectPermission(host)) {
                name = bluetoothDevice.getName();
                address = bluetoothDevice.getAddress();
            }
            // Devices without a usable name are never listed.
            if (!AbstractHelper.isBlank(name)) {
                DeviceInfo bluetoothDeviceWrapper = new DeviceInfo();
                bluetoothDeviceWrapper.name = name;
                bluetoothDeviceWrapper.address = address;
                bluetoothDeviceWrapper.device = bluetoothDevice;
                // A device of the BLE scan is connected over GATT through profile, one of classic
                // discovery over SPP through device: the mode startScan used decides.
                boolean classic = !BluetoothConnectionManager.getInstance().autoReconnect;
                bluetoothDeviceWrapper.profile = classic ? null : new BluetoothDeviceHolder(bluetoothDevice);
                bluetoothDeviceWrapper.isClassic = classic;
                // The entry reaches the list only through the UI thread; UiRunnable receives this
                // callback, the value 7 and the entry.
                host.runOnUiThread(new UiRunnable(this, 7, bluetoothDeviceWrapper));
            }
        } catch (Exception e) {
            // Any exception while reading or posting is swallowed, so that one device is simply
            // left out of the list.
            e.getMessage();
        }
    }

    @Override
    public void onRefresh() {
        SearchBlePrinterActivity searchActivity = activity;
        ChoiceAdapter adapter = searchActivity.deviceAdapter;
        ((ArrayList) adapter.items).clear();
        // -1 means no row is selected; it is reset together with the list so that an old index
        // cannot point past the emptied items.
        adapter.selectedPosition = -1;
        adapter.notifyDataSetChanged();
        searchActivity.startScan();
    }
}
