/*
 * Shares one connection status and device name through DEFAULT. The status starts null and the
 * name empty.
 */
package app.printer.page;

import app.util.ConnStatus;

public final class DeviceState {

    public static final DeviceState DEFAULT;

    public ConnStatus connStatus;
    public String deviceName;

    static {
        var state = new DeviceState();
        state.deviceName = "";
        DEFAULT = state;
    }
}
