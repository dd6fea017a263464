/*
 * Builds fake UsbDevice objects for the USB page tests from configurations, interfaces and
 * endpoints. It also shadows UsbDeviceConnection to record line coding, the endpoint of bulk
 * writes and closing. Tests attach the devices through the USB manager shadow, and the app's
 * connections to them are then RecordingConnection instances. lineCoded lists those connections in
 * the order they received SET_LINE_CODING, so its last entry is the port opened most recently.
 */
package app.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * USB devices for the USB page tests, and a connection shadow that also keeps what the framework
 * shadow drops: the SET_LINE_CODING data, the endpoint of the last bulk write and whether it was
 * closed. Written bytes still go to getOutgoingDataStream().
 */
public final class UsbTestDevices {

    /**
     * Maximum packet size is fixed at 64 and interval at 0; type is a UsbConstants transfer type
     * such as bulk, which is 2.
     */
    static UsbEndpoint endpoint(int address, int type) {
        return new UsbEndpoint(address, type, 64, 0);
    }

    static UsbInterface usbInterface(int id, int cls, int subclass, UsbEndpoint... endpoints) {
        // Alternate setting and protocol are 0 and the interface has no name, so only id, class,
        // subclass and endpoints vary.
        UsbInterface intf = new UsbInterface(id, 0, null, cls, subclass, 0);
        intf.setEndpoints(endpoints);
        return intf;
    }

    static UsbDevice device(String name, int vendorId, int productId, String product, UsbInterface... interfaces) {
        // Every device gets one configuration, id 1, that holds all the given interfaces.
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", product, "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** A printer-class interface (7/1) with bulk IN 0x81 and bulk OUT 0x01. */
    static UsbDevice printer(String name, int vendorId, String product) {
        return device(name, vendorId, 0x5011, product, usbInterface(0, 7, 1,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK)));
    }

    /** A CDC-ACM port: communication interface 2/2, then data interface 10 with bulk IN/OUT. */
    static UsbDevice cdcAcm(String name, int vendorId, int productId) {
        return device(name, vendorId, productId, "Serial", usbInterface(0, 2, 2,
                endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT)), usbInterface(1, 10, 0,
                endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK)));
    }

    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        /** Every connection that received SET_LINE_CODING, in order. */
        static final List<RecordingConnection> lineCoded = new ArrayList<>();

        /**
         * Copy of the data of the latest SET_LINE_CODING, null until one arrives.
         */
        byte[] lineCoding;
        /**
         * The index argument of that request, which is the interface number, or -1 until one
         * arrives.
         */
        int lineCodingInterface = -1;
        /**
         * Address of the endpoint of the latest bulk transfer, or -1 before any.
         */
        int lastEndpoint = -1;
        boolean closed;

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            // 0x21 is a class request from host to an interface and 0x20 is SET_LINE_CODING; every
            // other control request is ignored. The buffer is copied so later changes to the
            // caller's array do not alter the record.
            if (requestType == 0x21 && request == 0x20) {
                lineCoding = Arrays.copyOf(buffer, length);
                lineCodingInterface = index;
                // A connection configured twice is added twice, which keeps lineCoded in call
                // order.
                lineCoded.add(this);
            }
            // Every control transfer reports all its bytes as sent, so the code under test sees
            // success.
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // The address is recorded before delegating, so written bytes still land in the
            // outgoing stream that written() reads.
            lastEndpoint = endpoint.getAddress();
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            lastEndpoint = endpoint.getAddress();
            return super.bulkTransfer(endpoint, buffer, length, timeout);
        }

        @Implementation
        protected void close() {
            // Only sets the flag that tests check after a disconnect, a port change or a detach.
            closed = true;
        }

        /** The bytes written so far and not yet read. */
        byte[] written() throws Exception {
            java.io.InputStream in = getOutgoingDataStream();
            byte[] data = new byte[in.available()];
            // read returns -1 at end of stream, so the copy length is clamped at 0.
            int n = in.read(data);
            return Arrays.copyOf(data, Math.max(n, 0));
        }
    }

    private UsbTestDevices() {
    }
}
