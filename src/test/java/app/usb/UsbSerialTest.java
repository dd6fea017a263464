/*
 * Drives the main screen's USB serial tab under Robolectric. Fake CDC-ACM and printer devices sit
 * in the USB manager shadow, and the RecordingConnection shadow records every connection the app
 * opens. Each test starts through startOnSerialTab, then acts through the page's spinners and
 * buttons and through system broadcasts. It reads the result from the port list, the status view,
 * the UsbSerialManager singleton and the recorded line coding and bulk writes. The singleton and
 * the recorded connections are static, so reset clears them before and after every test.
 */
package app.usb;

import static app.usb.UsbTestDevices.cdcAcm;
import static app.usb.UsbTestDevices.device;
import static app.usb.UsbTestDevices.endpoint;
import static app.usb.UsbTestDevices.usbInterface;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Spinner;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

import app.net.StatusEvent;
import app.printer.page.UsbSerialFragment;
import app.util.AbstractHelper;
import events.ActivityTracker;
import printer.handlers.MainPagerAdapter;
import usb.serialprinter.UsbSerialManager;

/** The USB serial page, from the main screen's USB serial tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevices.RecordingConnection.class)
public class UsbSerialTest {
    /**
     * Each is a single-port CDC-ACM device, and its port label ends in its vendor and product IDs
     * in hex, as in COM 1 (1A86-7523).
     */
    private final UsbDevice ch340 = cdcAcm("/dev/bus/usb/001/002", 0x1A86, 0x7523);
    private final UsbDevice ftdi = cdcAcm("/dev/bus/usb/001/003", 0x0403, 0x6015);
    private MainActivity activity;
    private UsbSerialFragment page;
    private ShadowUsbManager usb;

    /**
     * Runs both before and after each test. UsbSerialManager.instance,
     * RecordingConnection.lineCoded and ActivityTracker.INSTANCE are static and would otherwise
     * carry one test's port, permission receiver or connections into the next.
     */
    @Before
    @After
    public void reset() {
        UsbSerialManager.instance.port = null;
        UsbSerialManager.instance.portPath = null;
        UsbSerialManager.instance.permissionReceiver = null;
        UsbTestDevices.RecordingConnection.lineCoded.clear();
        ActivityTracker.INSTANCE.component = null;
    }

    private void startOnSerialTab(UsbDevice... attached) {
        usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
        for (UsbDevice device : attached) {
            // Devices are added without permission, so a connect first asks for it; tests that
            // want an immediate open grant it with addOrUpdateUsbDevice(device, true).
            usb.addOrUpdateUsbDevice(device, false);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The saved tab is restored 20 ms after the start.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Each call builds a new activity, so a second call in one test restarts the screen with
        // whatever preferences the first run saved.
        activity.findViewById(R.id.tab4).performClick();
        // The port list is filled 300 ms after the page is built.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The fourth tab's page is index 3 of the pager adapter's fragment array.
        page = (UsbSerialFragment) ((MainPagerAdapter) activity.viewPager.getAdapter()).fragments[3];
    }

    /**
     * Collects every row of the port adapter, the leading no-port hint included, so a list with
     * one port has size 2.
     */
    private List<String> ports() {
        List<String> ports = new ArrayList<>();
        for (int i = 0; i < page.portAdapter.getCount(); i++) {
            ports.add(page.portAdapter.getItem(i));
        }
        return ports;
    }

    /** Picks a row; a reopen after a change runs 100 ms later. */
    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    private void connect() {
        page.connectBtn.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The intent carries the device and the grant flag the way the USB broadcasts do. The 150 ms
     * idle lets a reopen scheduled 100 ms after a list rebuild run before the caller asserts.
     */
    private void broadcast(String action, UsbDevice device, boolean granted) {
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    private void answerPermission(UsbDevice device, boolean granted) {
        // The shadow's permission state is set before the broadcast, so the page sees the same
        // grant it is told about when it handles the answer.
        usb.addOrUpdateUsbDevice(device, granted);
        broadcast("com.example.tool.printer.USB_PERMISSION", device, granted);
    }

    private boolean shownConnected() {
        // Connected means all three hold at once: the status text reads the enable string,
        // disconnect is visible and connect is gone.
        return activity.getString(R.string.enable).contentEquals(page.statusView.statusText.getText())
                && page.disconnectBtn.getVisibility() == View.VISIBLE
                && page.connectBtn.getVisibility() == View.GONE;
    }

    /** The connection that got the latest SET_LINE_CODING, i.e. the port opened last. */
    private UsbTestDevices.RecordingConnection lastOpened() {
        List<UsbTestDevices.RecordingConnection> opened = UsbTestDevices.RecordingConnection.lineCoded;
        // Returns null when nothing has been opened since reset cleared the list.
        return opened.isEmpty() ? null : opened.get(opened.size() - 1);
    }

    /** 8N1 at the given baud, as SET_LINE_CODING carries it. */
    private static byte[] lineCoding(int baud) {
        // The rate goes in as four little-endian bytes, then stop bits 0 (one), parity 0 (none)
        // and 8 data bits. For 115200, which is 0x0001C200, that gives 00 C2 01 00 00 00 08.
        return new byte[]{(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24), 0, 0, 8};
    }

    @Test
    public void thePortListShowsAttachedSerialDevices() {
        // The printer-class device gives no serial port, so only the CDC-ACM device is listed
        // after the hint row. It comes up selected at position 1.
        startOnSerialTab(ch340, UsbTestDevices.printer("/dev/bus/usb/001/004", 0x0483, "TP80"));
        assertEquals(Arrays.asList(activity.getString(R.string.hint_no_port_selected), "COM 1 (1A86-7523)"), ports());
        assertEquals(1, page.portSpinner.getSelectedItemPosition());

        // The attach broadcast makes the page rebuild its list. The new device is also COM 1,
        // because port numbers count within one device and the hex IDs tell the devices apart.
        usb.addOrUpdateUsbDevice(ftdi, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, ftdi, false);
        assertTrue(ports().contains("COM 1 (0403-6015)"));
    }

    @Test
    public void theBaudRateIsChosenFromTheListAndKept() {
        startOnSerialTab();
        assertEquals("9600", page.baudSpinner.getSelectedItem().toString());
        assertEquals(8, page.baudSpinner.getCount());
        // Position 7 of the eight-entry list is 115200, and the preference stores that position
        // rather than the rate.
        select(page.baudSpinner, 7);
        assertEquals(7, activity.getSharedPreferences("PrinterToolPrefs", 0).getInt("selected_baud_rate", -1));

        // The restarted screen reads the saved position back, so the spinner opens on 115200
        // instead of the default 9600.
        startOnSerialTab();
        assertEquals("115200", page.baudSpinner.getSelectedItem().toString());
    }

    @Test
    public void connectOpensTheChosenPortAtThatBaudAfterPermissionAndTheSendBoxWritesToIt() throws Exception {
        startOnSerialTab(ch340);
        select(page.baudSpinner, 7);
        // Without permission the click only starts a permission request; nothing opens until the
        // grant broadcast below.
        connect();
        assertFalse(UsbSerialManager.instance.isOpen());

        answerPermission(ch340, true);
        assertTrue(shownConnected());
        assertEquals("COM 1 (1A86-7523)", UsbSerialManager.instance.portPath);
        // The rate chosen before connecting reaches the device in SET_LINE_CODING.
        assertArrayEquals(lineCoding(115200), lastOpened().lineCoding);

        // Once the port is open, ActivityTracker holds a StatusEvent, and the main screen's send
        // box writes its text to the port.
        assertTrue(ActivityTracker.INSTANCE.component instanceof StatusEvent);
        activity.inputText.setText("Hello serial");
        activity.findViewById(R.id.btn_send_text).performClick();
        // The text arrives in the charset AbstractHelper names, on the data interface's bulk OUT
        // endpoint 0x02 rather than the IN endpoint 0x82.
        assertArrayEquals("Hello serial".getBytes(AbstractHelper.getCharsetName()), lastOpened().written());
        assertEquals(0x02, lastOpened().lastEndpoint);
    }

    @Test
    public void connectRefusesWhenNoPortIsChosen() {
        startOnSerialTab();
        connect();
        // With only the hint row selected, the page shows a toast and opens nothing, so no
        // SET_LINE_CODING is recorded.
        assertEquals(activity.getString(R.string.no_port_selected_keyword), ShadowToast.getTextOfLatestToast());
        assertNull(lastOpened());
    }

    @Test
    public void changingPortOrBaudWhileConnectedReopens() {
        startOnSerialTab(ch340, ftdi);
        // Granting both devices before connecting makes the click open the port at once, with no
        // permission round trip.
        usb.addOrUpdateUsbDevice(ch340, true);
        usb.addOrUpdateUsbDevice(ftdi, true);
        connect();
        UsbTestDevices.RecordingConnection first = lastOpened();

        // Picking the other device's row while connected closes the first connection and opens the
        // new port 100 ms later; the page stays shown as connected throughout.
        select(page.portSpinner, 2);
        assertTrue(first.closed);
        assertTrue(shownConnected());
        assertEquals(page.portAdapter.getItem(2), UsbSerialManager.instance.portPath);

        UsbTestDevices.RecordingConnection second = lastOpened();
        // Position 4 of the baud list is 19200. Changing the rate closes and reopens the same port
        // with new line coding.
        select(page.baudSpinner, 4);
        assertTrue(second.closed);
        assertTrue(shownConnected());
        assertArrayEquals(lineCoding(19200), lastOpened().lineCoding);
        assertEquals(page.portAdapter.getItem(2), UsbSerialManager.instance.portPath);
    }

    @Test
    public void disconnectClosesThePort() {
        startOnSerialTab(ch340);
        usb.addOrUpdateUsbDevice(ch340, true);
        connect();
        // The click closes the recorded connection, returns the page to its unconnected look and
        // leaves the tracked component reporting not connected.
        page.disconnectBtn.performClick();
        assertTrue(lastOpened().closed);
        assertFalse(shownConnected());
        assertFalse(ActivityTracker.INSTANCE.component.isConnected());
    }

    /** Which devices give CDC-ACM ports, how they are numbered, and that COM n opens the n-th. */
    @Test
    public void cdcAcmPortRules() throws Exception {
        // Two communication and data pairs on one device give two ports, COM 1 and COM 2. The rest
        // are left out: noData has no data interface, and dataInOnly's data interface has only IN
        // endpoint 0x81 (direction bit set). ethernet's communication interface has subclass 6
        // instead of the ACM subclass 2.
        UsbDevice twoPorts = device("/dev/bus/usb/001/002", 0x2341, 0x0043, "Dual",
                usbInterface(0, 2, 2), usbInterface(1, 10, 0, endpoint(0x01, 2)),
                usbInterface(2, 2, 2), usbInterface(3, 10, 0, endpoint(0x03, 2)));
        UsbDevice noData = device("/dev/bus/usb/001/003", 0x1111, 1, "Modem", usbInterface(0, 2, 2));
        UsbDevice dataInOnly = device("/dev/bus/usb/001/004", 0x2222, 2, "In",
                usbInterface(0, 2, 2), usbInterface(1, 10, 0, endpoint(0x81, 2)));
        UsbDevice ethernet = device("/dev/bus/usb/001/005", 0x3333, 3, "ECM",
                usbInterface(0, 2, 6), usbInterface(1, 10, 0, endpoint(0x01, 2)));
        startOnSerialTab(twoPorts, noData, dataInOnly, ethernet);
        assertEquals(Arrays.asList(activity.getString(R.string.hint_no_port_selected),
                "COM 1 (2341-0043)", "COM 2 (2341-0043)"), ports());

        usb.addOrUpdateUsbDevice(twoPorts, true);
        // Row 2 is COM 2, the second pair. Its line coding goes to interface 2, that pair's
        // communication interface, and its writes go to 0x03, that pair's OUT endpoint.
        select(page.portSpinner, 2);
        connect();
        assertEquals(2, lastOpened().lineCodingInterface);
        activity.inputText.setText("x");
        activity.findViewById(R.id.btn_send_text).performClick();
        assertEquals(0x03, lastOpened().lastEndpoint);
        // parsePortPath returns null for a port number below 1 and for IDs without the dash
        // between vendor and product.
        assertNull(UsbSerialManager.parsePortPath("COM 0 (2341-0043)"));
        assertNull(UsbSerialManager.parsePortPath("COM 1 (23410043)"));
    }

    /** Permission answers (for another device, refused), then detaching another device and the open one. */
    @Test
    public void permissionAnswersAndDetaching() {
        startOnSerialTab(ch340, ftdi);
        // Neither device is permitted, so connect asks permission for the selected ch340 port, and
        // a grant for ftdi does not open it.
        connect();
        answerPermission(ftdi, true);
        assertFalse(UsbSerialManager.instance.isOpen());
        // A refusal for the requested device shows the before_open_devicemgr toast and leaves the
        // port closed.
        answerPermission(ch340, false);
        assertEquals(activity.getString(R.string.before_open_devicemgr), ShadowToast.getTextOfLatestToast());
        assertFalse(UsbSerialManager.instance.isOpen());

        connect();
        answerPermission(ch340, true);
        // Detaching the other device rebuilds the list down to the hint and ch340.
        usb.removeUsbDevice(ftdi);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, ftdi, false);
        // The rebuilt list selects its first port again, which reopens the port after 100 ms.
        assertTrue(shownConnected());
        assertEquals("COM 1 (1A86-7523)", UsbSerialManager.instance.portPath);
        assertEquals(2, ports().size());

        // Detaching the open device closes its connection and leaves only the hint row.
        usb.removeUsbDevice(ch340);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, ch340, false);
        assertFalse(UsbSerialManager.instance.isOpen());
        assertTrue(lastOpened().closed);
        assertFalse(shownConnected());
        assertEquals(1, ports().size());
    }
}
