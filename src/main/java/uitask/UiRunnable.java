package uitask;

import app.bluetooth.DeviceInfo;

import printer.ui.callback.BluetoothScanCallback;

/**
 * Steps run on the UI thread; mode picks the step and the types of target and data.
 */
public final class UiRunnable implements Runnable {
    public final Object target;
    public final int mode;
    public final Object data;

    public UiRunnable(Object target, int mode, Object data) {
        this.target = target;
        this.mode = mode;
        this.data = data;
    }

    @Override
    public final void run() {
        // Only mode 7 exists here. Any other mode throws, so a mode with no case fails where the
        // step runs.
        switch (mode) {
            case 7:
                // A Bluetooth device found by the scan (target = BluetoothScanCallback, data = its
                // DeviceInfo): listed once per address.
                ((BluetoothScanCallback) target).activity.deviceAdapter.addItem((DeviceInfo) data);
                return;
            default:
                throw new IllegalStateException("UiRunnable mode " + mode);
        }
    }
}
