package listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.util.ActivityResultHandler;

/**
 * Button listener of the photo sheet's dialogs; mode picks the action. Mode 3 is "go to settings"
 * of the permission dialog: it opens this app's details page in the system settings, where the
 * refused permission can be granted.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ActivityResultHandler handler;

    public DialogActionListener(int mode, ActivityResultHandler handler) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 3: {
                Context context = this.handler.context;
                // The package: URI with this app's package name opens this app's own details page
                // rather than a general settings list.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                // Started from the handler's context. The dialog is dismissed only if
                // startActivity returns without throwing.
                context.startActivity(intent);
                dialogInterface.dismiss();
                break;
            }
            default:
                // Only mode 3 is handled; any other mode throws.
                throw new IllegalStateException("DialogActionListener mode " + this.mode);
        }
    }
}
