package app.net;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;
import com.pelterio.tool.printer.ui.page.SettingDeviceIpActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.printer.page.NetPrinterFragment;
import app.util.AbstractHelper;
import events.ActivityTracker;
import netprinter.NetPrinterStandIn;
import printer.handlers.MainPagerAdapter;
import printer.ui.callback.DeviceItemHolder;

/**
 * The network page (main screen, Network tab), its search screen and the IP settings screen,
 * against the printer stand-in on this machine (discovery pointed at 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterTest {
    private NetPrinterStandIn printer;
    private MainActivity main;
    private NetPrinterFragment page;
    /**
     * The intent the main screen started for the search screen; pickPrinter hands the search
     * result back against this same request.
     */
    private Intent searchIntent;

    @Before
    public void setUp() throws Exception {
        System.setProperty("printer.broadcast.address", "127.0.0.1");
        // ActivityTracker is a process-wide singleton. Clearing it stops a component left by an
        // earlier test from passing checks such as the null check in refusedConnectShowsFailed.
        ActivityTracker.INSTANCE.component = null;
        printer = new NetPrinterStandIn().start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100); // the saved-tab restore, posted 20 ms after the start, runs before a tap
        // Tab index 1 is the Network tab; its fragment is read from the same index of the pager
        // adapter below.
        main.tabLayout.tabViews.get(1).performClick();
        // A full second of virtual time lets the tab switch and the page's setup finish before
        // tests touch its views.
        idleFor(1000);
        page = (NetPrinterFragment) ((MainPagerAdapter) main.viewPager.getAdapter()).fragments[1];
    }

    @After
    public void tearDown() {
        DeviceSession.INSTANCE.stop();
        NetDeviceManager.getInstance().close(false);
        NetDeviceManager.getInstance().callbackTarget = null;
        ActivityTracker.INSTANCE.component = null;
        printer.stop();
        System.clearProperty("printer.broadcast.address");
    }

    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Polls (idling the main looper) until done, for up to 5 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls in real time every 20 ms and idles the main looper each round, so results posted
        // from background threads get handled. After 5 s the final assertion fails instead of
        // waiting forever.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String status() {
        return page.statusView.statusText.getText().toString();
    }

    private String deviceText() {
        return page.statusView.deviceText.getText().toString();
    }

    /** Opens the search screen with the page's search button, as the app starts it. */
    private ActivityController<SearchNetPrinterActivity> openSearch() {
        page.getView().findViewById(R.id.btn_set_ip).performClick();
        // Robolectric records the start instead of launching the screen; the intent is kept so the
        // result can be delivered against the same request.
        searchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SearchNetPrinterActivity.class, searchIntent).setup();
    }

    /** Runs a search's five asks (one a second); then the printer has had exactly asks in all. */
    private void scan(int asks) throws InterruptedException {
        idleFor(6000);
        assertEquals(asks, printer.awaitAsks(asks + 1, 300).size());
    }

    private static RecyclerView list(SearchNetPrinterActivity search) {
        RecyclerView list = search.findViewById(R.id.device_list_rcv);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its rows; without
        // it, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Searches, picks the printer and hands the pick back to the page, as the app does. */
    private void pickPrinter() throws Exception {
        SearchNetPrinterActivity search = openSearch().get();
        scan(5);
        await(() -> search.deviceAdapter.getItemCount() == 1);
        list(search).findViewHolderForAdapterPosition(0).itemView.performClick();
        idleFor(100);
        assertTrue(search.isFinishing());
        // Screens built separately by Robolectric do not pass results to each other, so the
        // search's result code and intent are handed to the main screen by hand.
        shadowOf(main).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idleFor(500);
    }

    private void connect() throws Exception {
        pickPrinter();
        await(() -> printer.openConnections() == 1 && "Connected".equals(status()));
    }

    private static void reply(byte[] datagram) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sends from a fresh socket to loopback port 8999, where the search screen takes
            // replies, as if another printer had answered.
            socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 8999));
        }
    }

    @Test
    public void searchListsEachAnsweringPrinterOnce() throws Exception {
        SearchNetPrinterActivity search = openSearch().get();
        scan(5);
        await(() -> search.deviceAdapter.getItemCount() == 1);
        assertFalse(search.refreshLayout.isRefreshing());
        // A second printer answers twice, and a reply too short to name a printer comes too.
        byte[] other = printer.record();
        // By the record layout checked in the last test, byte 7 is the last MAC byte and bytes 14
        // to 17 hold the IP. These edits therefore describe a different printer at 127.0.0.2.
        other[7] = 0x01;
        other[17] = 2;
        reply(other);
        reply(other);
        // Twenty bytes are shorter even than the 25-byte record that parse rejects below, so this
        // reply must add no row.
        reply(Arrays.copyOf(other, 20));
        // Real time lets the receiving thread take the datagrams; the virtual time after it lets
        // the main looper show them.
        Thread.sleep(300);
        idleFor(3000);
        RecyclerView list = list(search);
        // Two rows, not four: the repeated reply is listed once and the short one not at all.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("127.0.0.1", ((DeviceItemHolder) list.findViewHolderForAdapterPosition(0)).nameView.getText().toString());
        assertEquals("127.0.0.2", ((DeviceItemHolder) list.findViewHolderForAdapterPosition(1)).nameView.getText().toString());
        // The search stopped after its five asks.
        assertEquals(5, printer.awaitAsks(6, 100).size());
    }

    @Test
    public void pullToRefreshAndTheRescanControlSearchAgainAlsoAfterComingBack() throws Exception {
        ActivityController<SearchNetPrinterActivity> controller = openSearch();
        SearchNetPrinterActivity search = controller.get();
        scan(5);
        await(() -> search.deviceAdapter.getItemCount() == 1);

        // Skips the pull gesture: the listener is read from SwipeRefreshLayout's private mListener
        // field and called directly.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(search.refreshLayout, "mListener");
        pull.onRefresh();
        // Refreshing empties the list at once, before the second search sends its asks.
        assertEquals(0, search.deviceAdapter.getItemCount());
        scan(10);
        await(() -> search.deviceAdapter.getItemCount() == 1);

        // Coming back to the screen searches again by itself.
        controller.pause().stop().restart().resume();
        scan(15);
        // Here the back_btn_fl view acts as the rescan control: it empties the list, and a fourth
        // search brings the total to 20 asks.
        search.findViewById(R.id.back_btn_fl).performClick();
        assertEquals(0, search.deviceAdapter.getItemCount());
        scan(20);
        await(() -> search.deviceAdapter.getItemCount() == 1);
    }

    @Test
    public void pickedPrinterIsConnectedOn9100AndTakesTheSendBoxAndCommands() throws Exception {
        connect();
        assertEquals("127.0.0.1", deviceText());
        assertTrue(ActivityTracker.INSTANCE.component instanceof StatusEvent);
        assertEquals(View.VISIBLE, page.controlPanel.getVisibility());

        main.inputText.setText("hello");
        main.findViewById(R.id.btn_send_text).performClick();
        assertEquals("hello", new String(printer.awaitReceived(5, 3000)));
        main.findViewById(R.id.btn_cutter).performClick();
        // Eleven bytes in all: the five of hello, then six from the cutter button.
        assertEquals("68 65 6C 6C 6F 0A 0A 1D 56 01 01", AbstractHelper.toHexString(printer.awaitReceived(11, 3000)));
    }

    @Test
    public void refusedConnectShowsFailed() throws Exception {
        // With the print port closed before the pick, the connect attempt is refused.
        printer.closePrintPort();
        pickPrinter();
        await(() -> "Connection failed".equals(deviceText()));
        assertEquals("Disconnected", status());
        // A refused connect registers no component with the tracker. A connect that succeeded
        // keeps its component even after it ends, as the disconnect test shows.
        assertNull(ActivityTracker.INSTANCE.component);
        assertEquals(View.VISIBLE, page.btnSetIp.getVisibility());
    }

    @Test
    public void disconnectClosesTheSocketAndShowsDisconnected() throws Exception {
        connect();
        page.getView().findViewById(R.id.btn_disconn).performClick();
        await(() -> printer.openConnections() == 0 && "Disconnected".equals(status()));
        assertEquals(View.INVISIBLE, page.controlPanel.getVisibility());
        // After a disconnect the component stays registered but reports that it is not connected.
        assertFalse(ActivityTracker.INSTANCE.component.isConnected());
    }

    private SettingDeviceIpActivity openIpSettings(Intent[] started) {
        page.btnReboot.performClick();
        // btnReboot opens the IP settings screen. The started intent goes out through the array so
        // the caller can hand the screen's result back against the same request.
        started[0] = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingDeviceIpActivity.class, started[0]).setup().get();
    }

    private static void type(SettingDeviceIpActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void ipSettingsShowThePrinterAndBroadcastAChange() throws Exception {
        connect();
        Intent[] started = new Intent[1];
        SettingDeviceIpActivity screen = openIpSettings(started);
        assertEquals("127.0.0.1", SettingDeviceIpActivity.readFields(screen, screen.ipFieldIds));
        assertEquals("255.0.0.0", SettingDeviceIpActivity.readFields(screen, screen.maskFieldIds));
        assertEquals("127.0.0.1", SettingDeviceIpActivity.readFields(screen, screen.gatewayFieldIds));
        assertEquals("02.47.4c.00.91.00", SettingDeviceIpActivity.readFields(screen, screen.macFieldIds));

        View save = screen.findViewById(R.id.save_ip_btn);
        save.performClick();
        // Saving unchanged values sends nothing and shows the no-change message.
        assertEquals(screen.getString(R.string.ip_setting_no_change), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.ip_4_et, "300");
        save.performClick();
        // A last octet of 300 is out of range, so this save sends nothing either.
        assertEquals(screen.getString(R.string.ip_setting_invalid), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.ip_4_et, "7");
        type(screen, R.id.mask_2_et, "255");
        save.performClick();
        // 0x5A, IP, mask, six zero bytes, gateway, the printer's MAC and its second MAC; only this
        // save reached the printer, which took the new address.
        assertEquals("5A 7F 00 00 07 FF FF 00 00 00 00 00 00 00 00 7F 00 00 01 02 47 4C 00 91 00 02 47 4C 00 91 01",
                AbstractHelper.toHexString(printer.awaitCommands(1, 3000).get(0)));
        // The command is 31 bytes: 1 + 4 + 4 + 6 + 4 + 6 + 6. Waiting 300 ms for a second command
        // and still getting one confirms that the earlier no-change and invalid saves sent
        // nothing.
        assertEquals(1, printer.awaitCommands(2, 300).size());
        assertEquals("127.0.0.7", NetDevice.parse(printer.record()).ipAddress);

        // Back on the page, which keeps the new values: the IP settings show them when opened again.
        screen.findViewById(R.id.set_btn_fl).performClick();
        // set_btn_fl finishes the screen with a result, which is delivered by hand. The page keeps
        // the values from it, so the reopened screen shows them.
        shadowOf(main).receiveResult(started[0], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        SettingDeviceIpActivity again = openIpSettings(started);
        assertEquals("127.0.0.7", SettingDeviceIpActivity.readFields(again, again.ipFieldIds));
        assertEquals("255.255.0.0", SettingDeviceIpActivity.readFields(again, again.maskFieldIds));
    }

    @Test
    public void controlButtonsSendTheirSwitchCommands() throws Exception {
        connect();
        int[] buttons = {R.id.btn_test_print, R.id.btn_feed, R.id.btn_cut, R.id.btn_led};
        for (int i = 0; i < buttons.length; i++) {
            page.getView().findViewById(buttons[i]).performClick();
            // Each click adds four bytes. Waiting for the running total of 4, 8, 12 and 16 before
            // the next click keeps the commands in click order.
            printer.awaitReceived(4 * (i + 1), 3000);
        }
        // A timeout of 0 is enough because all 16 bytes have already arrived.
        assertEquals("1F 1B 86 01 1F 1B 86 00 1F 1B 87 01 1F 1B 87 00",
                AbstractHelper.toHexString(printer.awaitReceived(16, 0)));
    }

    @Test
    public void aWriteToAPrinterThatDroppedTheLinkShowsDisconnected() throws Exception {
        connect();
        printer.closePrintPort();
        // The dropped link shows only on a write, so each poll clicks the cutter again until a
        // failed write turns the status to Disconnected.
        await(() -> {
            main.findViewById(R.id.btn_cutter).performClick();
            return "Disconnected".equals(status());
        });
        // The failed write also clears the manager's socket.
        assertNull(NetDeviceManager.getInstance().socket);
    }

    @Test
    public void recordsParseByTheirLayoutAndShortOnesNameNoPrinter() {
        byte[] record = AbstractHelper.hexStringToBytes("81 02 AA BB CC 01 02 03 AA BB CC 01 02 04"
                + " C0 A8 01 32 FF FF FF 00 C0 A8 01 01 7E");
        // A 27-byte record: bytes 0-1 hold the firmware version, 2-7 the MAC, 8-13 the device
        // name, 14-17 the IP, 18-21 the mask and 22-25 the gateway. The final 7E is not checked.
        NetDevice device = NetDevice.parse(record);
        // Big-endian: 0x81 then 0x02 give 0x8102.
        assertEquals(0x8102, device.firmwareVersion);
        assertEquals("aa:bb:cc:01:02:03", device.macAddress);
        assertEquals("aa:bb:cc:01:02:04", device.deviceName);
        // C0 A8 01 32 read as 192, 168, 1, 50.
        assertEquals("192.168.1.50", device.ipAddress);
        assertEquals("255.255.255.0", device.subnetMask);
        assertEquals("192.168.1.1", device.gateway);
        // The parsed device keeps the very array passed in, not a copy.
        assertSame(record, device.rawData);

        // Cut to 25 bytes, the record lacks the gateway's last byte, so parse returns empty
        // strings and no raw data instead of failing.
        NetDevice tooShort = NetDevice.parse(Arrays.copyOf(record, 25));
        assertEquals("", tooShort.ipAddress);
        assertEquals("", tooShort.macAddress);
        assertNull(tooShort.rawData);
    }
}
