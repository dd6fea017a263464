/*
 * Handles two buttons of ConfigureOptionsActivity, chosen by mode: one starts a Wi-Fi scan and the
 * other turns the form into configure params. The scan path chains two steps. WifiScanCallback
 * kind 1 scans on an io thread, then TaskRunnable kind 0 runs on the main thread to dismiss the
 * progress dialog, clear the scanning flag and show the SSID chooser. The config path reads the
 * mode spinner, runs the activity's field checks for that mode and calls configure only when they
 * pass.
 */
package telvovel.scan;

import android.app.ProgressDialog;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.espressif.espblufi.ui.ConfigureOptionsActivity;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;
import params.BlufiConfigureParams;

/**
 * Click-listener of {@link ConfigureOptionsActivity}, selected by {@code mode}:
 *
 *  - {@link #SCAN_WIFI}: starts a Wi-Fi scan in the background via
 *    {@link WifiScanCallback} and, on the main thread, shows the found SSIDs
 *    in a chooser via {@link TaskRunnable}.
 *  - {@link #GENERATE_CONFIG}: validates the form for the chosen operation mode,
 *    builds a {@link BlufiConfigureParams} and passes it to
 *    {@link ConfigureOptionsActivity#configure}.
 */
public final class ConfigureClickHandler implements View.OnClickListener {

    static final int SCAN_WIFI = 0;
    static final int GENERATE_CONFIG = 1;

    public final ConfigureOptionsActivity owner;
    /**
     * Any value other than SCAN_WIFI takes the config path.
     */
    public final int mode;

    public ConfigureClickHandler(ConfigureOptionsActivity owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case SCAN_WIFI: {
                ConfigureOptionsActivity host = owner;
                // With Wi-Fi off only a toast is shown. While scanning is true a second click does
                // nothing, and TaskRunnable kind 0 sets the flag back to false.
                if (!host.wifiManager.isWifiEnabled()) {
                    Toast.makeText(host, 2131755094, Toast.LENGTH_SHORT).show();
                } else if (!host.scanning) {
                    host.scanning = true;
                    ProgressDialog progress = new ProgressDialog(host);
                    // Not cancelable, so the dialog stays until TaskRunnable dismisses it after
                    // the scan.
                    progress.setCancelable(false);
                    progress.setMessage(host.getString(2131755091));
                    progress.show();
                    WifiManager manager = host.wifiManager;
                    Objects.requireNonNull(manager, "item is null");
                    // Scan on a background scheduler, then show the results on the main thread
                    Observable source = Observable.just(manager);
                    Scheduler scheduler = Schedulers.io();
                    Objects.requireNonNull(scheduler, "scheduler is null");
                    // subscribeOn moves the startScan call and its 1.5 s sleep in WifiScanCallback
                    // onto an io thread, keeping the main thread free.
                    Observable subscribed = source.subscribeOn(scheduler);
                    WifiScanCallback scan = new WifiScanCallback(host, 1);
                    Observable observed = subscribed.doOnNext(scan).observeOn(AndroidSchedulers.mainThread());
                    TaskRunnable onComplete = new TaskRunnable(host, progress, 0);
                    observed.doOnComplete(onComplete).subscribe();
                }
                break;
            }

            case GENERATE_CONFIG:
            default: {
                // Errors from an earlier attempt are cleared before the checks run again.
                ConfigureOptionsActivity host = owner;
                ((TextInputEditText) host.softApForm.ssidInput).setError(null);
                ((TextInputEditText) host.softApForm.passwordInput).setError(null);
                ((AppCompatAutoCompleteTextView) host.stationForm.ssidInput).setError(null);
                BlufiConfigureParams params = null;
                BlufiConfigureParams firstParams = new BlufiConfigureParams();
                // OP_MODES maps the spinner position to an op mode. For example, a position whose
                // entry is 3 runs both the soft-AP check and the station check.
                int opMode = ConfigureOptionsActivity.OP_MODES[((Spinner) host.modeForm.modeSpinner).getSelectedItemPosition()];
                firstParams.opMode = opMode;
                switch (opMode) {
                    case 0:
                        params = firstParams;
                        break;
                    case 1:
                        if (host.checkStation(firstParams)) {
                            params = firstParams;
                        }
                        break;
                    case 2:
                        if (host.checkSoftAp(firstParams)) {
                            params = firstParams;
                        }
                        break;
                    case 3:
                        // && stops at a failed soft-AP check, so the station check runs only after
                        // the soft-AP fields pass.
                        if (host.checkSoftAp(firstParams)
                                && host.checkStation(firstParams)) {
                            params = firstParams;
                        }
                        break;
                }
                // An op mode outside 0 to 3, or a failed check, leaves params null and only logs a
                // warning.
                if (params == null) {
                    Log.w(host.log.tag, "Generate configure params null");
                } else {
                    host.configure(params);
                }
                break;
            }
        }
    }
}
