/*
 * Stand-in for UsbSerialPort of usb-serial-for-android (com.hoho.android.usbserial.driver),
 * which is not served to this build. Written from the app's calls: open(UsbDeviceConnection),
 * setParameters(baud, dataBits, stopBits, parity), write(byte[], timeout) and close(). It drives a
 * CDC-ACM port through UsbDeviceConnection: SET_LINE_CODING on the control interface, bulk OUT on
 * the data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * One CDC-ACM port: its communication (control) interface, its data interface and the bulk OUT
 * endpoint that writes go to.
 */
public final class UsbSerialPort {

    /** setParameters stop bits: 1, 2, or 3 for 1.5. */
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_1_5 = 3;
    public static final int STOPBITS_2 = 2;

    /** setParameters parity, as the CDC bParityType byte (0 none, 1 odd, 2 even, 3 mark, 4 space). */
    public static final int PARITY_NONE = 0;

    /** Class request to an interface, host to device. */
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MS = 5000;

    private final UsbDevice device;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;

    UsbSerialPort(UsbDevice device, UsbInterface controlInterface, UsbInterface dataInterface,
                  UsbEndpoint writeEndpoint) {
        this.device = device;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.writeEndpoint = writeEndpoint;
    }

    /**
     * Claims both interfaces on the given connection; the connection is closed by close().
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Port already open");
        }
        if (connection == null) {
            throw new IOException("No connection to " + device.getDeviceName());
        }
        if (!connection.claimInterface(controlInterface, true)) {
            throw new IOException("Could not claim control interface " + controlInterface.getId());
        }
        // When a claim fails, the connection stays open and the port stays unopened, so the caller
        // must close it. The library's open closes the connection itself when opening fails.
        if (!connection.claimInterface(dataInterface, true)) {
            connection.releaseInterface(controlInterface);
            throw new IOException("Could not claim data interface " + dataInterface.getId());
        }
        this.connection = connection;
    }

    /**
     * Sends SET_LINE_CODING: 4-byte little-endian baud rate, stop bits (0 = 1, 1 = 1.5, 2 = 2),
     * parity and data bits.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        if (baudRate <= 0) {
            throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
        }
        if (dataBits < 5 || dataBits > 8) {
            throw new IllegalArgumentException("Invalid data bits: " + dataBits);
        }
        byte charFormat;
        switch (stopBits) {
            case STOPBITS_1: charFormat = 0; break;
            case STOPBITS_1_5: charFormat = 1; break;
            case STOPBITS_2: charFormat = 2; break;
            default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
        }
        if (parity < PARITY_NONE || parity > 4) {
            throw new IllegalArgumentException("Invalid parity: " + parity);
        }
        byte[] lineCoding = {
                (byte) (baudRate & 0xFF),
                (byte) ((baudRate >> 8) & 0xFF),
                (byte) ((baudRate >> 16) & 0xFF),
                (byte) ((baudRate >> 24) & 0xFF),
                charFormat,
                (byte) parity,
                (byte) dataBits
        };
        int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                controlInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS);
        if (result < 0) {
            throw new IOException("SET_LINE_CODING failed: " + result);
        }
    }

    /**
     * Writes all of src to the bulk OUT endpoint, in pieces of at most the endpoint's packet size.
     */
    public void write(byte[] src, int timeout) throws IOException {
        checkOpen();
        int packetSize = Math.max(writeEndpoint.getMaxPacketSize(), 1);
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(packetSize, src.length - offset);
            int written = connection.bulkTransfer(writeEndpoint, src, offset, length, timeout);
            if (written <= 0) {
                throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
            }
            offset += written;
        }
    }

    /**
     * Releases both interfaces and closes the connection.
     */
    public void close() throws IOException {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            throw new IOException("Port not open");
        }
        this.connection = null;
        connection.releaseInterface(dataInterface);
        connection.releaseInterface(controlInterface);
        connection.close();
    }

    private void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
    }
}
