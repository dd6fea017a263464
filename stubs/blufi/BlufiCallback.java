package blufi;

import java.util.List;

import params.DeviceStatus;
import params.ScanResult;
import params.VersionResponse;

/**
 * Stand-in for the callback base of Espressif's BluFi client library (not served): what
 * {@link BlufiClient} reports. Calls come on the Bluetooth binder thread. A status of 0 is
 * success; a failed write reports the GATT status (or -1 when the write could not start).
 */
public abstract class BlufiCallback {

    /** The GATT link came up ({@code connected}) or went down. */
    public abstract void onGattConnectionChange(BlufiClient client, int status, boolean connected);

    /** The BluFi service was found and its notifications enabled ({@code ready}), or not. */
    public abstract void onGattPrepared(BlufiClient client, boolean ready);

    public abstract void onPostConfigureParams(BlufiClient client, int status);

    public abstract void onDeviceScanResult(BlufiClient client, int status, List<ScanResult> results);

    public abstract void onDeviceStatusResponse(BlufiClient client, int status, DeviceStatus response);

    public abstract void onDeviceVersionResponse(BlufiClient client, int status, VersionResponse response);

    public abstract void onPostCustomDataResult(BlufiClient client, int status, byte[] data);

    public abstract void onReceiveCustomData(BlufiClient client, int status, byte[] data);
}
