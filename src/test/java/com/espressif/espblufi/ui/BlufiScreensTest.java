/*
 * Exercises the BluFi screens under Robolectric: the LE scan list, the device screen, the
 * configure form and the settings screen with its release check. BlufiBoard plays the board over
 * the GATT shadow, and advertise feeds the LE scanner shadow. A local HttpServer answers the
 * release check, and waitFor drains the main looper while background work finishes. The first
 * tests follow each job from the control that opens it. The later ones cover split and joined
 * notifications, error codes, failed writes, a board without the service, an empty name prefix,
 * Bluetooth off and the Wi-Fi chooser.
 */
package com.espressif.espblufi.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import params.BlufiConfigureParams;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The BluFi screens' jobs, from the controls that open them, with Robolectric's Bluetooth shadows as the
 * board; then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BlufiScreensTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // The property points the release check at the local server. Clearing it and stopping the
        // server keeps one test's endpoint out of the next.
        System.clearProperty("blufi.release.url");
        if (server != null) {
            server.stop(0);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to ten seconds, sleeping 50 ms and draining the main looper each round, so
        // results that background threads post back get handled. The final assert fails with timed
        // out if the condition never held.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void advertise(BluetoothDevice device, int rssi) {
        // The same device may be added more than once, like a board that advertises repeatedly
        // with varying signal.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, rssi, System.nanoTime()));
    }

    /** Lets the scan's four seconds pass and returns the rows of its final list. */
    static List<String> finishScan(SearchBleActivity activity) throws InterruptedException {
        // Five seconds of main-looper time cover the four-second scan; after that the test waits
        // for the refresh spinner to stop.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.blufi_refresh_layout);
        waitFor(() -> !refresh.isRefreshing());
        RecyclerView list = activity.findViewById(R.id.blufi_device_list);
        // Measuring and laying out the RecyclerView makes it create and bind its row views, which
        // getChildCount then counts.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The name view holds the name and, on a second line, the address, so a row reads like
            // BLUFI_near, a newline, then 24:0A:C4:00:00:02 RSSI -40.
            rows.add(((TextView) row.findViewById(R.id.blufi_device_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.blufi_device_rssi)).getText());
        }
        return rows;
    }

    static String opened(Activity from) {
        // Consumes the next started activity, so consecutive calls see consecutive starts.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void scanListsBoardsOnceByPrefixAndSignalRefreshRescansAndTapOpensDevice() throws Exception {
        // far advertises twice and must still be listed once. Speaker lacks the BLUFI name prefix
        // and is not listed at all.
        BlufiBoard far = new BlufiBoard("24:0A:C4:00:00:01", "BLUFI_far");
        BlufiBoard near = new BlufiBoard("24:0A:C4:00:00:02", "BLUFI_near");
        advertise(far.device, -80);
        advertise(far.device, -75);
        advertise(near.device, -40);
        advertise(new BlufiBoard("24:0A:C4:00:00:03", "Speaker").device, -30);
        // Both the network printer search and the device Wi-Fi settings screen open the scan
        // screen.
        Activity net = Robolectric.buildActivity(SearchNetPrinterActivity.class).setup().get();
        net.findViewById(R.id.refresh_btn_fl).performClick();
        assertEquals(SearchBleActivity.class.getName(), opened(net));
        net.finish();
        Activity wifi = Robolectric.buildActivity(SettingDeviceWifiActivity.class).setup().get();
        wifi.findViewById(R.id.ble_config_btn).performClick();
        assertEquals(SearchBleActivity.class.getName(), opened(wifi));

        SearchBleActivity scan = Robolectric.buildActivity(SearchBleActivity.class).setup().get();
        List<String> rows = finishScan(scan);
        assertEquals(2, rows.size());
        // Rows are sorted strongest first. far's RSSI may be either of its two readings, so only
        // the start of its row is checked.
        assertEquals("BLUFI_near\n24:0A:C4:00:00:02 RSSI -40", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("BLUFI_far\n24:0A:C4:00:00:01 RSSI -"));

        // Pulled down, it scans again and finds the board that came up since
        advertise(new BlufiBoard("24:0A:C4:00:00:04", "BLUFI_late").device, -60);
        SwipeRefreshLayout refresh = scan.findViewById(R.id.blufi_refresh_layout);
        // The pull gesture is not simulated, so the test reads the refresh listener from
        // SwipeRefreshLayout's private mListener field and calls it as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(refresh.isRefreshing());
        rows = finishScan(scan);
        assertEquals(3, rows.size());
        // At -60, BLUFI_late sorts between near at -40 and far at -75 or -80.
        assertTrue(rows.get(1).startsWith("BLUFI_late"));

        ((RecyclerView) scan.findViewById(R.id.blufi_device_list)).getChildAt(0)
                .findViewById(R.id.blufi_device_content).performClick();
        // The device screen is started for a result, with the tapped board in KEY_BLE_DEVICE.
        Intent device = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BlufiActivity.class.getName(), device.getComponent().getClassName());
        assertEquals(near.device, device.getParcelableExtra(BlufiActivity.KEY_BLE_DEVICE));
        scan.findViewById(R.id.blufi_settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), opened(scan));
    }

    /** Starts the device screen as the scan's tap does and connects it to the board. */
    static BlufiActivity connect(BlufiBoard board, boolean blufi) {
        // Builds the intent the same way the scan's tap does, with the board's device as the only
        // extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlufiActivity.class)
                .putExtra(BlufiActivity.KEY_BLE_DEVICE, board.device);
        BlufiActivity activity = Robolectric.buildActivity(BlufiActivity.class, intent).setup().get();
        activity.binding.connectButton.performClick();
        // The connect button stays disabled while the link comes up.
        assertFalse(activity.binding.connectButton.isEnabled());
        board.accept(blufi);
        return activity;
    }

    /** How many of the six request buttons (disconnect included) are enabled. */
    static int requests(BlufiActivity a) {
        BlufiActivity.Binding b = a.binding;
        int n = 0;
        // Disconnect counts too, so 6 means connected and ready and 0 means no request is usable.
        for (View v : new View[]{b.disconnectButton, b.configureButton, b.scanButton, b.statusButton,
                b.versionButton, b.customDataButton}) {
            n += v.isEnabled() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void deviceScreenSendsEachRequestToTheBoardAndShowsItsAnswer() {
        BlufiBoard board = new BlufiBoard("24:0A:C4:00:00:05", "BLUFI_5");
        BlufiActivity a = connect(board, true);
        assertTrue(a.binding.titleText.getText().toString().startsWith("BLUFI_5"));
        assertEquals(6, requests(a));
        assertFalse(a.binding.connectButton.isEnabled());

        a.binding.statusButton.performClick();
        // A request without payload is only its type and a zero length.
        assertArrayEquals(BlufiBoard.frame(0x03), board.written());
        // The payload starts with status 0. Type, length and value fields follow, which the
        // expected text shows as the mode, the connection state and the station SSID.
        board.answer(0x83, 0, 0x01, 1, 1, 0x0A, 1, 0, 0x02, 4, "Home");
        assertTrue(BlufiBoard.messages(a).contains("Receive device status response:\nOpMode: Station\n"
                + "Station connect Wi-Fi now\nStation connect Wi-Fi ssid: Home\n"));
        a.binding.versionButton.performClick();
        assertArrayEquals(BlufiBoard.frame(0x04), board.written());
        // The version button stays disabled until its answer arrives and is enabled again
        // afterwards.
        assertFalse(a.binding.versionButton.isEnabled());
        board.answer(0x84, 0, 1, 3);
        assertTrue(BlufiBoard.messages(a).contains("Receive device version: V1.3"));
        assertTrue(a.binding.versionButton.isEnabled());
        a.binding.scanButton.performClick();
        assertArrayEquals(BlufiBoard.frame(0x02), board.written());
        // In the scan answer, each network is written as a signed signal byte, a length and the
        // SSID text, in that order here.
        board.answer(0x82, 0, -50, 4, "Home", -71, 3, "Lab");
        assertTrue(BlufiBoard.messages(a).contains("Receive device scan result:\nssid: Home, rssi: -50\nssid: Lab, rssi: -71\n"));
        a.binding.customDataInput.setText("ping");
        a.binding.customDataButton.performClick();
        ShadowLooper.idleMainLooper();
        // After idling, the text has gone out as a 0x05 frame and the screen reports it posted.
        assertArrayEquals(BlufiBoard.frame(0x05, "ping"), board.written());
        assertTrue(BlufiBoard.messages(a).contains("Post data ping complete"));
        board.answer(0x85, 0, "pong");
        assertTrue(BlufiBoard.messages(a).contains("Receive custom data:\npong"));

        a.binding.disconnectButton.performClick();
        ShadowLooper.idleMainLooper();
        // After disconnecting, none of the six request buttons is enabled, connect is enabled
        // again and the GATT link is closed.
        assertEquals(0, requests(a));
        assertTrue(a.binding.connectButton.isEnabled());
        assertTrue(board.shadow().isClosed());
    }

    @Test
    public void configureFormChecksFieldsRemembersPasswordsAndItsSettingsReachTheBoard() {
        BlufiBoard board = new BlufiBoard("24:0A:C4:00:00:06", "BLUFI_6");
        BlufiActivity blufi = connect(board, true);
        blufi.binding.configureButton.performClick();
        // The same intent is reused below to build two forms.
        ShadowActivity.IntentForResult asked = shadowOf(blufi).getNextStartedActivityForResult();
        assertEquals(ConfigureOptionsActivity.class.getName(), asked.intent.getComponent().getClassName());

        ConfigureOptionsActivity form = Robolectric.buildActivity(ConfigureOptionsActivity.class, asked.intent).setup().get();
        // With an empty station SSID, the field shows an error and the form does not finish.
        form.findViewById(R.id.configure_confirm_btn).performClick();
        assertEquals(form.getString(R.string.configure_station_ssid_error), form.stationForm.ssidInput.getError());
        assertFalse(form.isFinishing());
        form.stationForm.ssidInput.setText("Home");
        form.stationForm.passwordInput.setText("secret12");
        form.findViewById(R.id.configure_confirm_btn).performClick();
        assertTrue(form.isFinishing());

        // The next form fills the password saved for the SSID; a secured SoftAP needs 8 characters
        form = Robolectric.buildActivity(ConfigureOptionsActivity.class, asked.intent).setup().get();
        // A new form on the same intent: typing the SSID saved above fills in its password.
        form.stationForm.ssidInput.setText("Home");
        assertEquals("secret12", String.valueOf(form.stationForm.passwordInput.getText()));
        // These selections make the form send SoftAP fields as well as station fields, as the
        // frame below shows.
        form.modeForm.modeSpinner.setSelection(2);
        form.softApForm.securitySpinner.setSelection(2);
        form.softApForm.ssidInput.setText("BoardAP");
        // Five characters is below the eight a secured SoftAP needs, so the form stays open; the
        // nine-character longpass1 then passes.
        form.softApForm.passwordInput.setText("short");
        form.softApForm.channelSpinner.setSelection(5);
        form.findViewById(R.id.configure_confirm_btn).performClick();
        assertEquals(form.getString(R.string.configure_softap_password_error), form.softApForm.passwordInput.getError());
        assertFalse(form.isFinishing());
        form.softApForm.passwordInput.setText("longpass1");
        form.findViewById(R.id.configure_confirm_btn).performClick();
        assertTrue(form.isFinishing());

        // Hands the form's result to the device screen as the system would, which sends all
        // settings in one 0x01 frame.
        shadowOf(blufi).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // After the type byte come type, length and value fields: opmode, station SSID and
        // password, SoftAP security, SSID and password, channel, and max connection. The test
        // never set max connection, so its 4 is the form's default.
        assertArrayEquals(BlufiBoard.frame(0x01, 0x01, 1, 3, 0x02, 4, "Home", 0x03, 8, "secret12", 0x04, 1, 3,
                0x05, 7, "BoardAP", 0x06, 9, "longpass1", 0x07, 1, 6, 0x08, 1, 4), board.written());
        ShadowLooper.idleMainLooper();
        // The completion message appears only after the main looper runs.
        assertTrue(BlufiBoard.messages(blufi).contains("Post configure params complete"));
        assertTrue(blufi.binding.configureButton.isEnabled());
    }

    private String[] answer;

    /**
     * Sets the server's next reply and clicks the version preference, which stays disabled while
     * the check runs. It returns the summary once the preference is enabled again.
     */
    private String check(SettingsActivity.SettingsFragment fragment, String code, String body) throws Exception {
        answer = new String[]{code, body};
        fragment.versionPref.performClick();
        assertFalse(fragment.versionPref.isEnabled());
        waitFor(() -> fragment.versionPref.isEnabled());
        return String.valueOf(fragment.versionPref.getSummary());
    }

    @Test
    public void settingsShowVersionAndReleaseCheckReportsNewerLatestOrFailed() throws Exception {
        // Port 0 lets the system choose a free port. The handler reads answer when each request
        // arrives, so each check can change the reply.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest", exchange -> {
            byte[] bytes = answer[1].getBytes();
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("blufi.release.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/latest");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.blufi_settings_container);
        // The version preference's title shows the app version.
        assertEquals("Version 1.0", String.valueOf(fragment.versionPref.getTitle()));

        // Tag 1 counts as not newer than 1.0 and status 500 gives the HTTP error text. A tag that
        // is not a version gives the failure text, and v2 is newer.
        assertEquals(activity.getString(R.string.blufi_update_latest), check(fragment, "200", "{\"tag_name\":\"1\"}"));
        assertEquals(activity.getString(R.string.blufi_update_http_error), check(fragment, "500", "{}"));
        assertEquals(activity.getString(R.string.blufi_update_failed), check(fragment, "200", "{\"tag_name\":\"beta\"}"));
        assertEquals(activity.getString(R.string.blufi_update_new),
                check(fragment, "200", "{\"tag_name\":\"v2\",\"html_url\":\"https://example.org/v2\"}"));
        // A newer release also opens a dialog, and its positive button starts an ACTION_VIEW
        // intent for the html_url.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/v2"), view.getData());
    }

    // The rules and error paths these jobs rest on

    @Test
    public void answersSplitOrJoinedInNotificationsAreParsedAndErrorStatusesShown() {
        BlufiBoard board = new BlufiBoard("24:0A:C4:00:01:01", "BLUFI_r1");
        BlufiActivity a = connect(board, true);
        byte[] status = BlufiBoard.frame(0x83, 0, 0x01, 1, 2, 0x04, 1, 3, 0x05, 2, "AP", 0x07, 1, 6, 0x08, 1, 4, 0x0B, 1, 0);
        // The first two bytes hold only the type and the low length byte, so no message may appear
        // until the rest arrives and the frame is complete.
        board.notifyBytes(Arrays.copyOf(status, 2));
        assertFalse(BlufiBoard.messages(a).contains("OpMode"));
        board.notifyBytes(Arrays.copyOfRange(status, 2, status.length));
        assertTrue(BlufiBoard.messages(a), BlufiBoard.messages(a).contains("OpMode: SoftAP\nSoftAP security: WPA2\n"
                + "SoftAP ssid: AP\nSoftAP channel: 6\nSoftAP max connection: 4\nSoftAP current connection: 0\n"));

        byte[] version = BlufiBoard.frame(0x84, 0, 2, 4);
        byte[] custom = BlufiBoard.frame(0x85, 0, "hi");
        // Two complete frames in one notification are each parsed, in order.
        byte[] both = Arrays.copyOf(version, version.length + custom.length);
        System.arraycopy(custom, 0, both, version.length, custom.length);
        board.notifyBytes(both);
        assertTrue(BlufiBoard.messages(a).contains("Receive device version: V2.4\nReceive custom data:\nhi\n"));

        // A nonzero first payload byte is an error status, and each answer type reports its own
        // error message with that code.
        board.answer(0x82, 1);
        board.answer(0x83, 3);
        board.answer(0x84, 2);
        board.answer(0x85, 4);
        assertTrue(BlufiBoard.messages(a), BlufiBoard.messages(a).contains("Device scan result error, code=1\n"
                + "Device status response error, code=3\nDevice version error, code=2\nReceive custom data error, code=4\n"));
    }

    @Test
    public void failedGattWritesAreReportedAndTheNextRequestStillGoesOut() {
        BlufiBoard board = new BlufiBoard("24:0A:C4:00:01:02", "BLUFI_r2");
        BlufiActivity a = connect(board, true);
        // Every characteristic write now fails with a busy status.
        board.shadow().setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        a.binding.statusButton.performClick();
        a.binding.customDataInput.setText("x");
        a.binding.customDataButton.performClick();
        a.binding.configureButton.performClick();
        // The form is skipped; its result is fed straight in with empty BlufiConfigureParams.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(BlufiActivity.KEY_CONFIGURE_PARAM, new BlufiConfigureParams()));
        ShadowLooper.idleMainLooper();
        // Each failed request is reported on its own, status and configure with code -1, and all
        // six buttons stay enabled.
        assertTrue(BlufiBoard.messages(a), BlufiBoard.messages(a).contains("Post configure params\n"
                + "Device status response error, code=-1\nPost data x failed\nPost configure params failed, code=-1\n"));
        assertEquals(6, requests(a));

        // Once writes succeed again, the next request goes out, so a failure leaves no request
        // stuck.
        board.shadow().setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        a.binding.versionButton.performClick();
        assertArrayEquals(BlufiBoard.frame(0x04), board.written());
    }

    @Test
    public void boardWithoutBlufiServiceOrDroppingTheLinkLeavesOnlyConnect() {
        BlufiBoard board = new BlufiBoard("24:0A:C4:00:01:03", "BLUFI_r3");
        // With only the battery service, discovery fails, no request button is enabled and connect
        // is offered again.
        BlufiActivity a = connect(board, false);
        assertTrue(BlufiBoard.messages(a).contains("Discover service and characteristics failed"));
        assertEquals(0, requests(a));
        assertTrue(a.binding.connectButton.isEnabled());

        a.binding.connectButton.performClick();
        // accept takes the newest GATT, the one the second click opened.
        board.accept(true);
        assertEquals(6, requests(a));
        // A link dropped from the board's side disables the requests again and re-enables connect.
        board.shadow().notifyDisconnection(board.device.getAddress());
        ShadowLooper.idleMainLooper();
        assertTrue(BlufiBoard.messages(a).contains("Disconnected 24:0A:C4:00:01:03"));
        assertEquals(0, requests(a));
        assertTrue(a.binding.connectButton.isEnabled());
    }

    @Test
    public void emptyPrefixListsUnnamedBoardsAndBluetoothOffOnlyTells() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With an empty prefix every advertiser is listed, an unnamed one as Unknown, sorted by
        // signal.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SettingsActivity.KEY_BLE_PREFIX, "").commit();
        BlufiBoard named = new BlufiBoard("24:0A:C4:00:01:04", "Lamp");
        BlufiBoard unnamed = new BlufiBoard("24:0A:C4:00:01:05", null);
        advertise(named.device, -70);
        advertise(unnamed.device, -20);
        SearchBleActivity scan = Robolectric.buildActivity(SearchBleActivity.class).setup().get();
        List<String> rows = finishScan(scan);
        assertEquals(Arrays.asList("Unknown\n24:0A:C4:00:01:05 RSSI -20", "Lamp\n24:0A:C4:00:01:04 RSSI -70"), rows);
        scan.finish();

        // With the adapter off and background LE scanning unavailable, the scan screen only shows
        // a toast and lists nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        SearchBleActivity off = Robolectric.buildActivity(SearchBleActivity.class).setup().get();
        assertEquals(context.getString(R.string.blufi_bt_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(off.deviceList.isEmpty());
    }

    @Test
    public void wifiChooserListsEachNetworkOnceAndThePickedSsidBytesReachTheBoard() throws Exception {
        BlufiBoard board = new BlufiBoard("24:0A:C4:00:01:06", "BLUFI_r6");
        BlufiActivity blufi = connect(board, true);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Raw SSID octets for the third network, different from the bytes of its SSID string, so
        // the sent frame shows which of the two reaches the board.
        byte[] gbk = {(byte) 0xC4, (byte) 0xE3, (byte) 0xBA, (byte) 0xC3};
        // Home appears twice and one network has an empty SSID. The chooser shows two entries, so
        // duplicates collapse and empty SSIDs are dropped.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home", "Home".getBytes()), network("", new byte[0]),
                network("你好", gbk), network("Home", "Home".getBytes())));
        blufi.binding.configureButton.performClick();
        Intent asked = shadowOf(blufi).getNextStartedActivity();
        ConfigureOptionsActivity form = Robolectric.buildActivity(ConfigureOptionsActivity.class, asked).setup().get();
        // With Wi-Fi off, the scan button only shows a toast.
        wifi.setWifiEnabled(false);
        form.stationForm.scanButton.performClick();
        assertEquals(form.getString(R.string.configure_wifi_disabled), ShadowToast.getTextOfLatestToast());

        wifi.setWifiEnabled(true);
        form.stationForm.scanButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("你好", choices.getAdapter().getItem(1));
        // Picking entry 1 fills the station SSID from that network.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        form.stationForm.passwordInput.setText("pw");
        form.findViewById(R.id.configure_confirm_btn).performClick();
        assertTrue(form.isFinishing());

        shadowOf(blufi).receiveResult(asked, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // Opmode 1 and the station fields only. The SSID field carries the picked network's raw
        // octets, not the bytes of its text.
        assertArrayEquals(BlufiBoard.frame(0x01, 0x01, 1, 1, 0x02, 4, 0xC4, 0xE3, 0xBA, 0xC3, 0x03, 2, "pw"), board.written());
    }

    private static android.net.wifi.ScanResult network(String ssid, byte[] octets) {
        // SSID is the text shown and wifiSsid the raw octets; they are set separately so a test
        // can make them differ.
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.SSID = ssid;
        result.wifiSsid = WifiSsid.fromBytes(octets);
        return result;
    }
}
