/*
 * Receives BLE scan results, drops those whose device name does not start with the activity's
 * nameFilter, and stores the rest in the activity's deviceMap keyed by device address. Single and
 * batched results both go through addScanResult, so the same filter applies to each.
 */
package telvovel.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.espressif.espblufi.ui.SearchBleActivity;

import java.util.Iterator;
import java.util.List;

public final class BleScanCallback extends ScanCallback {
    public final SearchBleActivity activity;

    public BleScanCallback(SearchBleActivity searchBleActivity) {
        super();
        this.activity = searchBleActivity;
    }

    /**
     * 判断添加蓝牙设备
     */
    public final void addScanResult(ScanResult scanResult) {
        String name = scanResult.getDevice().getName();
        SearchBleActivity searchBleActivity = this.activity;
        // An empty or null filter accepts every device; with a filter set, a device that reports
        // no name is rejected.
        if (!TextUtils.isEmpty(searchBleActivity.nameFilter)) {
            if (name == null || !name.startsWith(searchBleActivity.nameFilter)) {
                return;
            }
        }

        // Keying by address means a later result for the same device replaces the earlier one
        // instead of adding a duplicate.
        searchBleActivity.deviceMap.put(scanResult.getDevice().getAddress(), scanResult);
    }

    public final void onBatchScanResults(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            addScanResult((ScanResult) it.next());
        }
    }

    public final void onScanResult(int i, ScanResult scanResult) {
        addScanResult(scanResult);
    }
}
