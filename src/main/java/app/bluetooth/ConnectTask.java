/*
 * Runnable whose type field picks the step. Type 0 runs on a worker thread: it opens a blocking
 * RFCOMM connection to SPP_UUID, stores the socket, streams and connected flag in the manager, and
 * posts the outcome to the manager's main handler. The outcomes are a type 1 ConnectTask on
 * success, a MenuHolder on IOException, and a type 2 DisconnectTask when the connect permission is
 * missing. Any other type runs on the handler and delivers message 1 with the device to the
 * fragment.
 */
package app.bluetooth;

import menu.MenuHolder;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.printer.page.BluetoothPrinterFragment;
import app.printer.page.PrinterStatusNotifier;

import java.io.IOException;

import ui.compat.BluetoothDeviceHolder;

/**
 * 连接设备任务，发送给消息监听器
 */
public final class ConnectTask implements Runnable {
    public final int type;
    public final BluetoothDevice device;
    public final BluetoothIoManager manager;
    public ConnectTask(BluetoothIoManager manager, BluetoothDevice device, int type){
        this.type = type;
        this.manager = manager;
        this.device = device;
    }
    @Override
    public final void run() {
        switch (type){
            case 0:{
                //连接操作
                BluetoothDevice dev = device;
                BluetoothIoManager manager = this.manager;
                Handler v = manager.handler;
                try {
                    // 检查连接权限
                    Context context = manager.context;
                    // Without connect permission, a type 2 DisconnectTask reports the missing
                    // permission, and no socket is created.
                    if (!BluetoothDeviceHolder.hasBluetoothConnectPermission(context)) {
                        // 没有权限，直接返回
                        PrinterStatusNotifier listener1 = manager.listener;
                        if(listener1!=null){
                            v.post(new DisconnectTask(manager,2));
                        }
                        return;
                    }
                    // 创建蓝牙 Socket
                    manager.socket =  dev.createRfcommSocketToServiceRecord(BluetoothIoManager.SPP_UUID);
                    // connect() blocks until the link is up or throws IOException, so this branch
                    // must not run on the main thread.
                    manager.socket.connect();
                    manager.inputStream = manager.socket.getInputStream();
                    manager.outputStream = manager.socket.getOutputStream();
                    // connected is set only after both streams exist, so a write queued afterward
                    // finds a non-null outputStream.
                    manager.connected=true;
                    PrinterStatusNotifier listener1 = manager.listener;
                    if(listener1!=null){
                        //成功
                        v.post(new ConnectTask(manager,dev,1));
                    }
                } catch (IOException e) {
                    // 处理连接失败
                    manager.connected=false;
                    // The failed socket is closed here. A failure to close is ignored, and the
                    // field keeps the closed socket.
                    try {
                        if (manager.socket != null) {
                            manager.socket.close();
                        }
                    } catch (IOException closeException) {
                        String msg = closeException.getMessage();
                    }
                    PrinterStatusNotifier listener1 = manager.listener;
                    if(listener1!=null){
                        v.post(new MenuHolder(manager,4, e));
                    }
                }
                break;
            }
            default:
                //发送连接成功消息
                PrinterStatusNotifier notifier = manager.listener;
                Message message = new Message();
                message.what=1;
                message.obj = device;
                // This assumes listener and its fragment are non-null. The type 0 path checks
                // listener before posting this task.
                BluetoothPrinterFragment printerFragment = notifier.fragment;
                printerFragment.messageHandler.sendMessage(message);
                //清空重试计数
                printerFragment.retryCount=0;
        }
    }
}
