package telvovel.scan;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.espressif.espblufi.ui.ConfigureOptionsActivity;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Consumer used by the Wi-Fi scan of {@link ConfigureOptionsActivity}:
 *
 *  - {@link #ADD_SSID} (kind == 0): adds the SSID of a scan result to
 *    {@link ConfigureOptionsActivity#autoCompleteSsids}.
 *  - {@link #TRIGGER_SCAN} (kind == 1): fires WifiManager.startScan(),
 *    sleeps for 1.5 s and then calls {@link ConfigureOptionsActivity#updateWifi()}.
 */
public final class WifiScanCallback implements Consumer {

    private static final int ADD_SSID = 0;
    private static final int TRIGGER_SCAN = 1;

    public final ConfigureOptionsActivity activity;
    public final int kind;

    public WifiScanCallback(ConfigureOptionsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        ConfigureOptionsActivity activity = this.activity;
        switch (kind) {
            case ADD_SSID:
                ScanResult result = (ScanResult) value;
                // No duplicate check happens here. TaskRunnable kind 1 filters the results before
                // they reach this consumer.
                activity.autoCompleteSsids.add(result.SSID);
                break;
            case TRIGGER_SCAN:
            default:
                WifiManager wifiManager = (WifiManager) value;
                // startScan returns before results exist. The 1.5 s sleep blocks this thread so
                // that updateWifi reads fresh results. If the sleep is interrupted, the update
                // still runs.
                wifiManager.startScan();
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.updateWifi();
                break;
        }
    }
}
