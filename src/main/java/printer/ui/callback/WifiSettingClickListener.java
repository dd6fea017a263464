/*
 * Handles the buttons of the device Wi-Fi page by mode: 0 closes it, 1 sends the typed SSID and
 * password to the printer, 2 opens SearchBleActivity, and any other mode starts the page's Wi-Fi
 * connect flow once location permission and location services are in place. Before sending, mode 1
 * finds the network's frequency from the current connection or the scan list; for a 5 GHz network
 * it first asks for confirmation and routes the confirm button to a DialogChoiceListener that
 * holds the SSID and password.
 */
package printer.ui.callback;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.View;

import com.espressif.espblufi.ui.SearchBleActivity;
import app.util.AbstractHelper;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.log.CommandLogger;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;

import java.util.Iterator;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import telvovel.scan.DialogChoiceListener;

public final class WifiSettingClickListener implements View.OnClickListener {
    public final int mode;

    public final SettingDeviceWifiActivity activity;

    public WifiSettingClickListener(SettingDeviceWifiActivity settingDeviceWifiActivity, int mode) {
        this.mode = mode;
        activity = settingDeviceWifiActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingDeviceWifiActivity wifiActivity = activity;
        switch (mode) {
            case 0: {
                wifiActivity.finish();
                return;
            }
            case 1: {
                String ssid = wifiActivity.ssidEdit.getText().toString().trim();
                String password = wifiActivity.passwordEdit.getText().toString().trim();
                // Both values are trimmed, so an SSID of only spaces counts as empty; an empty
                // password is allowed.
                if (ssid.isEmpty()) {
                    AbstractHelper.showToast(wifiActivity, wifiActivity.getString(R.string.wifi_ssid_empty));
                    return;
                }
                WifiInfo connectionInfo;
                int frequency;
                // The live connection's frequency is used only when the typed SSID is the network
                // currently joined and Wi-Fi is on; otherwise -1 marks it as unknown.
                if (ssid.equals(wifiActivity.getCurrentSsid()) && wifiActivity.wifiManager.isWifiEnabled()
                        && (connectionInfo = wifiActivity.wifiManager.getConnectionInfo()) != null) {
                    frequency = connectionInfo.getFrequency();
                } else {
                    frequency = -1;
                }
                // 当前连接中找不到频率时，从扫描结果里查找该 SSID
                if (frequency == -1) {
                    Iterator iterator = wifiActivity.wifiList.iterator();
                    while (iterator.hasNext()) {
                        // The first scan result with the same SSID wins; if none matches,
                        // frequency stays -1 and the command is sent straight away.
                        ScanResult result = (ScanResult) iterator.next();
                        if (ssid.equals(result.SSID)) {
                            frequency = result.frequency;
                            break;
                        }
                    }
                }
                // Frequencies strictly between 4900 and 5900 MHz count as 5 GHz: 5180 shows the
                // warning dialog, while 2437 is sent at once.
                if (frequency > 4900 && frequency < 5900) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(wifiActivity);
                    String title = wifiActivity.getString(R.string.wifi_5g_tip);
                    builder.setTitle(title);
                    builder.setPositiveButton(wifiActivity.getString(R.string.dialog_confirm), new DialogChoiceListener(ssid, password, 3));
                    // Cancel has no listener, so it only closes the dialog and nothing is sent.
                    builder.setNegativeButton(wifiActivity.getString(R.string.dialog_cancel), null);
                    builder.show();
                } else {
                    CommandLogger.INSTANCE.connectWifi(ssid, password);
                }
                return;
            }
            case 2: {
                wifiActivity.startActivity(new Intent(view.getContext(), SearchBleActivity.class));
                return;
            }
            default: {
                int state = SettingDeviceWifiActivity.DEFAULT_VALUE;
                wifiActivity.getClass();
                // 0 is PERMISSION_GRANTED; otherwise the permission is requested with code 100 and
                // this click does nothing more.
                if (ContextCompat.checkSelfPermission(wifiActivity, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
                    ActivityCompat.requestPermissions(wifiActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    return;
                } else if (!wifiActivity.isLocationEnabled()) {
                    wifiActivity.showLocationDialog();
                    return;
                } else {
                    wifiActivity.startWifiConnect();
                    return;
                }
            }
        }
    }
}
