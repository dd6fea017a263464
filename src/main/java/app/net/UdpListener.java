/*
 * A thread that listens for UDP datagrams on port 8999 and hands each payload, copied to its exact
 * length, to the activity held by the session's callback on the UI thread. It loops while running
 * is true; DeviceSession.stop clears the flag and closes the socket, which ends the blocked
 * receive with an exception.
 */
package app.net;

import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;

import ui.compat.BluetoothDeviceHolder;

import task.DelayedConnectTask;
import app.util.AbstractHelper;

public final class UdpListener extends Thread {
    public final DeviceSession owner;
    public boolean running;
    public DatagramSocket socket;

    public UdpListener(DeviceSession owner) {
        this.running = true;
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            // The socket is created unbound so that address reuse is set before the bind, letting
            // another socket share port 8999.
            this.socket = new DatagramSocket(null);
            this.socket.setReuseAddress(true);
            this.socket.setBroadcast(true);
            this.socket.bind(new InetSocketAddress(8999));
            
            while (this.running) {
                // A new 8192-byte buffer is used for each packet; longer datagrams are truncated
                // to fit it.
                byte[] receiveData = new byte[8192];
                DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                this.socket.receive(packet);
                
                byte[] data = packet.getData();
                int length = packet.getLength();
                byte[] receivedData;
                
                if (length > 0) {
                    receivedData = new byte[length];
                    System.arraycopy(data, 0, receivedData, 0, length);
                } else {
                    receivedData = new byte[0];
                }
                
                InetAddress address = packet.getAddress();
                packet.getPort();
                Objects.toString(address);
                AbstractHelper.toHexString(receivedData);

                // Checked again because stop may clear the flag while receive is blocked.
                if (this.running) {
                    BluetoothDeviceHolder callback = this.owner.callback;
                    // Posting through the activity's back button view runs the DelayedConnectTask
                    // on the UI thread, with 7 and false as its arguments.
                    if (callback != null) {
                        ((SearchNetPrinterActivity) callback.target).backButton.post(
                            new DelayedConnectTask(
                                callback,
                                receivedData,
                                7,
                                false
                            ));
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        } finally {
            // Also covers an exception thrown before the loop, such as the bind failing.
            if (this.socket != null && !this.socket.isClosed()) {
                this.socket.close();
            }
        }
    }
}
