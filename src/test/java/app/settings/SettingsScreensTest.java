/*
 * Opens each settings screen from the main screen while a USB printer link is connected, and
 * checks that its controls send the expected byte commands. After each click, the test compares
 * the hex that UsbPrinterLink received. The open helper clicks a control, asserts which screen the
 * started intent names, and builds that screen with the intent. The language test also saves a
 * preference and changes the process locale; the @After step restores the locale and resets the
 * link. The Wi-Fi tests feed shadow WifiManager and LocationManager state to the device Wi-Fi
 * screen and walk through its permission, location and scan dialogs.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.espressif.espblufi.ui.SearchBleActivity;
import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.common.SingleChoiceListRecyclerView;
import com.pelterio.tool.printer.ui.page.SettingAppLangActivity;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;
import com.pelterio.tool.printer.ui.page.SettingLangCharsetActivity;
import com.pelterio.tool.printer.ui.page.SettingOthersActivity;
import com.pelterio.tool.printer.ui.page.SettingSoundLightActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import app.util.AbstractHelper;
import testing.UsbPrinterLink;

/** The settings screens, opened from the main screen with a USB printer connected. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private MainActivity main;
    private Locale startLocale;

    @Before
    public void connectPrinter() {
        // Saved before anything runs, because picking an app language changes Locale's default and
        // later tests must not inherit it.
        startLocale = Locale.getDefault();
        // The link is reset before and after each test so its state does not carry between tests.
        UsbPrinterLink.reset();
        main = UsbPrinterLink.startConnected();
    }

    @After
    public void disconnectPrinter() {
        Locale.setDefault(startLocale); // the language screen changes the process default
        UsbPrinterLink.reset();
    }

    private static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        // Robolectric records the start instead of launching the screen. The class-name check
        // fails at once if the control opens the wrong screen, and building with the same intent
        // keeps its extras.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** Clicks each view id and checks the bytes the printer receives for it. */
    private static void sends(Activity screen, Object... idThenHex) throws Exception {
        // Arguments come in pairs: a view id, then the hex expected for it; an empty string means
        // the click must send nothing. Each check sees only its own click's bytes, so received()
        // reports what arrived since its last call. The assertion message is the view's resource
        // name, so a failure names the button.
        for (int i = 0; i < idThenHex.length; i += 2) {
            screen.findViewById((Integer) idThenHex[i]).performClick();
            assertEquals(screen.getResources().getResourceEntryName((Integer) idThenHex[i]),
                    idThenHex[i + 1], UsbPrinterLink.received());
        }
    }

    /**
     * The tests below show the chosen position as the last byte of the matching command.
     */
    private static void select(Activity screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
    }

    @Test
    public void languageAndCodePageEachSendTheirOwnRowsPosition() throws Exception {
        SettingLangCharsetActivity screen = open(main, R.id.btn_lang_charset, SettingLangCharsetActivity.class).get();
        // The language list comes from printer_language_array, and the code page list is as long
        // as code_page_array.
        Adapter languages = ((Spinner) screen.findViewById(R.id.lang_spinner)).getAdapter();
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.printer_language_array)).get(2),
                languages.getItem(2).toString());
        assertEquals(screen.getResources().getStringArray(R.array.code_page_array).length,
                ((Spinner) screen.findViewById(R.id.charset_spinner)).getAdapter().getCount());

        select(screen, R.id.lang_spinner, 3);
        select(screen, R.id.charset_spinner, 10);
        // The spinner positions travel as the last byte: 3 becomes 03 and 10 becomes 0A.
        sends(screen, R.id.lang_set_btn, "1F 1B 6C 03", R.id.charset_set_btn, "1F 1B 05 0A");
    }

    @Test
    public void soundAndLightButtonsSendTheirCommandsAndBackCloses() throws Exception {
        SettingSoundLightActivity screen = open(main, R.id.sound_light_setting_btn, SettingSoundLightActivity.class).get();
        // Alarm voice position 2 and interval position 4 end the confirm and interval commands as
        // 02 and 04.
        select(screen, R.id.alarm_voice_spinner, 2);
        select(screen, R.id.alarm_interval_spinner, 4);
        sends(screen,
                R.id.sound_on_btn, "1F 1B 73 01", R.id.sound_off_btn, "1F 1B 73 00",
                R.id.light_on_btn, "1F 1B 74 01", R.id.light_off_btn, "1F 1B 74 00",
                R.id.decrease_volume_btn, "1F 1B 7A 98", R.id.increase_volume_btn, "1F 1B 79 97",
                R.id.has_paper_detect_btn, "1F 1B 83 46", R.id.no_paper_detect_btn, "1F 1B 83 45",
                R.id.confirm_btn, "1F 1B 7B AC 02", R.id.alarm_interval_set_btn, "1F 1B 7D CB 04");

        // ll_back finishes the screen without sending anything.
        screen.findViewById(R.id.ll_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void othersSendTheirCommandsRestoreAsksFirstAndTheRowsLead() throws Exception {
        SettingOthersActivity screen = open(main, R.id.printerButton, SettingOthersActivity.class).get();
        // Positions 1, 2, 5 and 1 appear as the last byte of the beep, density, blank feed and
        // compress commands.
        select(screen, R.id.beep_spinner, 1);
        select(screen, R.id.print_density_spinner, 2);
        select(screen, R.id.blank_feed_spinner, 5);
        select(screen, R.id.compress_spinner, 1);
        sends(screen,
                R.id.beep_set_btn, "1F 1B 6A 01", R.id.print_density_set_btn, "1F 1B 01 00 00 00 02",
                R.id.blank_feed_set_btn, "1F 1B 6B 05", R.id.compress_set_btn, "1F 1B 7C AD 01",
                R.id.print_width_set_btn, "1F 1B 70 5B 01",
                R.id.other_switch_on, "1F 1B 84 01", R.id.other_switch_off, "1F 1B 84 00",
                R.id.b_other_switch2_on, "1F 1B 85 01", R.id.b_other_switch2_off, "1F 1B 85 00",
                R.id.btn_usb_x, "1F 1B 06 83 04 43 57", R.id.btn_usb_g, "1F 1B 06 68 68 00 05",
                R.id.btn_usb_j, "1F 1B 06 18 04 11 50", R.id.btn_usb_y, "1F 1B 06 84 04 24 57");

        // Restore factory asks first: cancel sends nothing, confirm sends the command.
        sends(screen, R.id.tv_restore_factory, "");
        // The first click only opened a confirmation dialog, which is why sends expected no bytes.
        // Cancelling it must send nothing either.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's click handler run before the link is read.
        ShadowLooper.idleMainLooper();
        assertEquals("", UsbPrinterLink.received());
        // A second click opens a new dialog, again with nothing sent yet.
        sends(screen, R.id.tv_restore_factory, "");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.rebot_to_restore_the_new_setup), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Only the confirmed dialog sends the restore command.
        assertEquals("1F 1B 6E 00", UsbPrinterLink.received());

        assertEquals("v1.0", ((TextView) screen.findViewById(R.id.version_tv)).getText().toString());
        // ll_select_language starts the app-language screen.
        screen.findViewById(R.id.ll_select_language).performClick();
        assertEquals(SettingAppLangActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }

    private static SingleChoiceListRecyclerView languageList(Activity screen) {
        SingleChoiceListRecyclerView list = screen.findViewById(R.id.device_list_rcv);
        // Measuring with no size limit and laying out at 1080 by 1920 makes the list create its
        // row views, so their radio buttons can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static int checkedRow(Activity screen) {
        SingleChoiceListRecyclerView list = languageList(screen);
        // Rows are taken by child index, which matches row position while every row is laid out
        // from the top. The result is -1 if no row is checked, and a second checked row fails the
        // test.
        int checked = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((RadioButton) list.getChildAt(i).findViewById(R.id.radio_button)).isChecked()) {
                assertEquals(-1, checked);
                checked = i;
            }
        }
        return checked;
    }

    private static Locale locale(Activity activity) {
        // The first locale of the screen's configuration, which the tests use to tell which
        // language the screen is showing.
        return activity.getResources().getConfiguration().getLocales().get(0);
    }

    /** Opens the app-language screen from the others screen and picks a row (the page recreates). */
    private ActivityController<SettingAppLangActivity> openAndPick(int row) {
        Activity others = open(main, R.id.printerButton, SettingOthersActivity.class).get();
        ActivityController<SettingAppLangActivity> lang = open(others, R.id.ll_select_language, SettingAppLangActivity.class);
        // Row 3 is checked at the start only because the caller saved ko beforehand.
        SettingAppLangActivity before = lang.get();
        assertEquals(3, checkedRow(before));
        languageList(before).getChildAt(row).performClick();
        // A pick recreates the screen: the controller now holds a new instance, and the picked row
        // is checked in it.
        ShadowLooper.idleMainLooper();
        assertNotSame(before, lang.get());
        assertEquals(row, checkedRow(lang.get()));
        return lang;
    }

    @Test
    public void appLanguageListsSixPreviewsThePickAndOnlyCompleteSavesIt() {
        // Saving ko before opening makes row 3 the checked row, as openAndPick expects.
        SharedPreferences saved = main.getSharedPreferences("gl_app_lang_pref", 0);
        saved.edit().putString("selected_lang_code", "ko").commit();
        Locale korean = new Locale("ko", "KR");

        // Row 5 previews th_TH: the recreated screen's locale and its complete button change. The
        // list still has six rows, and row 3 still shows its own label.
        ActivityController<SettingAppLangActivity> lang = openAndPick(5);
        SingleChoiceListRecyclerView list = languageList(lang.get());
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("한국어", ((TextView) list.getChildAt(3).findViewById(R.id.label)).getText().toString());
        assertEquals(new Locale("th", "TH"), locale(lang.get()));
        assertEquals("เสร็จสิ้น", ((TextView) lang.get().findViewById(R.id.complete_btn)).getText().toString());
        // Cancelling finishes the screen without saving: the preference stays ko and the locale
        // returns to Korean.
        lang.get().findViewById(R.id.cancel_btn).performClick();
        assertTrue(lang.get().isFinishing());
        assertEquals("ko", saved.getString("selected_lang_code", null));
        assertEquals(korean, locale(lang.get()));

        lang = openAndPick(4);
        assertEquals(new Locale("ar", ""), locale(lang.get()));
        // Back behaves like cancel for the ar preview picked at row 4.
        lang.get().onBackPressed();
        assertTrue(lang.get().isFinishing());
        assertEquals("ko", saved.getString("selected_lang_code", null));
        assertEquals(korean, locale(lang.get()));

        lang = openAndPick(0);
        // Only complete saves the pick, here row 0 as zh.
        lang.get().findViewById(R.id.complete_btn).performClick();
        assertTrue(lang.get().isFinishing());
        assertEquals("zh", saved.getString("selected_lang_code", null));
        // A new main screen reads the saved code and starts in Simplified Chinese, with the send
        // button's label changed to match.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Locale.SIMPLIFIED_CHINESE, locale(restarted));
        assertEquals("发送", ((TextView) restarted.findViewById(R.id.btn_send_text)).getText().toString());
    }

    private static String hex(String text) {
        // Encodes with the app's own charset, so the expected hex matches what the screen sends.
        return AbstractHelper.toHexString(text.getBytes(java.nio.charset.Charset.forName(AbstractHelper.getCharsetName())));
    }

    @Test
    public void deviceWifiStartsWithThePhonesNetworkSendsCredentialsAndOpensBlufi() throws Exception {
        WifiInfo current = ShadowWifiInfo.newInstance();
        shadowOf(current).setSSID("HomeNet");
        shadowOf(current).setFrequency(2437);
        // The phone is on HomeNet at 2437 MHz, in the 2.4 GHz band. The screen fills in that SSID,
        // and confirming it sends at once without a question.
        shadowOf(main.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(current);
        SettingDeviceWifiActivity screen = open(main, R.id.sendButton, SettingDeviceWifiActivity.class).get();
        TextView ssid = screen.findViewById(R.id.wifi_ssid_et);
        assertEquals("HomeNet", ssid.getText().toString());
        // The status view shows the USB link as the device and enable as its state.
        assertEquals(screen.getString(R.string.usb), screen.statusView.deviceText.getText().toString());
        assertEquals(screen.getString(R.string.enable), screen.statusView.statusText.getText().toString());

        ((TextView) screen.findViewById(R.id.wifi_pwd_et)).setText("secret12");
        // The command is 1F 1B 77, then the SSID bytes, a 00, the password bytes and a closing 00.
        sends(screen, R.id.confirm_btn, "1F 1B 77 " + hex("HomeNet") + " 00 " + hex("secret12") + " 00");

        // An SSID of only spaces counts as empty: nothing is sent and the empty-SSID toast shows.
        ssid.setText("  ");
        sends(screen, R.id.confirm_btn, "");
        assertEquals(screen.getString(R.string.wifi_ssid_empty), ShadowToast.getTextOfLatestToast());

        // A 5 GHz network (frequency from the last scan) is sent only once confirmed.
        screen.wifiList.add(ShadowScanResult.newInstance("Lab5G", "aa:bb:cc:dd:ee:ff", "", -50, 5180));
        // wifiList holds the last scan, and its 5180 MHz entry marks Lab5G as 5 GHz. Confirming
        // therefore only opens a dialog and sends nothing yet.
        ssid.setText("Lab5G");
        sends(screen, R.id.confirm_btn, "");
        // This dialog is an androidx AlertDialog, not the platform class ShadowAlertDialog
        // returns, so it is taken from ShadowDialog and cast.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button sends the command with the new SSID and the password typed earlier.
        assertEquals("1F 1B 77 " + hex("Lab5G") + " 00 " + hex("secret12") + " 00", UsbPrinterLink.received());

        // ble_config_btn starts SearchBleActivity.
        screen.findViewById(R.id.ble_config_btn).performClick();
        assertEquals(SearchBleActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private static void awaitScan(SettingDeviceWifiActivity screen) throws InterruptedException {
        // Polls in real time every 100 ms for up to 10 s, idling the main looper each round, while
        // the screen's connecting flag stays set during the scan. The do-while idles at least once
        // even if the flag is already clear.
        long end = System.currentTimeMillis() + 10_000;
        do {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        } while (screen.connecting && System.currentTimeMillis() < end);
        assertFalse(screen.connecting);
    }

    @Test
    public void wifiIconAsksPermissionAndLocationThenOffersTheNetworksFound() throws Exception {
        // Both location providers are off, so once permission is granted the screen must ask to
        // turn location on.
        LocationManager location = main.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        WifiManager wifi = main.getApplicationContext().getSystemService(WifiManager.class);
        SettingDeviceWifiActivity screen = open(main, R.id.sendButton, SettingDeviceWifiActivity.class).get();

        screen.findViewById(R.id.scan_wifi_iv).performClick();
        // Without the permission, the icon requests ACCESS_FINE_LOCATION with request code 100;
        // the results below are delivered with that code.
        assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Takes the permission request's started activity off the list, so later checks of started
        // activities see only the screen's own starts.
        shadowOf(screen).getNextStartedActivity(); // the system's permission request
        // A denial shows the dialog with the permission-denied title.
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.wifi_permission_denied_title), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Granting in the shadow application and then reporting success lets the screen go on to
        // the location check.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog askLocation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.wifi_location_title), shadowOf(askLocation).getTitle().toString());
        // The dialog's positive button opens the system location settings.
        askLocation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        // Location on: the icon scans (once Wi-Fi is on) and offers each network found once.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With Wi-Fi off, a tap on the icon stops at the Wi-Fi-disabled toast.
        wifi.setWifiEnabled(false);
        screen.findViewById(R.id.scan_wifi_iv).performClick();
        assertEquals(screen.getString(R.string.wifi_disabled), ShadowToast.getTextOfLatestToast());
        wifi.setWifiEnabled(true);
        // Three results, with Office twice, at 2412 and 2462 MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("Lab5G", "00:00:00:00:00:02", "", -60, 5180),
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:03", "", -70, 2462)));
        screen.findViewById(R.id.scan_wifi_iv).performClick();
        // A dialog shows right after the tap, before the scan finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitScan(screen);
        ListView chooser = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Repeated SSIDs are merged: two entries, in order of first appearance.
        assertEquals(2, chooser.getCount());
        assertEquals(Arrays.asList("Office", "Lab5G"), Arrays.asList(chooser.getItemAtPosition(0), chooser.getItemAtPosition(1)));
        // Picking row 1 fills the SSID field with Lab5G.
        chooser.performItemClick(null, 1, 1);
        assertEquals("Lab5G", ((TextView) screen.findViewById(R.id.wifi_ssid_et)).getText().toString());

        // None found says so.
        shadowOf(wifi).setScanResults(java.util.Collections.emptyList());
        screen.findViewById(R.id.scan_wifi_iv).performClick();
        awaitScan(screen);
        assertEquals(screen.getString(R.string.wifi_scan_empty), ShadowToast.getTextOfLatestToast());
        // An empty scan shows its toast and starts no other screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
