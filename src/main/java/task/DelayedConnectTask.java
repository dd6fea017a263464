package task;

/**
 * Posted connection steps in one Runnable; mode picks the step and the types of owner and data.
 */
public final class DelayedConnectTask implements Runnable {

    public final Object owner;
    public final Object data;
    public final int mode;
    public final boolean flag;

    public DelayedConnectTask(Object owner, Object data, int mode, boolean flag) {
        this.owner = owner;
        this.data = data;
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 8:
                // Reconnect of the Bluetooth page (owner = its PrinterStatusNotifier, data = the
                // classic DeviceInfo that failed): the classic connect runs again.
                new app.printer.page.DeviceConnectRunnable(((app.printer.page.PrinterStatusNotifier) this.owner).fragment,
                        (app.bluetooth.DeviceInfo) this.data, 1).run();
                break;
            case 7:
                // A reply to the network discovery ask (owner = the search screen's
                // BluetoothDeviceHolder, data = the datagram): parsed and listed once.
                ((ui.compat.BluetoothDeviceHolder) this.owner).addNetDevice(app.net.NetDevice.parse((byte[]) this.data));
                break;
            default:
                throw new IllegalStateException("DelayedConnectTask mode " + this.mode);
        }
    }
}
