/*
 * Runnable whose type picks the step. Type 1 runs on the manager's single writer thread: it writes
 * and flushes the whole array, then posts either a type 2 WriteTask or a SendRunnable to the main
 * handler, but only while a listener is set. Type 0 and any other type run on the handler and send
 * message 5 (data not sent, no stream) or message 4 (data written) with the bytes to the
 * fragment's handler.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Message;

import task.SendRunnable;

import app.printer.page.BluetoothPrinterFragment;
import app.printer.page.PrinterStatusNotifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 写入数据任务，发送给消息监听器
 */
public final class WriteTask implements Runnable {
    public final int type;
    public final byte[] data;
    public final BluetoothIoManager manager;
    public WriteTask(BluetoothIoManager manager, byte[] data, int type){
        this.type=type;
        this.manager=manager;
        this.data=data;
    }
    @Override
    public final void run() {
        switch (type){
            case 0:{
                //未连接或输出流为空时发送消息
                PrinterStatusNotifier notifier = manager.listener;
                Message message = new Message();
                message.what = 5;
                message.obj=data;
                BluetoothPrinterFragment printerFragment = notifier.fragment;
                printerFragment.messageHandler.sendMessage(message);
                return;
            }
            case 1:{
                //写入数据
                byte[] data = this.data;
                BluetoothIoManager manager = this.manager;
                Handler v = manager.handler;
                // The stream is read when the task runs, not when it was queued.
                OutputStream o = manager.outputStream;
                try {
                    o.write(data);
                    // flush pushes any buffered bytes out before success is reported.
                    o.flush();
                    //发送写入成功消息
                    PrinterStatusNotifier listener1 = manager.listener;
                    if(listener1!=null){
                        v.post(new WriteTask(manager,data,2));
                    }
                } catch (IOException e) {
                    //写入失败
                    //通知监听器
                    PrinterStatusNotifier listener1 = manager.listener;
                    if(listener1!=null){
                        // On IOException the data and exception go to SendRunnable through the handler,
                        // only while a listener is set.
                        v.post(new SendRunnable(manager, data, e, 1));
                    }
                }
                return;
            }
            default:{
                //发送写入成功消息
                PrinterStatusNotifier notifier = manager.listener;
                Message message = new Message();
                // Message codes used across these tasks are 1 connected, 3 disconnected, 4 written
                // and 5 not sent.
                message.what = 4;
                message.obj=data;
                BluetoothPrinterFragment printerFragment = notifier.fragment;
                printerFragment.messageHandler.sendMessage(message);
            }
        }
    }
}
