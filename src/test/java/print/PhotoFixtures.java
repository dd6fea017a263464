package print;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.ExifInterface;
import android.net.Uri;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import app.printer.page.UsbPrinterFragment;
import printer.handlers.MainPagerAdapter;
import usb.glprinter.UsbDeviceScanner;

/** Photos, the gallery's media provider and a USB printer for the photo print tests. */
final class PhotoFixtures {

    /** A w x h JPEG photo, left half dark gray (30), right half light gray (200). */
    static void writeJpeg(OutputStream out, int w, int h) {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                photo.setPixel(x, y, x < w / 2 ? Color.rgb(30, 30, 30) : Color.rgb(200, 200, 200));
            }
        }
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }

    /** The photo as a file with the given EXIF orientation. */
    static File jpeg(String name, int w, int h, int orientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            writeJpeg(out, w, h);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The gallery's provider ("media"): any picked image answers with the file path in _data. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts the app, plugs in a USB printer (permission given) and connects it on the USB tab. */
    static MainActivity startWithUsbPrinter() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UsbInterface printerClass = new UsbInterface(0, 0, null, 7, 1, 0);
        printerClass.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[]{printerClass});
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5011, 0, 0, 0,
                "Maker", "TP80", "1.0", new UsbConfiguration[]{config}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(main.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        main.findViewById(R.id.tab3).performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ((UsbPrinterFragment) ((MainPagerAdapter) main.viewPager.getAdapter()).fragments[2])
                .connectBtn.performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The bytes that reached the USB printer since the last call, as hex ("1D 76 30 00"). */
    static String received() throws Exception {
        ShadowUsbDeviceConnection connection = Shadow.extract(UsbDeviceScanner.INSTANCE.connection);
        InputStream in = connection.getOutgoingDataStream();
        StringBuilder hex = new StringBuilder();
        while (in.available() > 0) {
            hex.append(String.format("%02X ", in.read()));
        }
        return hex.toString().trim();
    }

    private PhotoFixtures() {
    }
}
