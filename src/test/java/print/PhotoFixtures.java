package print;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;

/** Photos and the gallery's media provider for the photo print tests. */
final class PhotoFixtures {

    /** A w x h JPEG photo, left half dark gray (30), right half light gray (200). */
    static void writeJpeg(OutputStream out, int w, int h) {
        // With an odd w the light half is one column wider, and JPEG being lossy makes the grays
        // approximate.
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
        // The orientation is written after the file is closed, by rewriting the JPEG's EXIF data.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The gallery's provider ("media"): a picked image answers with the file path in _data, or no row without one. */
    public static class Gallery extends ContentProvider {
        /**
         * A static field, so one value serves every provider instance; tests set it, or null it to
         * get no row.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The row holds a single value, and MatrixCursor.addRow throws unless columns has
            // exactly one name.
            MatrixCursor cursor = new MatrixCursor(columns);
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private PhotoFixtures() {
    }
}
