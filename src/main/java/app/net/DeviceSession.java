/*
 * Holds one shared UDP listener thread and a callback; stop ends the listener by clearing its
 * flag, closing its socket and interrupting it.
 */
package app.net;

import java.net.DatagramSocket;

import ui.compat.BluetoothDeviceHolder;

public final class DeviceSession {
    public static final DeviceSession INSTANCE = new DeviceSession();
    public UdpListener listenerThread;
    public BluetoothDeviceHolder callback;

    public final void stop() {
        UdpListener thread = this.listenerThread;
        if (thread != null) {
            thread.running = false; // 停止标志
            DatagramSocket sock = thread.socket;
            if (sock != null && !sock.isClosed()) {
                // Closing the socket makes the listener's blocked receive call throw, which ends
                // its loop.
                thread.socket.close();
            }
            thread.interrupt();
            this.listenerThread = null;
        }
    }
}
