/*
 * Runs off the UI thread to refresh the activity's device list once a second while a scan is
 * active, then stops the LE scan and posts a final refresh. The loop ends on interruption, whether
 * seen by the loop check or thrown out of sleep, or once more than 4000 ms have passed since the
 * activity's scanStartTime.
 */
package telvovel.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.SystemClock;

import com.espressif.espblufi.ui.SearchBleActivity;

import java.util.concurrent.Callable;

/**
 * 扫描任务，在后台运行，每1秒刷新一次扫描结果，超时或被中断后停止扫描
 * */
public final class ScanLoopTask implements Callable {
    public final SearchBleActivity activity;

    public ScanLoopTask(SearchBleActivity searchBleActivity) {
        this.activity = searchBleActivity;
    }

    public final Object call() {
        SearchBleActivity searchBleActivity = this.activity;
        int i = SearchBleActivity.INIT_FLAG;
        searchBleActivity.getClass();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

            // 直到此时间间隔后，停止扫描
            if (SystemClock.elapsedRealtime() - searchBleActivity.scanStartTime > 4000) {
                break;
            }
            searchBleActivity.updateDevices(false);
        }
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The adapter can hand back no scanner, so stopScan is only called when one exists.
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(searchBleActivity.scanCallback);
        }
        searchBleActivity.updateDevices(true);
        searchBleActivity.log.info("Scan ble thread is interrupted");
        return Boolean.TRUE;
    }
}
