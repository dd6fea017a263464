/*
 * Runnable posted to the manager's handler to report problems to the listener, chosen by type.
 * Type 0 passes an "adapter or device is null" text to sendMessageWithRetry. Type 1 sends message
 * 3 (disconnected) to the fragment's handler. Any other type passes a "no BLUETOOTH_CONNECT
 * permission" text. Each branch dereferences listener without a null check.
 */
package app.bluetooth;

import android.os.Message;

import app.printer.page.BluetoothPrinterFragment;
import app.printer.page.PrinterStatusNotifier;

public final class DisconnectTask implements Runnable {
    public final int type;
    public final BluetoothIoManager manager;
    public DisconnectTask(BluetoothIoManager manager, int type){
        this.type=type;
        this.manager=manager;
    }
    @Override
    public final void run() {
        switch (type){
            case 0:{
                PrinterStatusNotifier notifier = manager.listener;
                String s_ = "蓝牙适配器或设备为空";
                notifier.sendMessageWithRetry(s_);
                break;
            }
            case 1:{
                //发送断开消息
                PrinterStatusNotifier notifier = manager.listener;
                Message message = new Message();
                message.what= 3;
                BluetoothPrinterFragment printerFragment = notifier.fragment;
                printerFragment.messageHandler.sendMessage(message);
                return;
            }
            default:
                String s_ = "没有BLUETOOTH_CONNECT权限";
                PrinterStatusNotifier notifier = manager.listener;
                notifier.sendMessageWithRetry(s_);
        }
    }
}
