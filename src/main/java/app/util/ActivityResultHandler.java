/*
 * Bottom sheet with camera, album and cancel buttons that drives image acquisition. Clicks go
 * through DialogClickListener, which either asks permissionRequester for missing permissions or
 * acts at once. Camera capture writes to a temp file exposed as a content URI and launches with
 * request code 102, while album picks use 103. handlePermissionResult and handleActivityResult
 * take the answers and report to callback. imagePath links the two halves, so createImageFile must
 * run before a 102 result arrives.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.pelterio.tool.printer.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import listeners.DialogActionListener;
import printer.handlers.DialogButtonListener;
import provider.FileRoots;

public final class ActivityResultHandler extends BottomSheetDialog {
    /**
     * Only checked for null; a null value makes both picture buttons report failure and dismiss
     * the sheet.
     */
    public Activity activity;
    public ActivityLauncher callback;
    public final Context context;
    /**
     * Starts intents for results; when it is null, the dispatch methods still dismiss the sheet
     * without launching anything.
     */
    public FileChooserCallback launcher;
    public PermissionCallback permissionRequester;
    /**
     * Set by createImageFile and reported on a successful 102 result.
     */
    public String imagePath;

    public ActivityResultHandler(Context context) {
        super(context);
        this.context = context;
        LocaleHelper.INSTANCE.getClass();
        LocaleHelper.initLanguage(context);
        View viewInflate = LayoutInflater.from(context).inflate(R.layout.dialog_camera, (ViewGroup) null);
        TextView textView = (TextView) viewInflate.findViewById(R.id.take_camera_button);
        TextView textView2 = (TextView) viewInflate.findViewById(R.id.photo_album_button);
        TextView textView3 = (TextView) viewInflate.findViewById(R.id.cancel_button);
        // Mode 0 runs the camera flow, mode 1 the album flow, and mode 2 only dismisses.
        textView.setOnClickListener(new DialogClickListener(this, 0));
        textView2.setOnClickListener(new DialogClickListener(this, 1));
        textView3.setOnClickListener(new DialogClickListener(this, 2));
        setContentView(viewInflate);
        setOnShowListener(new BottomSheetShowListener());
    }

    /**
     * Creates an empty file in the app's external Pictures directory, named JPEG_ plus a
     * yyyyMMdd_HHmmss timestamp, an underscore, random characters from createTempFile, then .jpg.
     * Its absolute path is remembered in imagePath.
     */
    public final File createImageFile() throws IOException {
        File fileCreateTempFile = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_", ".jpg", this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        this.imagePath = fileCreateTempFile.getAbsolutePath();
        return fileCreateTempFile;
    }

    /**
     * Does nothing, with no callback, when no activity resolves the IMAGE_CAPTURE intent. A
     * failure to create the file reports failure and leaves the sheet open.
     */
    public final void dispatchTakePicture() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        Context context = this.context;
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Map.Entry entry = null;
            File file;
            try {
                file = createImageFile();
            } catch (IOException unused) {
                ActivityLauncher activityLauncher = this.callback;
                if (activityLauncher != null) {
                    activityLauncher.onResult(false, null);
                }
                file = null;
            }
            if (file != null) {
                FileRoots fileRoots = FileRoots.load(context, context.getPackageName() + ".fileprovider");
                String canonicalPath;
                try {
                    canonicalPath = file.getCanonicalPath();
                } catch (IOException unused) {
                    throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
                }
                // Pick the configured root with the longest path that contains the file
                for (Map.Entry rootEntry : fileRoots.roots.entrySet()) {
                    String rootPath = ((File) rootEntry.getValue()).getPath();
                    if (FileRoots.isUnderRoot(canonicalPath, rootPath)
                            && (entry == null || rootPath.length() > ((File) entry.getValue()).getPath().length())) {
                        entry = rootEntry;
                    }
                }
                if (entry == null) {
                    throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
                }
                String rootPath = ((File) entry.getValue()).getPath();
                boolean endsWith = rootPath.endsWith("/");
                int length = rootPath.length();
                // Strips the root plus its separator. For example, root /a/Pictures and file
                // /a/Pictures/JPEG_x.jpg give JPEG_x.jpg; with root /a/Pictures/ the slash is
                // already counted in the length.
                String relativePath = canonicalPath.substring(!endsWith ? length + 1 : length);
                String encodedPath = Uri.encode((String) entry.getKey()) + "/" + Uri.encode(relativePath, "/");
                // output is the MediaStore.EXTRA_OUTPUT key, which tells the camera app where to
                // write the photo.
                intent.putExtra("output", new Uri.Builder().scheme("content").authority(fileRoots.authority).encodedPath(encodedPath).build());
                FileChooserCallback fileChooserCallback = this.launcher;
                if (fileChooserCallback != null) {
                    fileChooserCallback.launch(intent, 102);
                }
                dismiss();
            }
        }
    }

    /**
     * resultCode -1 is Activity.RESULT_OK; any other result reports failure whatever the request
     * code. A 103 result without an intent, or an unknown request code, reports nothing.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != -1) {
            ActivityLauncher activityLauncher = this.callback;
            if (activityLauncher != null) {
                activityLauncher.onResult(false, null);
                return;
            }
            return;
        }
        if (requestCode == 102) {
            ActivityLauncher activityLauncher2 = this.callback;
            if (activityLauncher2 != null) {
                // Reports the path from createImageFile; the file's content is not checked here.
                activityLauncher2.onResult(true, this.imagePath);
                return;
            }
            return;
        }
        if (requestCode == 103 && intent != null) {
            Uri data = intent.getData();
            // Reads the legacy "_data" file path column for the picked URI. The path stays null if
            // the query returns no cursor or no row, and a null path is reported as a failure.
            Cursor cursorQuery = this.context.getContentResolver().query(data, new String[]{"_data"}, null, null, null);
            String string = null;
            if (cursorQuery != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // _data column.
                int columnIndexOrThrow = cursorQuery.getColumnIndexOrThrow("_data");
                if (cursorQuery.moveToFirst()) {
                    string = cursorQuery.getString(columnIndexOrThrow);
                }
                cursorQuery.close();
            }
            ActivityLauncher activityLauncher3 = this.callback;
            if (activityLauncher3 != null) {
                // Success is exactly whether a path was found.
                activityLauncher3.onResult(string != null, string);
            }
        }
    }

    /**
     * Only the first grant result is checked, with 0 meaning PERMISSION_GRANTED. On API 32 and
     * below, code 100 asks for two permissions, so CAMERA alone decides. An empty array counts as
     * denied. Codes other than 100, 101 and 104 are ignored, and every denial shows a dialog
     * naming the missing permission.
     */
    public final void handlePermissionResult(int[] grantResults, int requestCode) {
        String string;
        Context context = this.context;
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                dispatchTakePicture();
                return;
            }
            string = context.getString(R.string.permission_camera);
        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                // A grant for 101 opens the MediaStore image picker under code 103, the same path
                // as an album click when the permission is already held.
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                FileChooserCallback fileChooserCallback = this.launcher;
                if (fileChooserCallback != null) {
                    fileChooserCallback.launch(intent, 103);
                }
                dismiss();
                return;
            }
            string = context.getString(R.string.permission_storage);
        } else {
            if (requestCode != 104) {
                return;
            }
            if (grantResults.length > 0 && grantResults[0] == 0) {
                // Code 104 asks only for storage write after the camera is granted, so granting it
                // goes straight to the capture.
                dispatchTakePicture();
                return;
            }
            string = context.getString(R.string.permission_storage_write);
        }
        showPermissionDeniedDialog(string);
    }

    /**
     * Builds a dialog whose message is permission_denied_message formatted with str. Its positive
     * button hands this sheet to DialogActionListener mode 3, and the negative button uses
     * DialogButtonListener mode 1.
     */
    public final void showPermissionDeniedDialog(String str) {
        Context context = this.context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = context.getString(R.string.permission_required);
        builder.setTitle(title);
        builder.setMessage(context.getString(R.string.permission_denied_message, str));
        String string = context.getString(R.string.go_to_settings);
        DialogActionListener dialogButtonListener = new DialogActionListener(3, this);
        builder.setPositiveButton(string, dialogButtonListener);
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogButtonListener(1));
        builder.create().show();
    }
}
