/*
 * Turns connection events into Message objects on the fragment's messageHandler, with what 2 for
 * status text and 3 for a status code. After failures it also schedules classic reconnects.
 */
package app.printer.page;

import android.os.Handler;
import android.os.Message;

import app.bluetooth.BluetoothConnectionManager;
import app.bluetooth.DeviceInfo;
import task.DelayedConnectTask;

public final class PrinterStatusNotifier {
    public final BluetoothPrinterFragment fragment;

    public PrinterStatusNotifier(BluetoothPrinterFragment fragment) {
        this.fragment = fragment;
    }

    public void notifyStatusChanged() {
        Message message = new Message();
        message.what = 2;
        this.fragment.messageHandler.sendMessage(message);
    }

    public void sendMessageWithRetry(String message) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = message;
        
        BluetoothPrinterFragment bluetoothPrinterFragment = this.fragment;
        bluetoothPrinterFragment.messageHandler.sendMessage(msg);
        
        DeviceInfo deviceInfo = BluetoothConnectionManager.getInstance().connectInfo;
        // A retry is scheduled only for a classic device while retryCount is below 3. Counts 0, 1
        // and 2 each add one and post a DelayedConnectTask after 1000 ms. A fourth failure, or any
        // BLE failure, resets the count to 0.
        if (!(deviceInfo == null || !deviceInfo.isClassic || bluetoothPrinterFragment.retryCount >= 3)) {
            bluetoothPrinterFragment.retryCount++;
            new Handler().postDelayed(new DelayedConnectTask(this, deviceInfo, 8, false), 1000L);
        } else {
            bluetoothPrinterFragment.retryCount = 0;
        }

    }

    public void sendStatusCode(int statusCode) {
        Message message = new Message();
        message.what = 3;
        message.obj = statusCode;
        this.fragment.messageHandler.sendMessage(message);
    }

}
