/*
 * Drives the app from its main screen. The Bluetooth page's connect button starts the search
 * screen, and shadow scans or broadcasts fill its list. A tapped row's result goes back to the
 * page, which connects; the tests then check the page's status, its toasts, and the bytes or
 * chunks that reach the printer. openSearch must run before pick or any connect helper, because it
 * builds main and page once and records searchRequest, which pick later answers. setUp and
 * tearDown clear the static managers, so no test inherits another test's link or worker threads.
 */
package app.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.device.ActiveComponent;
import app.printer.page.BluetoothPrinterFragment;
import events.ActivityTracker;

/**
 * The Bluetooth page and its search screen from the app's start. Robolectric's Bluetooth
 * shadows are the printer: BlePrinter on the GATT side, the RFCOMM socket's sink for SPP.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    /**
     * The order matters to the tests: ALL[0] and ALL[1] are the location permissions, and result
     * arrays such as {0, 0, -1, -1} deny only the last two.
     */
    static final String[] ALL = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

    /**
     * Set by the first openSearch of a test and reused by later calls, so one test can search
     * several times from the same page.
     */
    MainActivity main;
    BluetoothPrinterFragment page;
    BluetoothAdapter adapter;
    /**
     * Kept so that pick can deliver the search screen's result to main against the same request
     * intent.
     */
    ShadowActivity.IntentForResult searchRequest;
    ActivityController<SearchBlePrinterActivity> searchController;

    @Before
    public void setUp() {
        com.pelterio.tool.printer.log.CommandLogger.INSTANCE.setListener(null);
        // These singletons are static; clearing them makes the first getInstance of a test build a
        // fresh manager.
        BluetoothConnectionManager.instance = null;
        BluetoothIoManager.instance = null;
        ActivityTracker.INSTANCE.component = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter on and BLE reported, the default search is a BLE one; the classic tests
        // turn off multiple-advertisement support, after which autoReconnect is false and
        // discovery runs instead.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        if (BluetoothIoManager.instance != null) {
            // Stops the manager's worker and writer threads, which otherwise keep running into the
            // next test.
            BluetoothIoManager.instance.workers.shutdownNow();
            BluetoothIoManager.instance.writer.shutdownNow();
        }
        BluetoothConnectionManager.instance = null;
        BluetoothIoManager.instance = null;
        ActivityTracker.INSTANCE.component = null;
    }

    // ---- the search screen ----

    @Test
    public void searchAsksForItsPermissionsAndShowsTheDeniedOnes() {
        SearchBlePrinterActivity search = openSearch();
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertEquals(Arrays.asList(ALL), Arrays.asList(asked.requestedPermissions));

        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so only the scan and connect
        // permissions are denied and the dialog lists those two but not location.
        search.onRequestPermissionsResult(asked.requestCode, ALL, new int[]{0, 0, -1, -1});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getString(R.string.title_dialog_permission_denied), shadowOf(denied).getTitle().toString());
        String message = shadowOf(denied).getMessage().toString();
        assertTrue(message, message.contains("蓝牙扫描") && message.contains("蓝牙连接") && !message.contains("位置"));

        // The shadow must grant as well, because the second result (all zeros from new int[4])
        // alone does not change what the app's permission checks see.
        grant(ALL);
        search.onRequestPermissionsResult(asked.requestCode, ALL, new int[4]);
        assertTrue(search.refreshLayout.isRefreshing());
        // Granted at last: the GATT probe runs now, so the search is a BLE one.
        assertTrue(BluetoothConnectionManager.getInstance().autoReconnect);
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
    }

    @Test
    public void bluetoothOffOrLocationMissingGiveTheirDialogs() {
        // All permissions are granted, so Bluetooth being off is the only reason the screen stops
        // and shows a dialog.
        shadowOf(adapter).setEnabled(false);
        grant(ALL);
        SearchBlePrinterActivity search = openSearch();
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getString(R.string.title_dialog_enable_bluetooth), shadowOf(off).getTitle().toString());
        off.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(search).getNextStartedActivityForResult();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", settings.intent.getAction());
        // Back from the settings with Bluetooth on: the search starts.
        shadowOf(adapter).setEnabled(true);
        // The result code is 0, RESULT_CANCELED, yet the search still starts, because the adapter
        // now reports that it is on.
        shadowOf(search).receiveResult(settings.intent, 0, null);
        // Lets the screen's posted work run before the scan callback is checked.
        idleFor(500);
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
        // The second init replaced the page's receivers, and closing the page drops them.
        assertEquals(1, receivers());
        searchController.destroy();
        assertEquals(0, receivers());

        // Nearby devices granted, location not: BLE mode asks for the rest; cancelling closes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ALL[0], ALL[1]);
        search = openSearch();
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getString(R.string.title_dialog_request_location_permission), shadowOf(location).getTitle().toString());
        location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(search).getNextStartedActivityForResult().intent.getAction());
        // Cancelling the location dialog, rather than following it, is what closes the screen.
        location.cancel();
        idle();
        assertTrue(search.isFinishing());
    }

    @Test
    public void bleSearchListsNamedPrintersOnceAndPullToRefreshRescans() {
        grant(ALL);
        SearchBlePrinterActivity search = openSearch();
        assertTrue(BluetoothConnectionManager.getInstance().autoReconnect);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // The same address is reported twice, and the second device has no name, so only BLE-A and
        // BLE-C become rows.
        scan.onLeScan(printer("11:22:33:44:55:01", "BLE-A"), -40, null);
        scan.onLeScan(printer("11:22:33:44:55:01", "BLE-A"), -41, null);
        scan.onLeScan(printer("11:22:33:44:55:02", null), -50, null);
        scan.onLeScan(printer("11:22:33:44:55:03", "BLE-C"), -60, null);
        assertEquals(Arrays.asList("BLE-A", "BLE-C"), rows(search));

        // The scan ends after 15 s and its spinner goes off; pulling the list clears it and scans again.
        idleFor(15000);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(search.refreshLayout.isRefreshing());
        // The pull clears the old rows before the new scan starts, so BLE-C shows once after it is
        // found again.
        pull(search);
        assertEquals(Collections.emptyList(), rows(search));
        assertTrue(search.refreshLayout.isRefreshing());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(printer("11:22:33:44:55:03", "BLE-C"), -60, null);
        assertEquals(Collections.singletonList("BLE-C"), rows(search));
    }

    @Test
    public void classicSearchListsPairedAndDiscoveredPrinters() {
        grant(ALL);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        // The bonded device is listed before any discovery result arrives, and it is listed first.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer("22:22:33:44:55:01", "SPP-Paired")));
        SearchBlePrinterActivity search = openSearch();
        assertFalse(BluetoothConnectionManager.getInstance().autoReconnect);
        assertTrue(adapter.isDiscovering());
        // The same device is found twice but gets one row.
        for (int i = 0; i < 2; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, printer("22:22:33:44:55:02", "SPP-New")));
        }
        assertEquals(Arrays.asList("SPP-Paired", "SPP-New"), rows(search));

        // Discovery finished: the spinner goes off, and a pull starts the next discovery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse(search.refreshLayout.isRefreshing());
        pull(search);
        assertTrue(search.refreshLayout.isRefreshing());
        // A pull drops discovered rows but lists the paired device again.
        assertEquals(Collections.singletonList("SPP-Paired"), rows(search));
    }

    @Test
    public void headerBackClosesAndRescanScansAgain() {
        grant(ALL);
        SearchBlePrinterActivity search = openSearch();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(printer("11:22:33:44:55:01", "BLE-A"), -40, null);
        idleFor(15000);
        // A rescan clears the list and starts a new scan on the same screen.
        labelled(search, R.string.search_rescan).performClick();
        assertEquals(Collections.emptyList(), rows(search));
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
        assertFalse(search.isFinishing());
        labelled(search, R.string.search_back).performClick();
        assertTrue(search.isFinishing());
    }

    // ---- connecting, writing, disconnecting, commands ----

    @Test
    public void pickingABlePrinterConnectsOverGattAndTheSendBoxWritesInChunks() {
        BlePrinter printer = connectBle("BLE-A", true);
        assertConnectedAs("BLE-A");
        // 250 bytes split at 100 give chunks of 100, 100 and 50.
        send("x".repeat(250));
        assertEquals(Arrays.asList(100, 100, 50), printer.chunkSizes());
    }

    @Test
    public void pickingAClassicPrinterConnectsOverSppAndTheSendBoxWritesToTheSocket() throws Exception {
        connectClassic();
        assertConnectedAs("SPP-A");
        send("hello");
        assertArrayEquals("hello".getBytes(), received(5));
        // Only the first length bytes go out.
        assertEquals(2, link().write("ok?".getBytes(), 2));
        send("!");
        assertArrayEquals("ok!".getBytes(), received(3));
    }

    @Test
    public void aFailedConnectShowsWhyAndRetriesThreeTimes() throws Exception {
        grant(ALL);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        BluetoothDevice device = printer("22:22:33:44:55:01", "SPP-A");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The connect exception is set on a socket the test creates for the same device and SPP
        // UUID; the app's connect attempts then fail with "refused".
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothIoManager.SPP_UUID);
        socket.close();
        shadowOf(socket).setConnectException(new IOException("refused"));
        pick(openSearch(), 0);
        // Each pass waits up to 2 s for a new toast and then advances 1 s. There is one more pass
        // than expected toasts, so a fourth retry would show up as a sixth toast.
        for (int i = 0; i < 6; i++) {
            int shown = ShadowToast.shownToastCount();
            settle(() -> ShadowToast.shownToastCount() > shown, 2000);
            idleFor(1000);
        }
        assertEquals(main.getString(R.string.bt_connect_failed, "refused"), ShadowToast.getTextOfLatestToast());
        // The page's toast of the picked name, then one per attempt: the first and three retries.
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.disable), status());
    }

    @Test
    public void disconnectClosesTheLinkAndShowsDisconnected() throws Exception {
        // Connected BLE link; its GATT is kept so its closing can be checked after the disconnect.
        BluetoothGatt gatt = connectBle("BLE-A", true).gatt;
        page.disconnectButton.performClick();
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertDisconnected();

        connectClassic();
        BluetoothSocket socket = BluetoothIoManager.getInstance().socket;
        page.disconnectButton.performClick();
        // The classic socket closes on a worker thread, so the test waits in real time for the
        // close.
        settle(() -> !socket.isConnected(), 5000);
        assertFalse(socket.isConnected());
        assertDisconnected();
        // b_disconn no longer opens the search screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void namesAreBothRequiredAndNamesAndModeReachThePrinter() throws Exception {
        connectClassic();
        // With both names empty the classic name is checked first, so its toast is the one shown.
        page.nameSettingButton.performClick();
        assertEquals(main.getString(R.string.tips_bt_name_empty), ShadowToast.getTextOfLatestToast());
        page.btNameInput.setText("P1");
        // A blank name of spaces counts as empty.
        page.bleNameInput.setText("  ");
        page.nameSettingButton.performClick();
        assertEquals(main.getString(R.string.tips_ble_name_empty), ShadowToast.getTextOfLatestToast());
        page.bleNameInput.setText("B1");
        page.nameSettingButton.performClick();
        // A fixed four-byte prefix, then each name's bytes, each followed by a zero byte.
        assertArrayEquals(new byte[]{0x1F, 0x1B, 0x78, (byte) 0x99, 'P', '1', 0, 'B', '1', 0}, received(10));

        page.modeSpinner.setSelection(1);
        page.modeSetButton.performClick();
        // The last byte is the spinner's position: 1 here and 0 below.
        assertArrayEquals(new byte[]{0x1F, 0x1B, 0x07, 0x50, 0x01}, received(5));
        page.modeSpinner.setSelection(0);
        page.modeSetButton.performClick();
        assertArrayEquals(new byte[]{0x1F, 0x1B, 0x07, 0x50, 0x00}, received(5));
    }

    // ---- rules and error paths ----

    @Test
    public void bleWritesGoOutInChunksOfAtMost100AndStopAtARefusedChunk() {
        BlePrinter printer = connectBle("BLE-A", true);
        ActiveComponent link = link();
        byte[] data = new byte[250];
        // The write of 150 is split into 100 and 50, so both calls together give chunks 100, 100
        // and 50.
        assertEquals(100, link.write(data, 100));
        assertEquals(150, link.write(data, 150));
        assertEquals(Arrays.asList(100, 100, 50), printer.chunkSizes());

        printer.chunks.clear();
        // The first chunk reaches the limit, so the second chunk is refused and write returns -1
        // without trying the last 50 bytes.
        printer.acceptWrites = 1;
        assertEquals(-1, link.write(data, 250));
        assertEquals(Collections.singletonList(100), printer.chunkSizes());
    }

    @Test
    public void aBleConnectThatTimesOutOrFindsNoPrinterServiceShowsWhyAndRetries() {
        grant(ALL);
        // The printer never accepts, so the connect can only time out.
        BlePrinter silent = connectBle("BLE-A", false);
        idleFor(15000);
        assertEquals(main.getString(R.string.bt_connect_timeout), ShadowToast.getTextOfLatestToast());
        // Time for the three retries to time out in turn, each within 16 s; the first attempt plus
        // the three retries give four GATTs, and every one is closed.
        idleFor(4 * 16000);
        List<BluetoothGatt> attempts = shadowOf(silent.device).getBluetoothGatts();
        assertEquals(4, attempts.size());
        for (BluetoothGatt attempt : attempts) {
            assertTrue(shadowOf(attempt).isClosed());
        }
        assertEquals(main.getString(R.string.disable), status());

        // A different address gives this printer its own shadow device and its own list of GATTs.
        BlePrinter other = new BlePrinter(printer("11:22:33:44:55:02", "BLE-B"));
        other.withService = false;
        connect(other, true);
        assertEquals(main.getString(R.string.bt_service_missing), ShadowToast.getTextOfLatestToast());
        // link() may be null when no link was ever set up, hence the null check.
        assertFalse(link() != null && link().isConnected());
    }

    @Test
    public void aFailedClassicWriteShowsWhyAndSchedulesAReconnect() throws Exception {
        connectClassic();
        // Closing the sink's read end makes the socket's piped output fail with "Pipe closed" on
        // the next write.
        shadowOf(BluetoothIoManager.getInstance().socket).getOutputStreamSink().close();
        send("x");
        String failed = main.getString(R.string.bt_write_failed, "Pipe closed");
        settle(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(link().isConnected());
        assertEquals(main.getString(R.string.disable), status());
        // The failed write counts as one reconnect already scheduled.
        assertEquals(1, page.retryCount);
    }

    // ---- helpers: the app's own path from its start ----

    static void idle() {
        // Runs the main-looper tasks that are already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Advances the looper clock by ms and runs the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (real time) for the managers' worker threads, idling the main looper. */
    static void settle(BooleanSupplier done, long ms) {
        // Polls every 10 ms of real time. It returns without failing when time runs out, so each
        // caller asserts the condition afterwards.
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    BluetoothDevice printer(String address, String name) {
        // getRemoteDevice returns a device for the address; the name is set on its shadow, and
        // null leaves it without a name.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The main screen, its Bluetooth page, and the search screen the page's search button starts. */
    SearchBlePrinterActivity openSearch() {
        if (main == null) {
            // Built once per test; idleFor(100) lets the main screen's fragments attach before the
            // page is looked up.
            main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            idleFor(100);
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BluetoothPrinterFragment) {
                    page = (BluetoothPrinterFragment) fragment;
                }
            }
        }
        page.connectButton.performClick();
        // The page's connect button starts the search for a result, and this captures that
        // request.
        searchRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchBlePrinterActivity.class.getName(), searchRequest.intent.getComponent().getClassName());
        // The search screen is built from that intent, as the system would build it.
        searchController = Robolectric.buildActivity(SearchBlePrinterActivity.class, searchRequest.intent).setup().visible();
        idle();
        return searchController.get();
    }

    /**
     * A finger pulling the list down, as the refresh layout receives it. Every event has the
     * clock's time: a later one carries over into the next tests' animations.
     */
    static void pull(SearchBlePrinterActivity search) {
        SwipeRefreshLayout layout = search.refreshLayout;
        long now = SystemClock.uptimeMillis();
        // Drags from y 10 to 450 in steps of 50 down the middle of the list.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 450; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 450, 0));
        // The spinner's move to its place is a view animation, whose end at a drawn frame tells
        // the listener; frames are not drawn here, so the end is given as the spinner gets it.
        ReflectionHelpers.callInstanceMethod(layout.getChildAt(1), "onAnimationEnd");
        // Runs the refresh that the finished pull triggers.
        idle();
    }

    /** Receivers of found devices, as the search screen registers them. */
    static int receivers() {
        // Counts the receivers registered for ACTION_FOUND, the action the search screen registers
        // for found devices.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size();
    }

    static View labelled(SearchBlePrinterActivity search, int text) {
        ArrayList<View> found = new ArrayList<>();
        search.getWindow().getDecorView().findViewsWithText(found, search.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // The label's parent is taken as the view that receives the click.
        return (View) found.get(0).getParent();
    }

    static List<String> rows(SearchBlePrinterActivity search) {
        // Idles first so the RecyclerView lays out its latest rows; only laid-out children are
        // read.
        idle();
        RecyclerView list = search.findViewById(R.id.device_list_rcv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    /** Taps a row; the search screen's result goes back to the page, which connects 200 ms later. */
    void pick(SearchBlePrinterActivity search, int row) {
        // Lays out the rows before the tap, so that row has a child view to click.
        rows(search);
        ((RecyclerView) search.findViewById(R.id.device_list_rcv)).getChildAt(row).performClick();
        assertTrue(search.isFinishing());
        // Sends the search screen's own result code back to main.
        shadowOf(main).receiveResult(searchRequest.intent, shadowOf(search).getResultCode(), null);
        // Covers the page's 200 ms delay before it connects.
        idleFor(500);
    }

    BlePrinter connectBle(String name, boolean answers) {
        grant(ALL);
        // Every BLE printer made here shares address ...:01, so only one device is used.
        return connect(new BlePrinter(printer("11:22:33:44:55:01", name)), answers);
    }

    /** Finds the printer by the BLE scan, picks it, and (when it answers) it accepts. */
    BlePrinter connect(BlePrinter printer, boolean answers) {
        SearchBlePrinterActivity search = openSearch();
        // A single scan result, so row 0 is this printer.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(printer.device, -40, null);
        pick(search, 0);
        if (answers) {
            // Completes the latest connect; a silent printer is left to time out.
            printer.accept();
            idle();
        }
        return printer;
    }

    void connectClassic() {
        grant(ALL);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer("22:22:33:44:55:01", "SPP-A")));
        pick(openSearch(), 0);
        // The classic connect runs on a worker thread, so the test waits in real time for the
        // link.
        settle(() -> link() != null && link().isConnected(), 5000);
    }

    String status() {
        // Text of the page's status line, compared below with the enable and disable strings.
        return page.deviceStatus.statusText.getText().toString();
    }

    static ActiveComponent link() {
        // The link the page uses; it is null until a connect sets it.
        return ActivityTracker.INSTANCE.component;
    }

    void assertConnectedAs(String name) {
        assertEquals(name, page.deviceStatus.deviceText.getText().toString());
        assertEquals(main.getString(R.string.enable), status());
        assertEquals(View.VISIBLE, page.disconnectButton.getVisibility());
        assertTrue(link().isConnected());
    }

    void assertDisconnected() {
        assertEquals(main.getString(R.string.disable), status());
        assertEquals(View.VISIBLE, page.connectButton.getVisibility());
        assertFalse(link().isConnected());
    }

    /** Types into the main screen's send box and taps its send button. */
    void send(String text) {
        main.inputText.setText(text);
        main.findViewById(R.id.btn_send_text).performClick();
    }

    /** The next bytes that reached the classic printer through the RFCOMM socket. */
    static byte[] received(int count) throws IOException {
        // The socket's output sink holds what the app wrote, and reading consumes it, so each call
        // returns the bytes after the last call.
        InputStream sink = shadowOf(BluetoothIoManager.getInstance().socket).getOutputStreamSink();
        settle(() -> {
            try {
                return sink.available() >= count;
            } catch (IOException e) {
                return false;
            }
        }, 5000);
        // If fewer bytes arrived before the timeout, the shorter array makes the caller's
        // comparison fail.
        byte[] data = new byte[Math.min(count, sink.available())];
        assertEquals(data.length, sink.read(data));
        return data;
    }
}
