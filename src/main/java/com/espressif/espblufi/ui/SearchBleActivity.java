/*
 * Lists BluFi boards from an LE scan, sharing deviceMap between the scan callback and
 * ScanLoopTask, which both get this activity. updateDevices sorts a snapshot of the map and hands
 * it to the UI thread, and only that thread rewrites deviceList and the adapter. startScan checks
 * permissions and the scanner, clears both collections and resets scanStartTime. A new LE scan and
 * loop start only when no loop is running. stopScan cancels the loop's future, and onDestroy also
 * shuts the executor down.
 */
package com.espressif.espblufi.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelterio.tool.printer.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.net.NetDeviceManager;
import blufi.BlufiLog;
import telvovel.scan.BleScanCallback;
import telvovel.scan.CallbackDispatcher;
import telvovel.scan.DeviceViewHolder;
import telvovel.scan.ScanComparator;
import telvovel.scan.ScanLoopTask;

/**
 * BluFi device scan: an LE scan of about four seconds ({@link ScanLoopTask}) keeps the devices whose
 * name starts with the prefix set in {@link SettingsActivity}, lists them by signal strength, and a
 * tap opens {@link BlufiActivity} with the device. Pull to refresh scans again.
 */
public class SearchBleActivity extends AppCompatActivity {

    public static final int INIT_FLAG = 0;
    /**
     * Checked in onRequestPermissionsResult so answers to other requests are ignored.
     */
    private static final int REQUEST_PERMISSION = 1;

    public final BlufiLog log = new BlufiLog(SearchBleActivity.class);
    public String nameFilter;
    /** Written by the scan callback on the Bluetooth thread, read by the scan loop. */
    public final Map<String, ScanResult> deviceMap = new ConcurrentHashMap<>();
    /**
     * Changed only on the UI thread (startScan and the task in updateDevices), and read by the
     * adapter when binding.
     */
    public final List<ScanResult> deviceList = new ArrayList<>();
    public DeviceAdapter adapter;
    /**
     * Reset on the UI thread by startScan; volatile so another thread sees each reset.
     */
    public volatile long scanStartTime;
    public ScanCallback scanCallback;
    /**
     * A single thread, so a loop submitted while an earlier one is still ending runs after it, not
     * beside it.
     */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
    private Future<?> scanFuture;
    /** Set when a scan loop starts, cleared by its final update, which comes just before its future is done. */
    private volatile boolean scanning;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_ble);
        scanCallback = new BleScanCallback(this);
        refreshLayout = findViewById(R.id.blufi_refresh_layout);
        refreshLayout.setOnRefreshListener(new CallbackDispatcher(1, this));
        RecyclerView recyclerView = findViewById(R.id.blufi_device_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.blufi_settings_btn).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        // Scans at once. Without permissions, startScan asks for them and
        // onRequestPermissionsResult scans again once they are granted.
        startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
        // shutdownNow also interrupts the executor thread, after stopScan has cancelled the loop's
        // future.
        scanExecutor.shutdownNow();
    }

    private String[] scanPermissions() {
        // API 31 and up use the Bluetooth scan and connect runtime permissions; older versions
        // need fine location for LE scan results.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        // Any single denial, e.g. connect granted but scan denied, shows the toast and starts no
        // scan.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.blufi_permission_denied, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        startScan();
    }

    /**
     * Clears the list and scans. While a scan runs, its four seconds count again from now.
     */
    public void startScan() {
        for (String permission : scanPermissions()) {
            // The first missing permission asks for the whole set again and stops the spinner a
            // pull may have started.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                refreshLayout.setRefreshing(false);
                ActivityCompat.requestPermissions(this, scanPermissions(), REQUEST_PERMISSION);
                return;
            }
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getBluetoothLeScanner returns null while Bluetooth is off, so that case and a device
        // without an adapter share this toast.
        BluetoothLeScanner scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            refreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.blufi_bt_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        // Read on every scan, so a prefix changed in SettingsActivity applies from the next
        // refresh.
        nameFilter = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SettingsActivity.KEY_BLE_PREFIX, getString(R.string.blufi_ble_prefix_default));
        // The shared map and the shown list are both emptied, so a rescan starts from an empty
        // list.
        deviceMap.clear();
        deviceList.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        // Reset even while a scan runs, which extends that scan instead of starting a second one.
        scanStartTime = SystemClock.elapsedRealtime();
        // Starts a new LE scan and loop only if none is marked running or the last future has
        // finished. The short-circuit skips scanFuture while scanning is false, so a null future
        // is never touched here.
        if (!scanning || scanFuture.isDone()) {
            scanning = true;
            scanner.startScan(scanCallback);
            scanFuture = scanExecutor.submit(new ScanLoopTask(this));
        }
        log.info("Start scan ble, name filter: " + nameFilter);
    }

    /** Ends the scan loop, which stops the LE scan and shows the final list. */
    public void stopScan() {
        if (scanFuture != null) {
            // cancel(true) interrupts the loop's thread. A null future means no loop was ever
            // submitted, so there is nothing to cancel.
            scanFuture.cancel(true);
        }
    }

    /** Called from the scan loop: shows the devices found so far by signal strength. */
    public void updateDevices(boolean finished) {
        if (finished) {
            // Cleared on the loop thread before the UI task is queued, so a startScan from then on
            // starts a fresh scan.
            scanning = false;
        }
        // A snapshot of the concurrent map, sorted off the UI thread with ScanComparator; the UI
        // task only copies it in.
        List<ScanResult> devices = new ArrayList<>(deviceMap.values());
        Collections.sort(devices, new ScanComparator(0));
        runOnUiThread(() -> {
            deviceList.clear();
            deviceList.addAll(devices);
            adapter.notifyDataSetChanged();
            if (finished) {
                // Only the final update stops the spinner; earlier updates leave it running.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /** The device list; each row is a {@link DeviceViewHolder}. */
    public final class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.blufi_device_item, parent, false);
            NetDeviceManager binding = new NetDeviceManager(view, view.findViewById(R.id.blufi_device_content),
                    view.findViewById(R.id.blufi_device_name), view.findViewById(R.id.blufi_device_rssi));
            return new DeviceViewHolder(SearchBleActivity.this, binding);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            ScanResult scanResult = deviceList.get(position);
            // Kept on the holder for DeviceViewHolder's own use.
            holder.scanResult = scanResult;
            String name = scanResult.getDevice().getName();
            ((TextView) holder.binding.callbackTarget).setText(
                    (TextUtils.isEmpty(name) ? getString(R.string.blufi_device_unknown) : name)
                            + "\n" + scanResult.getDevice().getAddress());
            ((TextView) holder.binding.cipher).setText(getString(R.string.blufi_device_rssi, scanResult.getRssi()));
        }

        @Override
        public int getItemCount() {
            return deviceList.size();
        }
    }
}
