/*
 * Finds USB printers among the attached devices and manages one open connection to a chosen
 * printer. Each state change goes to the callback as a numeric code, the affected entry or null,
 * and the current message. findPrinters turns devices into entries. connect either opens the
 * chosen entry at once or asks for permission, registering a fresh UsbStateReceiver whose answer
 * later calls openConnection. disconnect releases and closes the connection. UsbStateReceiver
 * reads and changes target, connection and message directly, and context and usbManager must be
 * set before connect is called.
 */
package usb.glprinter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import items.ItemProvider;

import java.util.ArrayList;
import java.util.Collection;

import ui.compat.BluetoothDeviceHolder;

public final class UsbDeviceScanner {

    /**
     * Singleton instance.
     */
    public static final UsbDeviceScanner INSTANCE = new UsbDeviceScanner();

    public BluetoothDeviceHolder callback;
    public UsbDeviceConnection connection;
    public Context context;
    /**
     * Reason text sent with each state report; connect resets it to empty and disconnect replaces
     * it with its argument.
     */
    public String message = "";
    /**
     * Kind 1 makes this the attach/detach receiver, and keeping one instance lets the same object
     * be registered and later unregistered.
     */
    public final UsbStateReceiver receiver = new UsbStateReceiver(this, 1);
    public ItemProvider listener;
    public UsbManager usbManager;
    public UsbDeviceEntry target;

    /**
     * Returns at most one entry per device, in the collection's order; null or empty input gives
     * an empty list, never null.
     */
    public static ArrayList<UsbDeviceEntry> findPrinters(Collection<UsbDevice> collection) {
        ArrayList<UsbDeviceEntry> found = new ArrayList<>();

        if (collection != null && !collection.isEmpty()) {
            for (UsbDevice matchedDevice : collection) {
                for (int i = 0; i < matchedDevice.getInterfaceCount(); i++) {
                    UsbInterface intf = matchedDevice.getInterface(i);

                    // Only interfaces with class 7 and subclass 1 are considered; every other
                    // interface of the device is skipped.
                    if (intf.getInterfaceClass() == 7 && intf.getInterfaceSubclass() == 1) {
                        int[] vendorIds = {0x067B, 0x0416, 0x1CBE, 0x0483, 0x1FC9,
                                0x03EB, 0x2D37, 0x04B8, 0x5720, 0x6868};
                        int vendorId = matchedDevice.getVendorId();

                        boolean isKnownManufacturer = false;
                        for (int id : vendorIds) {
                            if (vendorId == id) {
                                isKnownManufacturer = true;
                                break;
                            }
                        }

                        boolean isPrinterByString = false;
                        if (!isKnownManufacturer) {
                            // For vendors not in the list, the device path, manufacturer and
                            // product names are joined and lowercased, so "Thermal PRINTER"
                            // matches; a null name is joined as the text null.
                            String description = (matchedDevice.getDeviceName() + " " +
                                    matchedDevice.getManufacturerName() + " " +
                                    matchedDevice.getProductName()).toLowerCase();
                            isPrinterByString = description.contains("print");
                        }

                        if (isKnownManufacturer || isPrinterByString) {
                            UsbDeviceEntry printer = new UsbDeviceEntry();
                            printer.device = matchedDevice;
                            printer.usbInterface = intf;

                            // Keeps an endpoint of type 2 whose direction is not 128; when several
                            // qualify, the last one wins.
                            for (int i2 = 0; i2 < intf.getEndpointCount(); i2++) {
                                UsbEndpoint endpoint = intf.getEndpoint(i2);
                                if (endpoint.getType() == 2 && endpoint.getDirection() != 128) {
                                    printer.endpoint = endpoint;
                                }
                            }

                            // An interface without such an endpoint is passed over and the next
                            // one is tried; after a match the break ends this device's interface
                            // loop.
                            if (printer.usbInterface != null && printer.endpoint != null) {
                                found.add(printer);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Connects to the given printer, requesting USB permission first if needed.
     */
    public final void connect(UsbDeviceEntry usbDeviceEntry) {
        this.message = "";
        // An open connection is closed first, which reports code 2 for the old target and clears
        // target before the new one is stored.
        if (this.connection != null) {
            disconnect("");
        }

        if (usbDeviceEntry == null) {
            BluetoothDeviceHolder callback = this.callback;
            if (callback != null) {
                callback.updateConnectionState(5, null, this.message);
            }
        } else {
            // Stored before asking for permission because the permission receiver reads target
            // when the answer arrives.
            this.target = usbDeviceEntry;
            UsbManager manager = this.usbManager;
            if (manager.hasPermission(usbDeviceEntry.device)) {
                openConnection();
            } else {
                Intent intent = new Intent("com.example.printer.USB_PERMISSION");
                PendingIntent broadcast = PendingIntent.getBroadcast(this.context, 0, intent, 67108864);
                IntentFilter intentFilter = new IntentFilter("com.example.printer.USB_PERMISSION");
                // Each request gets its own kind-0 receiver, which unregisters itself once the
                // answer arrives.
                UsbStateReceiver usbStateReceiver = new UsbStateReceiver(this, 0);
                if (Build.VERSION.SDK_INT >= 26) {
                    this.context.registerReceiver(usbStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.context.registerReceiver(usbStateReceiver, intentFilter);
                }
                manager.requestPermission(this.target.device, broadcast);
            }
        }
    }

    /**
     * Reports code 3 with the entry when the device opens and its interface is claimed, and code 4
     * otherwise; a missing target or device reports code 4 without opening anything.
     */
    public final void openConnection() {
        if (this.target == null || this.target.device == null) {
            BluetoothDeviceHolder callback = this.callback;
            if (callback != null) {
                callback.updateConnectionState(4, null, this.message);
                return;
            }
            return;
        }

        UsbManager usbManager = this.usbManager;
        UsbDevice device = this.target.device;
        this.connection = usbManager.openDevice(device);
        // If openDevice gives null, disconnect only clears target; if the claim fails, disconnect
        // closes the opened connection and reports code 2, then code 4 follows. Passing true lets
        // the claim detach a kernel driver bound to the interface.
        if (this.connection == null || !this.connection.claimInterface(this.target.usbInterface, true)) {
            disconnect("");
            BluetoothDeviceHolder callback2 = this.callback;
            if (callback2 != null) {
                callback2.updateConnectionState(4, null, this.message);
            }
        } else {
            BluetoothDeviceHolder callback3 = this.callback;
            if (callback3 != null) {
                callback3.updateConnectionState(3, this.target, this.message);
            }
        }
    }

    public final void disconnect(String message) {
        this.message = message;
        UsbDeviceConnection connection = this.connection;
        if (connection != null) {
            if (this.target != null) {
                try {
                    // Failures in release or close are printed and ignored, so the state report
                    // and clearing still happen.
                    connection.releaseInterface(this.target.usbInterface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                this.connection.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            this.connection = null;
            BluetoothDeviceHolder callback = this.callback;
            if (callback != null) {
                callback.updateConnectionState(2, this.target, this.message);
            }
        }
        // Cleared even when nothing was open, so a permission answer arriving afterwards makes the
        // receiver rescan for a printer.
        this.target = null;
    }

    /**
     * The attach/detach receiver, which the main screen registers while it is started.
     */
    public final UsbStateReceiver getReceiver() {
        return this.receiver;
    }

    public final void setCallback(BluetoothDeviceHolder callback) {
        this.callback = callback;
    }

}
