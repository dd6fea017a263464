package clicks;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;

/**
 * Positive button of the Wi-Fi page's location dialog: opens the system location settings, where
 * the user can switch location services on for the Wi-Fi scan.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final SettingDeviceWifiActivity activity;

    public ConfirmClickListener(int mode, SettingDeviceWifiActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
