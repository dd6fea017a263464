/*
 * Holds one row of the device list and turns a tap on it into a provisioning start: scanning
 * stops, BlufiActivity is launched for the row's device, and the activity's device map, list and
 * adapter are emptied.
 */
package telvovel.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.espressif.espblufi.ui.BlufiActivity;
import com.espressif.espblufi.ui.SearchBleActivity;

import app.net.NetDeviceManager;

public final class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final SearchBleActivity activity;
    public final NetDeviceManager binding;
    /**
     * Read by onClick without a null check, so it has to be set before the row can be tapped.
     */
    public ScanResult scanResult;

    public DeviceViewHolder(SearchBleActivity searchBleActivity, NetDeviceManager viewDeviceItemBinding) {
        super((CardView) viewDeviceItemBinding.socket);
        this.activity = searchBleActivity;
        this.binding = viewDeviceItemBinding;
        ((LinearLayoutCompat) viewDeviceItemBinding.outputStream).setOnClickListener(this);
    }

    public final void onClick(View view) {
        ScanResult scanResult = this.scanResult;
        int i = SearchBleActivity.INIT_FLAG;
        SearchBleActivity searchBleActivity = this.activity;
        searchBleActivity.stopScan();
        BluetoothDevice device = scanResult.getDevice();
        Intent intent = new Intent(searchBleActivity, BlufiActivity.class);
        // The device travels to BlufiActivity under the key key_ble_device, and request code 16
        // identifies its result when it returns.
        intent.putExtra("key_ble_device", device);
        searchBleActivity.startActivityForResult(intent, 16);
        // Both the address map and the displayed list are cleared, then the adapter is notified so
        // no stale rows stay on screen.
        searchBleActivity.deviceMap.clear();
        searchBleActivity.deviceList.clear();
        searchBleActivity.adapter.notifyDataSetChanged();
    }
}
