package app.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import app.util.AbstractHelper;

/**
 * Each run sends the payload once as a UDP broadcast to port 9000. Errors are printed, never
 * thrown to the caller.
 */
public final class BroadcastSender implements Runnable {
    // 数据字段
    public final byte[] payload;
    public final int port;
    public final int timeoutMs;

    public BroadcastSender(byte[] data, int timeoutMs) {
        this.payload = data;
        this.port = 9000;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        int timeout = this.timeoutMs;
        byte[] data = this.payload;
        int targetPort = this.port;
        new ArrayList<>();
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            // Broadcast must be enabled before sending to the broadcast address, or send fails.
            socket.setBroadcast(true);
            socket.setSoTimeout(timeout);
            // By default the limited broadcast address, so the packet stays on the local network
            // segment; the system property printer.broadcast.address points it elsewhere (for
            // example 127.0.0.1 for runs and tests against the stand-in printer).
            InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("printer.broadcast.address", "255.255.255.255"));
            AbstractHelper.toHexString(data);
            DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddress, targetPort);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the socket is closed even when send throws.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
    }
}
