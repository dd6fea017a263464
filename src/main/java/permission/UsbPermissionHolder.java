package permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receivers of the connection pages in one class; mode picks the receiver and the type
 * of target.
 */
public final class UsbPermissionHolder extends BroadcastReceiver {

    public final int mode;
    public final Object target;

    public UsbPermissionHolder(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // One class serves several registrations. The mode fixed at construction must match the
        // registered actions and the type of target.
        switch (this.mode) {
            case 1: {
                // Classic discovery of the Bluetooth search screen (target = BluetoothIoManager):
                // each device found goes to the scan callback; the end of discovery is recorded and
                // turns the search screen's spinner off.
                app.bluetooth.BluetoothIoManager manager = (app.bluetooth.BluetoothIoManager) this.target;
                if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    android.bluetooth.BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                    // bleHelper may be unset when discovery broadcasts arrive. Found devices are
                    // then dropped.
                    if (device != null && manager.bleHelper != null) {
                        manager.bleHelper.onDeviceFound(device);
                    }
                } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    // Cleared even with no helper, so the manager's discovery flag follows the
                    // finished broadcast.
                    manager.discovering = false;
                    if (manager.bleHelper != null) {
                        manager.bleHelper.activity.stopScan();
                    }
                }
                break;
            }
            case 2: {
                // USB serial page (target = UsbSerialFragment): a serial device was attached or
                // detached. Detaching the device of the open port closes it; the port list is
                // rebuilt either way.
                app.printer.page.UsbSerialFragment fragment = (app.printer.page.UsbSerialFragment) this.target;
                usb.serialprinter.UsbSerialManager manager = usb.serialprinter.UsbSerialManager.instance;
                // "device" is the key of UsbManager.EXTRA_DEVICE. It is null for broadcasts that
                // carry no device.
                android.hardware.usb.UsbDevice device = intent.getParcelableExtra("device");
                if (android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())
                        && device != null && manager.isOpen()) {
                    usbinfo.UsbDeviceInfo open = usb.serialprinter.UsbSerialManager.parsePortPath(manager.portPath);
                    // The open port is matched by vendor and product id only, so detaching another
                    // unit of the same model also closes it.
                    if (open != null && open.vendorId == device.getVendorId()
                            && open.productId == device.getProductId()) {
                        manager.closePort();
                        fragment.showDisconnected();
                    }
                }
                // Runs for attach and detach alike, whether or not the port was closed.
                app.printer.page.UsbSerialFragment.refreshPortList(fragment);
                break;
            }
            default:
                throw new IllegalStateException("UsbPermissionHolder mode " + this.mode);
        }
    }
}
