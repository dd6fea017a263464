/*
 * Tests the main screen's USB tab against a shadow UsbManager that holds devices built by
 * UsbTestDevices. The opened connection is shadowed by RecordingConnection, so writes, endpoints
 * and closing can be checked. Tests add devices with or without permission, press connect, and
 * stand in for the system's permission answer or a detach with broadcasts to the app.
 * UsbDeviceScanner and ActivityTracker are process-wide singletons, so their fields are cleared
 * before and after every test. printerRules calls UsbDeviceScanner.findPrinters directly to check
 * which devices count as printers.
 */
package app.usb;

import static app.usb.UsbTestDevices.device;
import static app.usb.UsbTestDevices.endpoint;
import static app.usb.UsbTestDevices.printer;
import static app.usb.UsbTestDevices.usbInterface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import app.bluetooth.ClassicBluetoothComponent;
import app.printer.page.UsbPrinterFragment;
import app.util.AbstractHelper;
import events.ActivityTracker;
import printer.handlers.MainPagerAdapter;
import usb.glprinter.UsbDeviceEntry;
import usb.glprinter.UsbDeviceScanner;

/** The USB printer page, from the main screen's USB tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevices.RecordingConnection.class)
public class UsbPrinterTest {
    /**
     * The action of the broadcast that plays the system's answer to a permission request.
     */
    private static final String PERMISSION = "com.example.printer.USB_PERMISSION";
    private final UsbDevice tp80 = printer("/dev/bus/usb/001/002", 0x0483, "TP80");
    private MainActivity activity;
    private UsbPrinterFragment page;
    private ShadowUsbManager usb;
    /**
     * Wall-clock time of the last connect click, used for the one-second spacing in clickConnect.
     */
    private long lastConnectClick;

    @Before
    @After
    public void resetScanner() {
        // Runs both before and after each test, so no connection, target or manager from another
        // test remains.
        UsbDeviceScanner.INSTANCE.connection = null;
        UsbDeviceScanner.INSTANCE.target = null;
        UsbDeviceScanner.INSTANCE.usbManager = null;
        ActivityTracker.INSTANCE.component = null;
    }

    private void startOnUsbTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        usb = shadowOf(activity.getSystemService(UsbManager.class));
        // The saved tab is restored 20 ms after the start.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // tab3 is the USB tab, and its fragment sits at index 2 of the pager adapter.
        activity.findViewById(R.id.tab3).performClick();
        ShadowLooper.idleMainLooper();
        page = (UsbPrinterFragment) ((MainPagerAdapter) activity.viewPager.getAdapter()).fragments[2];
    }

    private void clickConnect() throws InterruptedException {
        // The connect button drops clicks less than a second apart (wall-clock time).
        Thread.sleep(Math.max(0, lastConnectClick + 1100 - System.currentTimeMillis()));
        lastConnectClick = System.currentTimeMillis();
        page.connectBtn.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void broadcast(Intent intent) {
        // Delivery is limited to the app's own package, and the looper is idled so the receiver
        // runs before the test checks.
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private boolean shownConnected() {
        // All three must hold: the status text reads enable, the disconnect button shows and the
        // connect button does not.
        return activity.getString(R.string.enable).contentEquals(page.statusView.statusText.getText())
                && page.disconnectBtn.getVisibility() == View.VISIBLE
                && page.connectBtn.getVisibility() != View.VISIBLE;
    }

    private UsbTestDevices.RecordingConnection connection() {
        // The RecordingConnection shadow of whichever connection the scanner holds at the moment.
        return Shadow.extract(UsbDeviceScanner.INSTANCE.connection);
    }

    @Test
    public void connectAsksPermissionOpensAndTheSendBoxWritesToBulkOut() throws Exception {
        startOnUsbTab();
        // Without permission the click only asks for it, so no connection opens.
        usb.addOrUpdateUsbDevice(tp80, false);
        clickConnect();
        assertNull(UsbDeviceScanner.INSTANCE.connection);

        // The user allows it: the system grants and answers the PendingIntent.
        usb.addOrUpdateUsbDevice(tp80, true);
        broadcast(new Intent(PERMISSION));
        assertTrue(shownConnected());
        assertEquals("TP80", page.statusView.deviceText.getText().toString());
        assertTrue(ActivityTracker.INSTANCE.component instanceof ClassicBluetoothComponent);

        activity.inputText.setText("Hello USB");
        activity.findViewById(R.id.btn_send_text).performClick();
        // The typed text arrives as its bytes in the app's charset, written to endpoint 0x01.
        assertArrayEquals("Hello USB".getBytes(AbstractHelper.getCharsetName()), connection().written());
        assertEquals(0x01, connection().lastEndpoint);
    }

    @Test
    public void severalPrintersGiveAChoice() throws Exception {
        UsbDevice second = printer("/dev/bus/usb/001/003", 0x04B8, "TM-T20");
        startOnUsbTab();
        usb.addOrUpdateUsbDevice(tp80, true);
        usb.addOrUpdateUsbDevice(second, true);

        clickConnect();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.lv_device_list);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the dialog's row order, so it first finds the row holding the
        // second device's name.
        int pick = second.getDeviceName().equals(list.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals(second.getDeviceName(), list.getAdapter().getItem(pick));
        list.performItemClick(null, pick, pick);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The picked device becomes the scanner's target, and the page shows it connected.
        assertSame(second, UsbDeviceScanner.INSTANCE.target.device);
        assertTrue(shownConnected());
    }

    @Test
    public void noPrinterGivesAMessage() throws Exception {
        startOnUsbTab();
        // A CDC ACM serial adapter is not a printer, so connect finds nothing and shows the toast.
        usb.addOrUpdateUsbDevice(UsbTestDevices.cdcAcm("/dev/bus/usb/001/004", 0x1A86, 0x7523), true);
        clickConnect();
        assertEquals("没有连接的USB设备", ShadowToast.getTextOfLatestToast());
        assertNull(UsbDeviceScanner.INSTANCE.connection);
    }

    @Test
    public void disconnectAndDetachingCloseIt() throws Exception {
        startOnUsbTab();
        usb.addOrUpdateUsbDevice(tp80, true);
        clickConnect();
        UsbTestDevices.RecordingConnection first = connection();
        page.disconnectBtn.performClick();
        // Disconnect closes the connection, and the tracker's component reports that it is not
        // connected.
        assertTrue(first.closed);
        assertFalse(shownConnected());
        assertFalse(ActivityTracker.INSTANCE.component.isConnected());

        // clickConnect waits out the one-second spacing since the first connect.
        clickConnect();
        assertTrue(shownConnected());
        UsbTestDevices.RecordingConnection second = connection();
        // The device leaves the manager before the detach broadcast arrives, as the system would
        // order it.
        usb.removeUsbDevice(tp80);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, tp80));
        assertTrue(second.closed);
        assertFalse(shownConnected());
        assertFalse(ActivityTracker.INSTANCE.component.isConnected());
    }

    /** Which devices count as printers (class 7/1, known vendor or "print" in a name, bulk OUT). */
    @Test
    public void printerRules() {
        UsbDevice named = printer("/dev/bus/usb/001/003", 0x1234, "Receipt PRINTER");
        UsbDevice unknown = printer("/dev/bus/usb/001/004", 0x1234, "Scale");
        // Printer class 7 with subclass 2 is rejected.
        UsbDevice subclass2 = device("/dev/bus/usb/001/005", 0x0416, 1, "POS", usbInterface(0, 7, 2, endpoint(0x01, 2)));
        // Endpoint 0x81 has the IN bit set, so this device has no OUT endpoint and is rejected.
        UsbDevice bulkInOnly = device("/dev/bus/usb/001/006", 0x0416, 1, "POS", usbInterface(0, 7, 1, endpoint(0x81, 2)));
        // The first interface has an IN endpoint and an interrupt OUT (type 3). The second has a
        // bulk OUT (type 2) at 0x03.
        UsbDevice twoInterfaces = device("/dev/bus/usb/001/007", 0x04B8, 1, "TM",
                usbInterface(0, 7, 1, endpoint(0x81, 2), endpoint(0x02, 3)),
                usbInterface(1, 7, 1, endpoint(0x03, 2), endpoint(0x84, 2)));

        List<UsbDeviceEntry> found = UsbDeviceScanner.findPrinters(
                Arrays.asList(tp80, named, unknown, subclass2, bulkInOnly, twoInterfaces));
        // Three of six match. unknown fails on both vendor and name; subclass2 and bulkInOnly fail
        // on their interfaces. Results keep the input order.
        assertEquals(3, found.size());
        assertSame(tp80, found.get(0).device);
        assertSame(named, found.get(1).device);
        // Interrupt OUT does not count; the second interface's bulk OUT does, in one entry.
        assertSame(twoInterfaces, found.get(2).device);
        assertEquals(0x03, found.get(2).endpoint.getAddress());
    }

    @Test
    public void refusedPermissionLeavesItClosed() throws Exception {
        startOnUsbTab();
        usb.addOrUpdateUsbDevice(tp80, false);
        clickConnect();
        // The answer arrives with permission still refused, so nothing opens and the offline
        // message shows.
        broadcast(new Intent(PERMISSION));
        assertNull(UsbDeviceScanner.INSTANCE.connection);
        assertFalse(shownConnected());
        assertEquals(activity.getString(R.string.offline_mode_or_no_serial_no), ShadowToast.getTextOfLatestToast());
    }
}
