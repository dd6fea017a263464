package androidx.emoji2.text;

/**
 * App code in a library package name (a merged Runnable, not emoji code): posted results of the
 * classic Bluetooth writer and of the photo print; mode picks the case and the types of a, b, c.
 */
public final class l_2 implements Runnable {

    public final Object a;
    public final Object b;
    public final Object c;
    public final int mode;

    public l_2(Object a, Object b, Object c, int mode) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (this.mode) {
            // CASES
            case 1: {
                // Classic Bluetooth write failed (a = BluetoothIoManager, b = the data, c = the
                // IOException): the link is lost, so it no longer counts as connected, and the page
                // shows why and reconnects.
                app.bluetooth.BluetoothIoManager manager = (app.bluetooth.BluetoothIoManager) this.a;
                manager.connected = false;
                manager.listener.sendMessageWithRetry(manager.context.getString(
                        com.pelterio.tool.printer.R.string.bt_write_failed, ((java.io.IOException) this.c).getMessage()));
                break;
            }
            case 2:
                // Photo print (a = PrintImageActivity, b = one copy's raster command as hex, c = the
                // copy loop's callback): the data goes to the current connection, then the loop
                // goes on with the next copy.
                com.pelterio.tool.printer.log.CommandLogger.INSTANCE.sendCommand("打印图片", (String) this.b);
                ((Runnable) this.c).run();
                break;
            default:
                throw new IllegalStateException("l_2 mode " + this.mode);
        }
    }
}
