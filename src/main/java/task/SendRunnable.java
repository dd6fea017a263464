package task;

/**
 * Posted results of the classic Bluetooth writer and of the photo print (a merged Runnable); mode
 * picks the case and the types of owner, data and extra.
 */
public final class SendRunnable implements Runnable {

    public final Object owner;
    public final Object data;
    public final Object extra;
    public final int mode;

    public SendRunnable(Object owner, Object data, Object extra, int mode) {
        this.owner = owner;
        this.data = data;
        this.extra = extra;
        this.mode = mode;
    }

    @Override
    public void run() {
        // The mode fixes the types of owner, data and extra. A mismatch shows up as a
        // ClassCastException when this runs, not when it is posted.
        switch (this.mode) {
            case 1: {
                // Classic Bluetooth write failed (owner = BluetoothIoManager, data = the data,
                // extra = the IOException): the link is lost, so it no longer counts as connected,
                // and the page shows why and reconnects.
                app.bluetooth.BluetoothIoManager manager = (app.bluetooth.BluetoothIoManager) this.owner;
                // Cleared before the page is told, so anything that checks the manager after the
                // message already sees the link as down.
                manager.connected = false;
                manager.listener.sendMessageWithRetry(manager.context.getString(
                        com.pelterio.tool.printer.R.string.bt_write_failed, ((java.io.IOException) this.extra).getMessage()));
                break;
            }
            case 2:
                // Photo print (owner = PrintImageActivity, data = one copy's raster command as hex,
                // extra = the copy loop's callback): the data goes to the current connection, then
                // the loop goes on with the next copy.
                com.pelterio.tool.printer.log.CommandLogger.INSTANCE.sendCommand("打印图片", (String) this.data);
                ((Runnable) this.extra).run();
                break;
            default:
                // Any other mode is a wiring error and fails loudly where the runnable runs.
                throw new IllegalStateException("SendRunnable mode " + this.mode);
        }
    }
}
