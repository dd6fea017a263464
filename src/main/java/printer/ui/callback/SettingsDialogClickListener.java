/*
 * Dialog button handler for the BLE search page that opens a system settings screen for a result.
 * Mode 0 opens Bluetooth settings with request code 1004, and any other mode opens location
 * settings with 1003. The dialog and the pressed button are not used.
 */
package printer.ui.callback;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

import app.bluetooth.BluetoothConnectionManager;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final SearchBlePrinterActivity activity;

    public SettingsDialogClickListener(SearchBlePrinterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ComponentActivity componentActivity = this.activity;
        switch (mode) {
            case 0: {
                int state = SearchBlePrinterActivity.NONE;
                componentActivity.getClass();
                // The outcome comes back to the activity's onActivityResult under request code
                // 1004, which is distinct from the 1003 used for location settings.
                componentActivity.startActivityForResult(BluetoothConnectionManager.getInstance().connected ? new Intent("android.settings.BLUETOOTH_SETTINGS") : new Intent("android.settings.BLUETOOTH_SETTINGS"), 1004);
                return;
            }
            default: {
                int state = SearchBlePrinterActivity.NONE;
                componentActivity.getClass();
                // Location settings return under request code 1003.
                componentActivity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 1003);
                return;
            }
        }
    }

}
