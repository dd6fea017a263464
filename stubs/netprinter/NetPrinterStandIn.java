package netprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a network receipt printer (the device the app's network page talks to, app.net).
 * On this machine it
 * <ul>
 * <li>answers each discovery ask arriving on UDP 127.0.0.1:9000 with its 26-byte record, sent to port
 * 8999 of the asking address: firmware version [0..1], MAC [2..7], second MAC [8..13], IPv4
 * address [14..17], mask [18..21], gateway [22..25], as app.net.NetDevice.parse reads it; the
 * record names 127.0.0.1;</li>
 * <li>applies a set-IP command arriving on UDP port 9000 (31 bytes: 0x5A, IP[4], mask[4], six
 * zero bytes, gateway[4], device MAC[6], second MAC[6], as IpSettingClickListener builds it) to
 * its record when the device MAC is its own;</li>
 * <li>takes TCP connections on 127.0.0.1:9100 and records every byte that arrives.</li>
 * </ul>
 * Every other datagram on port 9000 counts as a discovery ask. The app sends its asks to the
 * address in the system property printer.broadcast.address (default 255.255.255.255); set it to
 * 127.0.0.1 to reach this stand-in over loopback.
 * <p>
 * In tests: {@code start()}, drive the app, then read what arrived ({@link #awaitReceived},
 * {@link #awaitAsks}, {@link #awaitCommands}, {@link #record()}, {@link #openConnections()});
 * {@code stop()} at the end. From a shell: run {@link #main} (it prints what arrives until
 * stopped).
 */
public final class NetPrinterStandIn {
    public static final int DISCOVERY_PORT = 9000;
    public static final int REPLY_PORT = 8999;
    public static final int PRINT_PORT = 9100;
    public static final int RECORD_LENGTH = 26;
    public static final int SET_IP_LENGTH = 31;

    private final byte[] record = new byte[RECORD_LENGTH];
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<byte[]> asks = new ArrayList<>();
    private final List<byte[]> commands = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private boolean verbose;

    private DatagramSocket udp;
    private ServerSocket tcp;
    private Thread udpThread;
    private Thread tcpThread;

    /** A printer at 127.0.0.1, mask 255.0.0.0, gateway 127.0.0.1, MAC 02:47:4c:00:91:00. */
    public NetPrinterStandIn() {
        byte[] mac = {0x02, 0x47, 0x4C, 0x00, (byte) 0x91, 0x00};
        record[0] = 0x01;
        record[1] = 0x00;
        System.arraycopy(mac, 0, record, 2, 6);
        // The second MAC is the MAC with the last byte + 1.
        System.arraycopy(mac, 0, record, 8, 6);
        record[13] = (byte) (mac[5] + 1);
        System.arraycopy(new byte[] {127, 0, 0, 1}, 0, record, 14, 4);
        System.arraycopy(new byte[] {(byte) 255, 0, 0, 0}, 0, record, 18, 4);
        System.arraycopy(new byte[] {127, 0, 0, 1}, 0, record, 22, 4);
    }

    /**
     * Binds UDP 127.0.0.1:9000 and TCP 127.0.0.1:9100 and starts serving them. On loopback only,
     * so searches broadcast to 255.255.255.255 elsewhere on this machine do not reach it.
     */
    public synchronized NetPrinterStandIn start() throws IOException {
        DatagramSocket udpSocket = new DatagramSocket(null);
        udpSocket.setReuseAddress(true);
        udpSocket.setBroadcast(true);
        udpSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
        udp = udpSocket;
        try {
            openPrintPort();
        } catch (IOException e) {
            udpSocket.close();
            throw e;
        }
        udpThread = new Thread(this::serveUdp, "net-printer-udp");
        udpThread.setDaemon(true);
        udpThread.start();
        return this;
    }

    private synchronized void openPrintPort() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PRINT_PORT));
        tcp = server;
        tcpThread = new Thread(() -> serveTcp(server), "net-printer-tcp");
        tcpThread.setDaemon(true);
        tcpThread.start();
    }

    /**
     * Closes the TCP print port and its open connections; discovery goes on, so a connect to the
     * printer is now refused.
     */
    public void closePrintPort() {
        ServerSocket server;
        List<Socket> open;
        synchronized (this) {
            server = tcp;
            tcp = null;
            open = new ArrayList<>(clients);
            clients.clear();
        }
        closeQuietly(server);
        for (Socket s : open) {
            closeQuietly(s);
        }
        join(tcpThread);
    }

    /** Stops both ports. */
    public void stop() {
        closePrintPort();
        DatagramSocket udpSocket;
        synchronized (this) {
            udpSocket = udp;
            udp = null;
        }
        if (udpSocket != null) {
            udpSocket.close();
        }
        join(udpThread);
    }

    /** A copy of the current 26-byte record. */
    public synchronized byte[] record() {
        return record.clone();
    }

    /**
     * Waits until at least count bytes have arrived on the print port, or timeoutMs has passed;
     * returns what arrived.
     */
    public synchronized byte[] awaitReceived(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return received.toByteArray();
    }

    /** Waits until at least count discovery asks have arrived, or timeoutMs has passed. */
    public synchronized List<byte[]> awaitAsks(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (asks.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return new ArrayList<>(asks);
    }

    /** Waits until at least count set-IP commands have arrived, or timeoutMs has passed. */
    public synchronized List<byte[]> awaitCommands(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (commands.size() < count && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return new ArrayList<>(commands);
    }

    /** How many TCP connections to the print port are open now. */
    public synchronized int openConnections() {
        return clients.size();
    }

    private void serveUdp() {
        DatagramSocket socket = udp;
        byte[] buffer = new byte[2048];
        while (socket != null && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (data.length == SET_IP_LENGTH && data[0] == 0x5A) {
                    applySetIp(data);
                } else {
                    byte[] reply;
                    synchronized (this) {
                        asks.add(data);
                        notifyAll();
                        reply = record.clone();
                    }
                    log("discovery ask from " + packet.getAddress().getHostAddress() + ": " + hex(data));
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), REPLY_PORT));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized void applySetIp(byte[] command) {
        commands.add(command);
        notifyAll();
        boolean mine = Arrays.equals(Arrays.copyOfRange(command, 19, 25), Arrays.copyOfRange(record, 2, 8));
        if (mine) {
            System.arraycopy(command, 1, record, 14, 4);
            System.arraycopy(command, 5, record, 18, 4);
            System.arraycopy(command, 15, record, 22, 4);
        }
        log("set-IP command " + hex(command) + (mine ? ", applied: record now " + hex(record) : ", not this MAC"));
    }

    private void serveTcp(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                }
                log("print connection from " + client.getInetAddress().getHostAddress());
                Thread reader = new Thread(() -> read(client), "net-printer-tcp-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void read(Socket client) {
        byte[] buffer = new byte[4096];
        try (InputStream in = client.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                synchronized (this) {
                    received.write(buffer, 0, n);
                    notifyAll();
                }
                log("received " + n + " bytes: " + hex(Arrays.copyOf(buffer, n)));
            }
        } catch (SocketException e) {
            // closed by closePrintPort() or by the app
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
            closeQuietly(client);
            log("print connection closed");
        }
    }

    private void log(String line) {
        if (verbose) {
            System.out.println("[net printer] " + line);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void join(Thread t) {
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the stand-in until the process is stopped, printing what arrives. */
    public static void main(String[] args) throws Exception {
        NetPrinterStandIn printer = new NetPrinterStandIn();
        printer.verbose = true;
        printer.start();
        System.out.println("[net printer] listening: discovery UDP " + DISCOVERY_PORT + " (replies to "
                + REPLY_PORT + "), print TCP 127.0.0.1:" + PRINT_PORT + "; record " + hex(printer.record()));
        Runtime.getRuntime().addShutdownHook(new Thread(printer::stop));
        Thread.currentThread().join();
    }
}
