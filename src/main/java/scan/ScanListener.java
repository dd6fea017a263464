/*
 * Takes each Bluetooth device a scan reports, plus the swipe layout's refresh calls.
 */
package scan;

import android.bluetooth.BluetoothDevice;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 扫描监听：发现设备，下拉刷新重新扫描
 */
public interface ScanListener extends SwipeRefreshLayout.OnRefreshListener {
    void onDeviceFound(BluetoothDevice device);
}
