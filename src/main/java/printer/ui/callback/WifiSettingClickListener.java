package printer.ui.callback;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.View;

import com.espressif.espblufi.ui.SearchBleActivity;
import app.util.AbstractHelper;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.debug_code.CommandLogger;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;

import java.util.Iterator;

import alertcontroller.AlertParams;
import alertdialog.AlertBuilder;
import compat.PermissionCompat;
import listener.ConfirmClickListener;

/**
 * Mode 0 closes the screen, mode 1 sends Wi-Fi credentials, mode 2 opens the BLE search screen,
 * any other mode starts a Wi-Fi scan after permission and location checks.
 */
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
                String ssid = wifiActivity.ssidInput.getText().toString().trim();
                String password = wifiActivity.passwordInput.getText().toString().trim();
                // An empty SSID is rejected before any lookup; the password may be empty.
                if (ssid.isEmpty()) {
                    AbstractHelper.showToast(wifiActivity, wifiActivity.getString(R.string.wifi_ssid_empty));
                    return;
                }
                WifiInfo connectionInfo;
                int frequency;
                // The live connection frequency is used only when the SSID is the one currently
                // connected and Wi-Fi is on.
                if (ssid.equals(wifiActivity.getCurrentSsid()) && wifiActivity.wifiManager.isWifiEnabled()
                        && (connectionInfo = wifiActivity.wifiManager.getConnectionInfo()) != null) {
                    frequency = connectionInfo.getFrequency();
                } else {
                    frequency = -1;
                }
                // 当前连接中找不到频率时，从扫描结果里查找该 SSID
                if (frequency == -1) {
                    // The first scan result with a matching SSID wins; with no match frequency
                    // stays -1 and the credentials are sent directly.
                    Iterator iterator = wifiActivity.scanResults.iterator();
                    while (iterator.hasNext()) {
                        ScanResult result = (ScanResult) iterator.next();
                        if (ssid.equals(result.SSID)) {
                            frequency = result.frequency;
                            break;
                        }
                    }
                }
                // 4900 to 5900 MHz covers the 5 GHz band, e.g. 5180 warns while 2437 does not.
                if (frequency > 4900 && frequency < 5900) {
                    AlertBuilder builder = new AlertBuilder(wifiActivity);
                    String title = wifiActivity.getString(R.string.wifi_5g_tip);
                    AlertParams params = (AlertParams) builder.params;
                    params.title = title;
                    // The user must confirm before a 5 GHz network is sent; cancel simply closes
                    // the dialog.
                    builder.setPositiveButton(wifiActivity.getString(R.string.dialog_confirm), new ConfirmClickListener(ssid, password, 3));
                    params.negativeButtonText = wifiActivity.getString(R.string.dialog_cancel);
                    params.negativeButtonListener = null;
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
                int state = SettingDeviceWifiActivity.STATE;
                wifiActivity.getClass();
                // Fine location permission is requested first, code 100; the scan only starts once
                // permission and location services are both available.
                if (PermissionCompat.checkSelfPermission(wifiActivity, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
                    PermissionCompat.requestPermissions(wifiActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                    return;
                } else if (!wifiActivity.isLocationEnabled()) {
                    wifiActivity.requestLocationService();
                    return;
                } else {
                    wifiActivity.startWifiScan();
                    return;
                }
            }
        }
    }
}
