package printer.ui.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Dialog buttons that open a settings screen; mode picks the screen and the type of target.
 */
public final class PermissionSettingsListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public PermissionSettingsListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 4: {
                // Permissions denied on the Bluetooth search screen (target = BluetoothScanCallback):
                // the app's own settings page, where they can be allowed. It returns with 1003,
                // which checks the permissions again and scans.
                BluetoothScanCallback callback = (BluetoothScanCallback) target;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", callback.activity.getPackageName(), null));
                // Started for a result so the screen learns when the user returns. 1003 must match
                // the code its result handler checks.
                callback.activity.startActivityForResult(intent, 1003);
                return;
            }
            default:
                // Only mode 4 is handled; any other mode throws.
                throw new IllegalStateException("PermissionSettingsListener mode " + mode);
        }
    }
}
