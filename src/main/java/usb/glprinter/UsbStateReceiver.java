/*
 * Serves two roles chosen by kind: kind 0 handles the answer to a permission request made by
 * UsbDeviceScanner.connect, and any other kind watches attach and detach broadcasts. Both roles
 * work on the scanner's public fields directly and hand off to its openConnection or disconnect.
 */
package usb.glprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import items.ItemProvider;

import java.util.ArrayList;
import java.util.HashMap;

import ui.compat.BluetoothDeviceHolder;

/**
 * BroadcastReceiver for USB state changes.
 * Handles USB device attach/detach and permission granting.
 */
public final class UsbStateReceiver extends BroadcastReceiver {

    public final int kind;

    public final UsbDeviceScanner printer;

    /**
     * @param printer  The UsbDeviceScanner instance.
     * @param kind 0 for permission receiver, any other value for attach/detach receiver.
     */
    public UsbStateReceiver(UsbDeviceScanner printer, int kind) {
        this.kind = kind;
        this.printer = printer;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                // Permission receiver logic
                if (intent.getAction().equals("com.example.printer.USB_PERMISSION")) {
                    // Each request registers its own receiver, so it leaves once it has its answer.
                    context.unregisterReceiver(this);
                    UsbDeviceScanner printer = this.printer;
                    // If target was cleared before the answer came, for example by a disconnect,
                    // the attached devices are scanned again and the first printer found becomes
                    // target; when none is found it stays null.
                    if (printer.target == null) {

                        HashMap<String, UsbDevice> deviceList = printer.usbManager.getDeviceList();
                        if (!deviceList.isEmpty()) {
                            ArrayList<UsbDeviceEntry> foundDevices = UsbDeviceScanner.findPrinters(deviceList.values());
                            if (foundDevices.size() > 0) {
                                printer.target = foundDevices.get(0);
                            }
                        }
                    }

                    // The decision asks UsbManager for the permission instead of reading the
                    // broadcast's grant flag, and stays false when there is no target.
                    boolean hasPermission = false;
                    UsbDeviceEntry usbDeviceEntry = printer.target;
                    if (usbDeviceEntry != null) {
                        hasPermission = printer.usbManager.hasPermission(usbDeviceEntry.device);
                    }

                    if (hasPermission) {
                        printer.openConnection();
                    } else {
                        BluetoothDeviceHolder callback = printer.callback;
                        if (callback != null) {
                            // Code 6 covers both a refused permission and the case where no
                            // printer could be chosen.
                            callback.updateConnectionState(6, null, printer.message);
                        }
                    }
                }
                break;

            default:
                // Attach/detach receiver logic
                String action = intent.getAction();
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDeviceScanner scanner = this.printer;
                    ItemProvider itemProvider = scanner.listener;

                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDeviceScanner scanner = this.printer;
                    ItemProvider itemProvider2 = scanner.listener;
                    UsbDeviceEntry usbDeviceEntry2 = scanner.target;

                    // Only detaching the device held in target ends the connection; detaching any
                    // other device leaves the scanner untouched.
                    if (usbDeviceEntry2 != null && usbDevice.equals(usbDeviceEntry2.device)) {
                        scanner.disconnect("");
                    }
                }

                break;
        }
    }


}
