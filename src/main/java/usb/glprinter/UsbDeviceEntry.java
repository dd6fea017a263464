package usb.glprinter;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Represents a found USB printer, holding references to the device,
 * its interface, and the bulk-out endpoint.
 */
public final class UsbDeviceEntry {
    /**
     * findPrinters only keeps entries with usbInterface and a bulk OUT endpoint set.
     */
    public UsbDevice device;
    public UsbEndpoint endpoint;
    public UsbInterface usbInterface;
}
