package menu;

import app.bluetooth.BluetoothIoManager;

import com.pelterio.tool.printer.R;

import java.io.IOException;

/**
 * Posted reports of the classic Bluetooth link; mode picks the report and the types of target and
 * data.
 */
public final class MenuHolder implements Runnable {
    public final Object target;
    public final int mode;
    public final Object data;

    public MenuHolder(Object target, int mode, Object data) {
        this.target = target;
        this.mode = mode;
        this.data = data;
    }

    @Override
    public final void run() {
        // Only mode 4 exists. The casts of target and data depend on the mode, so a wrong pairing
        // throws ClassCastException.
        switch (mode) {
            case 4: {
                // 连接失败 (target = BluetoothIoManager, data = the IOException): the page shows why
                // and the listener schedules a reconnect.
                BluetoothIoManager manager = (BluetoothIoManager) target;
                // When getMessage() returns null, the formatted text shows "null" as the reason.
                manager.listener.sendMessageWithRetry(manager.context.getString(R.string.bt_connect_failed,
                        ((IOException) data).getMessage()));
                return;
            }
            default:
                throw new IllegalStateException("MenuHolder mode " + mode);
        }
    }
}
