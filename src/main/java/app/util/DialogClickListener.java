/*
 * Click handler for the three buttons of ActivityResultHandler, its mode fixed at construction.
 * Mode 0 starts a photo capture, mode 1 an album pick, and anything else dismisses. Both picture
 * flows fail fast when the sheet has no activity. They then either ask permissionRequester for
 * missing permissions or act at once. The request codes 100, 101 and 104 match the cases
 * handlePermissionResult handles.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.ContextCompat;

public final class DialogClickListener implements View.OnClickListener {
    public final ActivityResultHandler dialog;
    public final int mode;

    public DialogClickListener(ActivityResultHandler activityResultHandler, int i) {
        this.mode = i;
        this.dialog = activityResultHandler;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String str;
        int i = this.mode;
        if (i == 0) {
            ActivityResultHandler activityResultHandler = this.dialog;
            if (activityResultHandler.activity == null) {
                ActivityLauncher activityLauncher = activityResultHandler.callback;
                if (activityLauncher != null) {
                    activityLauncher.onResult(false, null);
                }
                activityResultHandler.dismiss();
                return;
            }
            Context context = activityResultHandler.context;
            // 0 is PERMISSION_GRANTED. Without the camera permission, API 32 and below also asks
            // for storage write in the same request, so code 100 covers both.
            if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != 0) {
                int i2 = Build.VERSION.SDK_INT;
                PermissionCallback permissionCallback = activityResultHandler.permissionRequester;
                if (i2 <= 32) {
                    permissionCallback.requestPermissions(new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
                    return;
                } else {
                    permissionCallback.requestPermissions(new String[]{"android.permission.CAMERA"}, 100);
                    return;
                }
            }
            // When the camera permission is held but storage write is missing on API 32 and below,
            // only that permission is requested, under code 104.
            if (Build.VERSION.SDK_INT <= 32 && ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                activityResultHandler.permissionRequester.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 104);
                return;
            } else {
                activityResultHandler.dispatchTakePicture();
                return;
            }
        }
        // Mode 2, the cancel button, and any other value only dismiss.
        if (i != 1) {
            this.dialog.dismiss();
            return;
        }
        ActivityResultHandler activityResultHandler2 = this.dialog;
        if (activityResultHandler2.activity == null) {
            ActivityLauncher activityLauncher2 = activityResultHandler2.callback;
            if (activityLauncher2 != null) {
                activityLauncher2.onResult(false, null);
            }
            activityResultHandler2.dismiss();
            return;
        }
        // API 33 introduced READ_MEDIA_IMAGES for image access; older levels use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= 33) {
            str = "android.permission.READ_MEDIA_IMAGES";
        } else {
            str = "android.permission.READ_EXTERNAL_STORAGE";
        }
        // Without that permission, a request under code 101 is made if a requester exists; the
        // sheet stays open either way.
        if (ContextCompat.checkSelfPermission(activityResultHandler2.context, str) != 0) {
            PermissionCallback permissionCallback2 = activityResultHandler2.permissionRequester;
            if (permissionCallback2 != null) {
                permissionCallback2.requestPermissions(new String[]{str}, 101);
                return;
            }
            return;
        }
        // With the permission, the picker launches under code 103, and the sheet dismisses even if
        // no launcher is set.
        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        FileChooserCallback fileChooserCallback = activityResultHandler2.launcher;
        if (fileChooserCallback != null) {
            fileChooserCallback.launch(intent, 103);
        }
        activityResultHandler2.dismiss();
    }
}
