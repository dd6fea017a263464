package task;

import android.bluetooth.BluetoothSocket;

import app.bluetooth.BluetoothIoManager;
import app.bluetooth.DisconnectTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 断开经典蓝牙连接：关闭输入输出流和SOCKET
 * Closes the link that is open when the task is made, so a connect queued right after it on the
 * worker pool keeps its new socket. With notify set, the page is told (message 3) when a listener
 * is set.
 */
public final class DiscoveryTask implements Runnable {
    public final BluetoothIoManager manager;
    public final boolean notify;
    public final BluetoothSocket socket;
    public final InputStream inputStream;
    public final OutputStream outputStream;

    public DiscoveryTask(BluetoothIoManager manager, boolean notify) {
        this.manager = manager;
        this.notify = notify;
        // Captured when the task is made, not when it runs. A connect that installs a new socket
        // before this runs keeps it open.
        this.socket = manager.socket;
        this.inputStream = manager.inputStream;
        this.outputStream = manager.outputStream;
    }

    @Override
    public final void run() {
        BluetoothIoManager manager = this.manager;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            String msg = e.getMessage();
        }
        // Only while no newer connect has replaced the socket.
        if (manager.socket == socket) {
            manager.connected = false;
            manager.socket = null;
            manager.inputStream = null;
            manager.outputStream = null;
        }
        // Sent whenever notify is set and a listener exists, even when the socket was already
        // replaced.
        if (notify && manager.listener != null) {
            manager.handler.post(new DisconnectTask(manager, 1));
        }
    }
}
