package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙状态监听：蓝牙关闭时，发现已结束，连接已断开
 * Registered by the search screen for ACTION_STATE_CHANGED. When Bluetooth goes off, discovery is
 * marked ended and both links are closed, the classic one telling the page.
 */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // ERROR is the default, so an intent without the state extra is ignored.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            BluetoothIoManager ioManager = BluetoothIoManager.getInstance();
            ioManager.discovering = false;
            if (ioManager.connected) {
                ioManager.startDiscovery(true);
            }
            // This runs whether or not the classic link was connected.
            BluetoothConnectionManager.getInstance().disconnect();
        }
    }
}
