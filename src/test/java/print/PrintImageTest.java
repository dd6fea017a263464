/*
 * Robolectric tests of the image screen: loading a photo turned by its EXIF orientation, scaling
 * it to the paper width in dots and showing it in black and white, the paper-width and copies
 * controls with their limits and saved values, and printing to a fake USB printer. Printing runs
 * off the main thread, so the print tests poll while running the main looper. The last test checks
 * the raster bytes from ActiveComponent.encodeBitmap directly, and the fake printer link is reset
 * before and after each test.
 */
package print;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.device.ActiveComponent;
import events.ActivityTracker;
import testing.UsbPrinterLink;

/** The image screen (photo, paper width, copies) and the print. */
@RunWith(RobolectricTestRunner.class)
public class PrintImageTest {

    @Before
    @After
    public void reset() {
        // Runs before and after each test, so a test neither sees nor leaves printer bytes or a
        // connection from another test.
        UsbPrinterLink.reset();
    }

    /** The image screen as the Bluetooth page starts it. */
    private static PrintImageActivity open(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintImageActivity.class);
        // With no photo the screen opens without the imagePath extra.
        if (photo != null) {
            intent.putExtra("imagePath", photo.getPath());
        }
        return Robolectric.buildActivity(PrintImageActivity.class, intent).setup().get();
    }

    private static Bitmap shown(PrintImageActivity screen) {
        return ((BitmapDrawable) screen.previewImage.getDrawable()).getBitmap();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (1, 1) with no meta state, enough for the view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsTurnedByExifScaledToPaperWidthShownBlackAndWhiteAndPressShowsOriginal() throws Exception {
        // EXIF 6: the camera held upright; the 40x20 picture is turned 90 degrees to 20x40.
        PrintImageActivity screen = open(PhotoFixtures.jpeg("upright.jpg", 40, 20, 6));
        assertEquals(20, screen.sourceBitmap.getWidth());
        assertEquals(40, screen.sourceBitmap.getHeight());
        // Paper width 40 (the default) is 320 dots.
        assertEquals(320, screen.processedBitmap.getWidth());
        // The height scales in proportion: 40 * 320 / 20 = 640.
        assertEquals(640, screen.processedBitmap.getHeight());
        assertSame(screen.processedBitmap, shown(screen));
        // Every dot is black or white: the dark half (turned to the top) black, the light half white.
        for (int y = 0; y < 640; y++) {
            for (int x = 0; x < 320; x++) {
                int dot = screen.processedBitmap.getPixel(x, y);
                assertTrue(dot == Color.BLACK || dot == Color.WHITE);
            }
        }
        // y = 100 lies in the top half and y = 540 in the bottom half of the 640 rows.
        assertEquals(Color.BLACK, screen.processedBitmap.getPixel(160, 100));
        assertEquals(Color.WHITE, screen.processedBitmap.getPixel(160, 540));

        // Pressing shows the original photo; releasing shows the processed one again.
        touch(screen.previewImage, MotionEvent.ACTION_DOWN);
        assertSame(screen.sourceBitmap, shown(screen));
        touch(screen.previewImage, MotionEvent.ACTION_UP);
        assertSame(screen.processedBitmap, shown(screen));
    }

    @Test
    public void paperWidthAndCopiesStepOnceRepeatWhileHeldClampTypingAndStayInPrefs() throws Exception {
        PrintImageActivity screen = open(PhotoFixtures.jpeg("steps.jpg", 16, 8, 1));
        // The "+" and "−" buttons: widthDownButton and copiesDownButton add, the *UpButtons take away.
        screen.widthDownButton.performClick();
        // 40 + 1 = 41, and 41 * 8 = 328 dots.
        assertEquals("41", screen.paperWidthInput.getText().toString());
        assertEquals(328, screen.processedBitmap.getWidth());
        screen.widthUpButton.performClick();
        screen.widthUpButton.performClick();
        // One step up and two down give 39.
        assertEquals("39", screen.paperWidthInput.getText().toString());

        // A long click starts the repeating steps, which the looper then runs for 350 ms.
        screen.copiesDownButton.performLongClick();
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        touch(screen.copiesDownButton, MotionEvent.ACTION_UP);
        // After the release, another second of time adds no more steps.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("4", screen.copiesInput.getText().toString());
        screen.copiesUpButton.performClick();
        assertEquals("3", screen.copiesInput.getText().toString());

        screen.paperWidthInput.setText("95");
        // Typed values are clamped: 95 becomes 80, which is 640 dots.
        assertEquals("80", screen.paperWidthInput.getText().toString());
        assertEquals(640, screen.processedBitmap.getWidth());
        screen.copiesInput.setText("0");
        assertEquals("1", screen.copiesInput.getText().toString());
        screen.copiesInput.setText("12");
        assertEquals("10", screen.copiesInput.getText().toString());

        // A new screen opens with the last values, read back from saved preferences.
        PrintImageActivity again = open(null);
        assertEquals("80", again.paperWidthInput.getText().toString());
        assertEquals("10", again.copiesInput.getText().toString());
    }

    /** Runs the main looper until the printer has received expectedBytes (the print works on threads). */
    private static String awaitPrinted(int expectedBytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        long end = System.currentTimeMillis() + 20_000;
        // Bytes are shown as two hex digits with one space between them, so n bytes take 3n - 1
        // characters.
        while (hex.length() < expectedBytes * 3 - 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            // Each call returns only bytes not read before, as the empty result after the first
            // copy shows.
            String more = UsbPrinterLink.received();
            // Joins the chunks with a space so they read as one dump.
            hex.append(hex.length() > 0 && !more.isEmpty() ? " " : "").append(more);
        }
        return hex.toString();
    }

    @Test
    public void printSendsEachCopysRasterCommandToTheConnectedPrinterOneAfterAnother() throws Exception {
        // Connects the fake printer; the tracker must then hold a component for the print to use.
        UsbPrinterLink.startConnected();
        assertNotNull(ActivityTracker.INSTANCE.component);
        PrintImageActivity screen = open(PhotoFixtures.jpeg("print.jpg", 16, 8, 1));
        // Width 2 is 16 dots, the photo's own width, so it prints at 16 x 8.
        screen.paperWidthInput.setText("2");
        screen.copiesInput.setText("2");

        screen.confirmButton.performClick();
        // 16 x 8 dots: 2 bytes a row, dark left half printed, light right half not.
        String copy = "1D 76 30 00 02 00 08 00" + " FF 00".repeat(8);
        // An 8-byte header and 8 rows of 2 bytes make 24 bytes.
        assertEquals(copy, awaitPrinted(24));
        assertEquals("Printing copy 1…", ShadowToast.getTextOfLatestToast());
        // The second copy has not been sent yet; it waits for the main looper to advance.
        assertEquals("", UsbPrinterLink.received());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(copy, awaitPrinted(24));
        assertEquals("Printing copy 2…", ShadowToast.getTextOfLatestToast());
        // Three more seconds bring no third copy.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertEquals("Printing copy 2…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printWithNoPhotoSaysSo() throws Exception {
        PrintImageActivity screen = open(null);
        screen.confirmButton.performClick();
        long end = System.currentTimeMillis() + 20_000;
        // Polls, since the message comes from work done off the main thread.
        while (!"No photo to print; choose one first".equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("No photo to print; choose one first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rasterCommandHeaderBitOrderAndThreshold() {
        // 10 x 2: 2 bytes a row, the last 6 bits of each row are padding.
        Bitmap dots = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        dots.eraseColor(Color.WHITE);
        dots.setPixel(0, 0, Color.BLACK);                   // first dot: high bit of byte 0
        dots.setPixel(7, 0, Color.rgb(127, 127, 127));      // just dark enough: low bit of byte 0
        dots.setPixel(8, 0, Color.rgb(128, 128, 128));      // just light enough: paper
        dots.setPixel(9, 0, Color.rgb(0, 0, 255));          // blue is dark (gray 29): bit 0x40 of byte 1
        dots.setPixel(1, 1, Color.TRANSPARENT);             // transparent black is paper
        dots.setPixel(2, 1, Color.argb(127, 0, 0, 0));      // mostly transparent: paper
        dots.setPixel(3, 1, Color.argb(128, 0, 0, 0));      // mostly opaque: printed
        // Header 1D 76 30 00, width 2 bytes and height 2 rows as 02 00 02 00, then row 0 as 81 40
        // (dots 0 and 7, then dot 9) and row 1 as 10 00 (dot 3).
        assertEquals("1D 76 30 00 02 00 02 00 81 40 10 00", ActiveComponent.encodeBitmap(dots));

        // Sizes over 255 go low byte first.
        Bitmap tall = Bitmap.createBitmap(2049, 300, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.WHITE);
        // 2049 dots need 257 bytes a row, 0x0101, so 01 01; 300 rows is 0x012C, so 2C 01; the
        // first data byte is 00 for white.
        assertTrue(ActiveComponent.encodeBitmap(tall).startsWith("1D 76 30 00 01 01 2C 01 00"));
    }
}
