/*
 * Robolectric tests that start MainActivity through its lifecycle and check each main-screen
 * feature by its visible effect: saved preferences, pager pages, toasts, started intents, dialogs
 * and bytes written to a shadow USB connection. Most tests call start, then connectUsbPrinter,
 * then drive a view, and read with sent whatever reached the connection since the previous read.
 * resetSingletons runs around every test so that connections, callbacks and the default locale
 * held in process-wide singletons cannot leak between tests. The last two tests call CommandLogger
 * and AbstractHelper helpers directly, with no activity.
 */
package com.pelterio.tool.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelterio.tool.printer.log.CommandLogger;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;
import com.pelterio.tool.printer.ui.page.SettingLangCharsetActivity;
import com.pelterio.tool.printer.ui.page.SettingOthersActivity;
import com.pelterio.tool.printer.ui.page.SettingSoundLightActivity;

import java.io.InputStream;
import java.time.Duration;
import java.util.Locale;

import app.printer.page.BluetoothPrinterFragment;
import app.printer.page.NetPrinterFragment;
import app.printer.page.UsbPrinterFragment;
import app.printer.page.UsbSerialFragment;
import app.util.KeyboardHider;
import events.ActivityTracker;
import printer.handlers.MainPagerAdapter;
import usb.glprinter.UsbDeviceScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs, driven from the app's start. The printer is the USB printer page's
 * connection, with Robolectric's USB shadows as the printer: the page connects, posts its
 * connection to ActivityTracker, and the bytes sent arrive in the connection's outgoing stream.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Captured when JUnit builds the test instance, before any test changes the default locale, so
     * resetSingletons can put it back after the language and charset tests.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by connectUsbPrinter and reused by the detach test as the broadcast's EXTRA_DEVICE.
     */
    private UsbDevice device;

    /**
     * Runs both before and after each test. Clearing the scanner's context, manager and callback
     * also drops references to the previous test's activity.
     */
    @Before
    @After
    public void resetSingletons() {
        ActivityTracker.INSTANCE.component = null;
        CommandLogger.INSTANCE.tipsCallback = null;
        KeyboardHider.INSTANCE.view = null;
        UsbDeviceScanner scanner = UsbDeviceScanner.INSTANCE;
        scanner.connection = null;
        scanner.target = null;
        scanner.usbManager = null;
        scanner.context = null;
        scanner.callback = null;
        Locale.setDefault(defaultLocale);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Tests both seed values here before start and read back what
     * the screen saved.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PrinterToolPrefs", 0);
    }

    /**
     * Moves the paused main looper's clock forward by millis, running each task due within that
     * time. idle(0) runs only tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity start() {
        // setup() drives create, start, resume and making the window visible. The 50 ms idle then
        // lets posted start-up work, such as restoring the tab, finish.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(50);
        return activity;
    }

    /**
     * idle(0) lets toasts and writes that the click posted to the main looper run before the
     * caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** A printer-class USB printer with one bulk OUT endpoint, connected from the USB printer page. */
    private UsbDeviceConnection connectUsbPrinter() {
        // Arguments are id, alternate setting, name, class, subclass and protocol. Class 7 is the
        // USB printer class.
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Address 0x01 has direction bit 7 clear, so it is OUT endpoint 1. Type 2 is bulk, with
        // 64-byte packets.
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {printer});
        // The builder needs a serial reader. The stub returns the same serial given to the
        // builder.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker",
                "Receipt printer", "1.0", new UsbConfiguration[] {configuration}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // true grants permission, so the page can open the device without a permission prompt.
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // Tab index 2 is the UsbPrinterFragment, as the tab test's page array confirms.
        activity.tabLayout.tabViews.get(2).performClick();
        idle(50);
        View page = ((MainPagerAdapter) activity.viewPager.getAdapter()).fragments[2].getView();
        page.findViewById(R.id.btn_conn).performClick();
        idle(0);
        // Fails early if the page did not post its connection, so later byte assertions cannot
        // fail for an unrelated reason.
        assertTrue(ActivityTracker.INSTANCE.component.isConnected());
        return UsbDeviceScanner.INSTANCE.connection;
    }

    /**
     * Reading consumes the stream. Each call therefore returns only the bytes written since the
     * previous call, and a length of 0 means nothing new was sent.
     */
    private static byte[] sent(UsbDeviceConnection connection) throws Exception {
        InputStream in = shadowOf(connection).getOutgoingDataStream();
        byte[] data = new byte[in.available()];
        in.read(data);
        return data;
    }

    private static byte[] hex(String hex) {
        return app.util.AbstractHelper.hexStringToBytes(hex);
    }

    private String logText() {
        return ((TextView) activity.findViewById(R.id.cmd_tips)).getText().toString();
    }

    @Test
    public void startAppliesSavedLanguageRestoresSavedTabAndShowsSavedInterval() {
        // The language lives in its own preferences file. The code "ko" is expected to become the
        // ko_KR locale, both in the configuration and as the default.
        RuntimeEnvironment.getApplication().getSharedPreferences("gl_app_lang_pref", Context.MODE_PRIVATE)
                .edit().putString("selected_lang_code", "ko").commit();
        // Tab 3 is the UsbSerialFragment page. The interval is stored as a string.
        prefs().edit().putInt("selected_tab", 3).putString("interval_value", "2500").commit();
        start();

        assertEquals(new Locale("ko", "KR"), activity.getResources().getConfiguration().getLocales().get(0));
        assertEquals(new Locale("ko", "KR"), Locale.getDefault());
        assertEquals(3, activity.viewPager.getCurrentItem());
        // The selected tab's label is drawn in white.
        assertEquals(activity.getColor(android.R.color.white), activity.tabLayout.tabViews.get(3).getCurrentTextColor());
        assertEquals("2500", activity.intervalText.getText().toString());
    }

    @Test
    public void tabsAndSwipesMoveBetweenTheFourPagesAndSaveTheTab() {
        start();
        Class<?>[] pages = {BluetoothPrinterFragment.class, NetPrinterFragment.class,
                UsbPrinterFragment.class, UsbSerialFragment.class};
        MainPagerAdapter adapter = (MainPagerAdapter) activity.viewPager.getAdapter();
        // Counting down visits every page, resumes each one and saves each index, and leaves page
        // 0 selected for the swipe below.
        for (int i = 3; i >= 0; i--) {
            activity.tabLayout.tabViews.get(i).performClick();
            idle(50);
            assertEquals(i, activity.viewPager.getCurrentItem());
            assertEquals(pages[i], adapter.fragments[i].getClass());
            assertTrue(adapter.fragments[i].isResumed());
            assertEquals(i, prefs().getInt("selected_tab", -1));
        }

        activity.viewPager.beginFakeDrag();
        // Dragging left by 60% of the page width moves past the page-change threshold, so page 0
        // settles on page 1.
        activity.viewPager.fakeDragBy(-activity.viewPager.getWidth() * 0.6f);
        activity.viewPager.endFakeDrag();
        // A long idle lets the settle scroll finish before the page and the saved tab are checked.
        idle(1000);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(activity.getColor(android.R.color.white), activity.tabLayout.tabViews.get(1).getCurrentTextColor());
        assertEquals(1, prefs().getInt("selected_tab", -1));
    }

    @Test
    public void sendBoxWritesTextInTheLocaleCharsetAndHexAsBytesAndLogsBoth() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("gl_app_lang_pref", Context.MODE_PRIVATE)
                .edit().putString("selected_lang_code", "ko").commit();
        // Turning the log panel on makes writes appear in cmd_tips for logText.
        prefs().edit().putBoolean("cmd_tips_enabled", true).commit();
        start();
        UsbDeviceConnection printer = connectUsbPrinter();

        // Empty input is refused with empty_data, and nothing reaches the printer.
        click(R.id.btn_send_text);
        assertEquals(activity.getString(R.string.empty_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent(printer).length);

        activity.inputText.setText("안녕");
        click(R.id.btn_send_text);
        // With Korean selected, text is encoded in EUC-KR. The two characters become the four
        // bytes BE C8 B3 E7, and the log shows them under the "Write" label.
        assertArrayEquals("안녕".getBytes("EUC-KR"), sent(printer));
        assertTrue(logText().contains("Write -> BE C8 B3 E7\n"));

        ((CheckBox) activity.findViewById(R.id.realtime_log)).setChecked(true);
        // With realtime_log checked, the input is parsed as hex. Spaces, commas and a 0x prefix
        // are all accepted, so "1b 40,0x0A" becomes 1B 40 0A under the "Write Hex" label.
        activity.inputText.setText("1b 40,0x0A");
        click(R.id.btn_send_text);
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x0A}, sent(printer));
        assertTrue(logText().contains("Write Hex -> 1B 40 0A\n"));

        // An odd number of hex digits is refused with hex_format_error before anything is written.
        activity.inputText.setText("1B 4");
        click(R.id.btn_send_text);
        assertEquals(activity.getString(R.string.hex_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent(printer).length);
    }

    @Test
    public void timedRepeatSendsEveryIntervalUntilUncheckedOrStopped() throws Exception {
        start();
        UsbDeviceConnection printer = connectUsbPrinter();
        // In this test, checking hexCheckBox starts a timed repeat. With an empty interval the box
        // unchecks itself and interval_error is toasted.
        activity.inputText.setText("AB");
        activity.intervalText.setText("");
        activity.hexCheckBox.setChecked(true);
        idle(0);
        assertFalse(activity.hexCheckBox.isChecked());
        assertEquals(activity.getString(R.string.interval_error), ShadowToast.getTextOfLatestToast());

        // Typing an interval saves it at once, with no send needed.
        activity.intervalText.setText("100");
        assertEquals("100", prefs().getString("interval_value", null));
        activity.hexCheckBox.setChecked(true);
        idle(0);
        // The first send happens immediately on checking. At 100 ms, idling 250 ms adds sends at
        // 100 and 200 ms, giving "ABAB".
        assertEquals("AB", new String(sent(printer)));
        idle(250);
        assertEquals("ABAB", new String(sent(printer)));
        // Unchecking cancels the timer, so nothing arrives during the next 500 ms.
        activity.hexCheckBox.setChecked(false);
        idle(500);
        assertEquals(0, sent(printer).length);

        activity.hexCheckBox.setChecked(true);
        idle(0);
        assertEquals("AB", new String(sent(printer)));
        // Pausing and stopping the screen cancels the repeat and also unchecks the box.
        controller.pause().stop();
        idle(500);
        assertEquals(0, sent(printer).length);
        assertFalse(activity.hexCheckBox.isChecked());
    }

    @Test
    public void commandButtonsAndCutterSettingSendTheirCommands() throws Exception {
        start();
        UsbDeviceConnection printer = connectUsbPrinter();
        // Each command button writes its own fixed byte sequence. The sent reads are spaced so
        // each assertion sees only the latest command.
        click(R.id.btn_cutter);
        assertArrayEquals(hex("0A 0A 1D 56 01 01"), sent(printer));
        click(R.id.btn_test_print);
        assertArrayEquals(hex("1F 1B 80 CC 00"), sent(printer));
        click(R.id.btn_open_cashbox);
        assertArrayEquals(hex("1B 70 01 01"), sent(printer));

        click(R.id.btn_cutter_setting);
        // The cutter setting opens a sheet with two choices. Picking the second writes its command
        // at once and records 1 in repeatCount.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        idle(50);
        RecyclerView list = sheet.findViewById(R.id.choice_recycler);
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        assertArrayEquals(hex("1F 1B 75 9A 01"), sent(printer));
        // The sheet closes only after a delay, hence the 300 ms idle before checking it.
        idle(300);
        assertFalse(sheet.isShowing());
        assertEquals(1, activity.repeatCount);
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        start();
        // Buttons and screens are paired by index.
        int[] buttons = {R.id.btn_lang_charset, R.id.sound_light_setting_btn, R.id.sendButton, R.id.printerButton};
        Class<?>[] screens = {SettingLangCharsetActivity.class, SettingSoundLightActivity.class,
                SettingDeviceWifiActivity.class, SettingOthersActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the activity its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void commandLogPanelShowsCopiesClearsAndHides() throws Exception {
        start();
        UsbDeviceConnection printer = connectUsbPrinter();
        // A long press on the title toggles the log panel and saves cmd_tips_enabled. The panel
        // starts hidden.
        View title = activity.findViewById(R.id.main_title_tv);
        TextView log = activity.findViewById(R.id.cmd_tips);
        assertEquals(View.GONE, log.getVisibility());

        title.performLongClick();
        idle(50);
        assertTrue(prefs().getBoolean("cmd_tips_enabled", false));
        assertEquals(View.VISIBLE, log.getVisibility());
        click(R.id.btn_open_cashbox);
        assertArrayEquals(hex("1B 70 01 01"), sent(printer));
        // A log entry has the form "label -> bytes as spaced hex" followed by a newline.
        assertEquals("打开钱箱 -> 1B 70 01 01\n", log.getText().toString());

        // A long press on the log copies its whole text to the clipboard and toasts copied.
        log.performLongClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("打开钱箱 -> 1B 70 01 01\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        click(R.id.clear_log);
        assertEquals("", log.getText().toString());

        // A second long press turns logging off, hides the panel and clears the logger's callback,
        // so later writes leave the log empty.
        title.performLongClick();
        assertFalse(prefs().getBoolean("cmd_tips_enabled", true));
        assertEquals(View.GONE, log.getVisibility());
        assertNull(CommandLogger.INSTANCE.tipsCallback);
        click(R.id.btn_open_cashbox);
        assertEquals("", log.getText().toString());
    }

    @Test
    public void backAsksBeforeLeaving() {
        start();
        // Back shows a confirm dialog. The negative button keeps the screen, and the positive
        // button finishes it.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usbDetachReceiverIsRegisteredWhileTheScreenIsShown() throws Exception {
        start();
        connectUsbPrinter();
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(detached));
        // The receiver exists only between resume and pause/stop. After restart and resume it is
        // registered again, and the broadcast below reaches it.
        controller.pause().stop();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(detached));
        controller.restart().resume();

        activity.sendBroadcast(detached);
        idle(0);
        // The detach closes the scanner's connection and the tracked printer component reports
        // that it is disconnected.
        assertNull(UsbDeviceScanner.INSTANCE.connection);
        assertFalse(ActivityTracker.INSTANCE.component.isConnected());
    }

    @Test
    public void commandHexIsNormalisedAndBadHexRefused() {
        // hexToCommand drops 0x prefixes, commas and extra spaces, upper-cases the digits and
        // joins the bytes with single spaces.
        assertEquals("0A 0A 1D 56 01 01", CommandLogger.hexToCommand("0x0A,0x0A,0x1d,0x56,0x01,0x01"));
        assertEquals("1F 1B 77 00 00", CommandLogger.hexToCommand(" 0x1F 0x1B 0x77  0x00 , 00 "));
        CommandLogger logger = CommandLogger.INSTANCE;
        // formatHex splits unseparated digits into pairs and accepts 0X, tabs and lower case.
        assertEquals("1B 40", logger.formatHex("1b40"));
        assertEquals("1B 40 0A FF", logger.formatHex("0x1B,0X40 0a\tff"));
        // The separators the hex parser skips (full-width comma, semicolons, dots) are accepted too.
        assertEquals("1B 40 0A 0D", logger.formatHex("1B，40；0A;0D"));
        // The cases are an empty string, a bare prefix, an odd digit count, a non-hex digit and a
        // bad trailing pair. Each must throw IllegalArgumentException.
        for (String bad : new String[] {"", "0x", "1B 4", "1G", "1B 40 zz"}) {
            try {
                logger.formatHex(bad);
                // AssertionError is not an IllegalArgumentException, so an accepted bad string
                // escapes the catch and fails the test.
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Only NumberFormatException is caught here, so any other IllegalArgumentException from
        // hexToCommand would fail the test.
        try {
            CommandLogger.hexToCommand("0x1F 0xZZ");
            throw new AssertionError("accepted 0xZZ");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void charsetFollowsTheLocaleAndIsOneJavaKnows() throws Exception {
        // Each row holds a language, a country and the expected charset name. The "ar" row has an
        // empty country, so it checks a match by language alone.
        String[][] cases = {{"zh", "CN", "gbk"}, {"zh", "TW", "big5"}, {"zh", "HK", "big5-hkscs"},
                {"zh", "SG", "utf-8"}, {"ja", "JP", "shift-jis"}, {"ko", "KR", "euc-kr"},
                {"th", "TH", "tis-620"}, {"ar", "", "iso-8859-6"}, {"ru", "RU", "windows-1251"},
                {"en", "US", "utf-8"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            String charset = app.util.AbstractHelper.getCharsetName();
            assertEquals(c[0] + "-" + c[1], c[2], charset);
            // The returned name must also be one this JVM can encode with, or getBytes on it would
            // throw.
            assertTrue(charset, java.nio.charset.Charset.isSupported(charset));
        }
        Locale.setDefault(new Locale("zh", "CN"));
        // Under zh_CN the charset is gbk, so "你好" becomes the four bytes C4 E3 BA C3.
        assertEquals("C4 E3 BA C3", app.util.AbstractHelper.stringToHex("你好", app.util.AbstractHelper.getCharsetName()));
    }
}
