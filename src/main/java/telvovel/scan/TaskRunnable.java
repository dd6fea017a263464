/*
 * Completes Wi-Fi scans on the UI side for two screens. It either fills an activity's wifiList
 * from a result list, or turns an already filled wifiList into a single-choice SSID dialog. In
 * ConfigureClickHandler and CallbackDispatcher it runs as an RxJava completion action after
 * observeOn has moved it to the main thread. The chooser builds items in wifiList order, and
 * DialogChoiceListener kind 1 later reads wifiList at the chosen position, so the two must line
 * up.
 */
package telvovel.scan;

import android.app.ProgressDialog;
import android.net.wifi.ScanResult;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.util.AbstractHelper;

import com.espressif.espblufi.ui.ConfigureOptionsActivity;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Action;

/**
 * Main-thread continuation of a background Wi-Fi scan.
 *
 * Roles, keyed by {@link #kind}:
 *
 *  - {@link #APPLY_WIFI_SCAN} (kind == 0): dismisses the progress dialog and shows
 *    the SSIDs from {@link ConfigureOptionsActivity#wifiList} in a single-choice
 *    dialog, preselecting the SSID already entered.
 *  - {@link #REFRESH_WIFI_TABLE} (kind == 1): copies the scan results into
 *    {@link ConfigureOptionsActivity#wifiList}, rebuilds the autocomplete SSIDs from
 *    the saved ones plus the scanned ones and refreshes their adapter.
 *  - {@link #SETTING_DEVICE_WIFI_AP_LIST} (kind == 2): same chooser as kind 0 for
 *    {@link SettingDeviceWifiActivity}.
 *  - otherwise: copies the scan results into {@link SettingDeviceWifiActivity#wifiList}.
 */
public final class TaskRunnable implements Action {

    private static final int APPLY_WIFI_SCAN = 0;
    private static final int REFRESH_WIFI_TABLE = 1;
    private static final int SETTING_DEVICE_WIFI_AP_LIST = 2;

    public final AppCompatActivity activity;
    public final int kind;
    /**
     * A ProgressDialog for kinds 0 and 2, and a List of ScanResult for kind 1 and the default
     * kind.
     */
    public final Object payload;

    public TaskRunnable(AppCompatActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        AppCompatActivity activity = this.activity;
        switch (kind) {
            case APPLY_WIFI_SCAN: {
                ConfigureOptionsActivity configActivity = (ConfigureOptionsActivity) activity;
                // The flag is cleared before the empty-list check, so a scan that found nothing
                // still allows a new scan.
                configActivity.scanning = false;
                ((ProgressDialog) payload).dismiss();
                // -1 leaves no row checked in setSingleChoiceItems when the typed SSID matches no
                // scan result.
                int previousSelection = -1;
                int wifiSize = configActivity.wifiList.size();
                if (wifiSize == 0) {
                    Toast.makeText(configActivity, 2131755092, Toast.LENGTH_SHORT).show();
                    break;
                }
                String previousSsid = ((AppCompatAutoCompleteTextView) (configActivity.stationForm.ssidInput)).getText()
                        .toString();
                String[] items = new String[wifiSize];
                for (int j = 0; j < wifiSize; j++) {
                    String s = ((ScanResult) configActivity.wifiList.get(j)).SSID;
                    items[j] = s;
                    // Example: for SSIDs Home, Office, Home, typing Office gives 1, and typing
                    // Home gives 2 because the later match wins.
                    if (previousSsid.equals(s)) {
                        previousSelection = j;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(configActivity);
                DialogChoiceListener listener = new DialogChoiceListener(configActivity, items, 1);
                builder.setSingleChoiceItems(items, previousSelection, listener);
                builder.show();
                break;
            }

            case REFRESH_WIFI_TABLE: {
                ConfigureOptionsActivity configActivity = (ConfigureOptionsActivity) activity;
                // Clearing before addAll replaces the previous scan instead of appending to it.
                configActivity.wifiList.clear();
                configActivity.wifiList.addAll((List) payload);
                configActivity.autoCompleteSsids.clear();
                // The keySet view of savedPasswords supplies the first autocomplete entries and is
                // also the set that CallbackDispatcher.test checks, so a saved SSID appears only
                // once.
                Set blacklist = configActivity.savedPasswords.keySet();
                configActivity.autoCompleteSsids.addAll(blacklist);
                ArrayList list = configActivity.wifiList;
                Objects.requireNonNull(list, "source is null");
                // Add the scanned SSIDs that are not saved yet
                Observable source = Observable.fromIterable(list);
                CallbackDispatcher filter = new CallbackDispatcher(0, blacklist);
                Observable filtered = source.filter(filter);
                WifiScanCallback addSsid = new WifiScanCallback(configActivity, 0);
                // This chain has no scheduler, so it runs to completion here, and the adapter is
                // notified only after every SSID has been added.
                filtered.doOnNext(addSsid).subscribe();
                configActivity.autoCompleteAdapter.notifyDataSetChanged();
                break;
            }

            case SETTING_DEVICE_WIFI_AP_LIST: {
                SettingDeviceWifiActivity settingActivity = (SettingDeviceWifiActivity) activity;
                // Same order as kind 0: the connecting flag is cleared and the dialog is dismissed
                // even when no networks were found.
                settingActivity.connecting = false;
                ((ProgressDialog) payload).dismiss();
                int previousSelection = -1;
                int wifiSize = settingActivity.wifiList.size();
                if (wifiSize == 0) {
                    AbstractHelper.showToast(settingActivity, settingActivity.getString(2131755319));
                } else {
                    String previousSsid = settingActivity.ssidEdit.getText().toString();
                    String[] items = new String[wifiSize];
                    for (int i2 = 0; i2 < wifiSize; i2++) {
                        String s = ((ScanResult) settingActivity.wifiList.get(i2)).SSID;
                        items[i2] = s;
                        if (previousSsid.equals(s)) {
                            previousSelection = i2;
                        }
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(settingActivity);
                    // Kind 2 of DialogChoiceListener writes the chosen item into ssidEdit.
                    DialogChoiceListener listener = new DialogChoiceListener(settingActivity, items, 2);
                    builder.setSingleChoiceItems(items, previousSelection, listener);
                    builder.show();
                }
                break;
            }

            default: {
                // Clears and refills the existing list object instead of assigning a new one.
                SettingDeviceWifiActivity settingActivity = (SettingDeviceWifiActivity) activity;
                settingActivity.wifiList.clear();
                // Receives the deduplicated list built in CallbackDispatcher.accept.
                settingActivity.wifiList.addAll((List) payload);
                break;
            }
        }
    }
}
