/*
 * Robolectric tests of the camera/album sheet as opened from two places: the settings button on
 * the Bluetooth page and the title on the image screen. Each test follows one chain: the click on
 * the sheet, a runtime permission request, the permission result fed back by hand, the started
 * activity for result, and the result delivered back, which either opens the image screen or
 * replaces its photo. PhotoFixtures supplies the JPEG files and a media provider that answers a
 * picked URI with a file path.
 */
package print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.PrintImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.printer.page.BluetoothPrinterFragment;
import printer.handlers.MainPagerAdapter;

/** The camera/album sheet, from the Bluetooth page and from the image screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSheetTest {

    /**
     * Text of the TextView with the given id inside the sheet.
     */
    private static String text(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    @Test
    public void bluetoothPageCameraAsksCameraThenWritesFileProviderFileAndOpensImageScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        // Registers an activity for the capture intent with the shadow package manager, so the
        // intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper tasks due within the next 100 ms, so work posted during start-up has
        // run before the pager is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Fragment 0 of the pager adapter is the Bluetooth page.
        BluetoothPrinterFragment page =
                (BluetoothPrinterFragment) ((MainPagerAdapter) main.viewPager.getAdapter()).fragments[0];

        page.settingsButton.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Take photo", text(sheet, R.id.take_camera_button));
        assertEquals("Choose from album", text(sheet, R.id.photo_album_button));
        assertEquals("Cancel", text(sheet, R.id.cancel_button));

        sheet.findViewById(R.id.take_camera_button).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.requestedPermissions);
        // Only the low 16 bits are compared, since a request made through a fragment can carry
        // extra high bits.
        assertEquals(100, ask.requestCode & 0xffff);
        // Granting first makes later permission checks agree with the result delivered below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0});

        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(102, shot.requestCode & 0xffff);
        // The sheet is closed once the camera is started.
        assertFalse(sheet.isShowing());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's last segment names the file created in the app's external Pictures
        // folder, which must exist before the camera writes to it.
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        assertTrue(photo.exists());
        // The URI is the one FileProvider gives for that file under the app's authority.
        assertEquals(output, FileProvider.getUriForFile(app, "com.pelterio.tool.printer.fileprovider", photo));
        // The camera app writes the photo to the file behind the content URI.
        try (OutputStream out = new FileOutputStream(photo)) {
            PhotoFixtures.writeJpeg(out, 40, 20);
        }
        // The camera result carries no data; the screen is opened with the file the app created
        // itself.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PrintImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(photo.getPath(), open.getStringExtra("imagePath"));

        // Cancel only closes the sheet.
        shadowOf(main).clearNextStartedActivities();
        page.settingsButton.performClick();
        sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.cancel_button).performClick();
        assertFalse(sheet.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void imageScreenAlbumAsksImagesPermissionRefusalShowsDialogAndPickReplacesPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // EXIF orientation 1 is the normal orientation, so the photo is loaded unturned.
        File first = PhotoFixtures.jpeg("first.jpg", 40, 20, 1);
        PrintImageActivity screen = Robolectric.buildActivity(PrintImageActivity.class,
                new Intent(app, PrintImageActivity.class).putExtra("imagePath", first.getPath())).setup().get();
        // The image screen has loaded the photo passed as imagePath.
        assertEquals(40, screen.sourceBitmap.getWidth());

        // The title opens the same sheet.
        screen.titleText.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.photo_album_button).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, ask.requestedPermissions);
        // Here the request is made by the activity itself, so the code is compared whole.
        assertEquals(101, ask.requestCode);
        // -1 is PERMISSION_DENIED, which brings up the explanation dialog.
        screen.onRequestPermissionsResult(101, ask.requestedPermissions, new int[]{-1});

        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("This needs the Photos and media permission. You can allow it in the app settings.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // Clears earlier starts, so the next started activity is the one the settings button
        // opens.
        shadowOf(screen).clearNextStartedActivities();
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button click run.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pelterio.tool.printer", settings.getDataString());
        assertFalse(refused.isShowing());

        // Allowed in the settings: the album opens the gallery.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With the permission granted there is no request; the album button starts the picker at
        // once.
        sheet.findViewById(R.id.photo_album_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(103, pick.requestCode);
        assertFalse(sheet.isShowing());

        // A second, smaller photo to tell the replacement apart.
        File second = PhotoFixtures.jpeg("second.jpg", 16, 8, 1);
        PhotoFixtures.Gallery.path = second.getPath();
        Robolectric.setupContentProvider(PhotoFixtures.Gallery.class, MediaStore.AUTHORITY);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The picked URI is turned into a file path, which becomes the screen's photo and is
        // loaded again.
        assertEquals(second.getPath(), screen.imagePath);
        assertEquals(16, screen.sourceBitmap.getWidth());

        // Coming back without a photo keeps the current one and says so.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("No photo was chosen", ShadowToast.getTextOfLatestToast());
        assertEquals(second.getPath(), screen.imagePath);
        // So does a pick the gallery has no row for.
        PhotoFixtures.Gallery.path = null;
        // Counts toasts first, because the expected text is the same as the previous toast's.
        int shown = ShadowToast.shownToastCount();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // One new toast is shown and the photo is unchanged.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(second.getPath(), screen.imagePath);
    }
}
