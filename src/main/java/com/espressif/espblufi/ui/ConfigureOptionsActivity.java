package com.espressif.espblufi.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.pelterio.tool.printer.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import blufi.BlufiLog;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import params.BlufiConfigureParams;
import telvovel.scan.ConfigureClickHandler;
import telvovel.scan.ReleaseChecker;
import telvovel.scan.ScanResultFilter;
import telvovel.scan.SsidTextWatcher;
import telvovel.scan.TaskRunnable;

/**
 * The configure form of {@link BlufiActivity}: op mode, station SSID and password (with a chooser of
 * the Wi-Fi networks around and the passwords saved per SSID), soft-AP settings. The checked params
 * go back to {@link BlufiActivity} as {@link BlufiActivity#KEY_CONFIGURE_PARAM}.
 */
public class ConfigureOptionsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /** Op mode of each entry of the mode spinner (Station, SoftAP, Station/SoftAP, NULL). */
    public static final int[] OP_MODES = {1, 2, 3, 0};
    /** Security code of each entry of the soft-AP security spinner (OPEN, WPA, WPA2, WPA/WPA2). */
    public static final int[] SOFTAP_SECURITIES = {0, 2, 3, 4};
    /**
     * Each key is the SSID text from the station field and each value is its password. Only
     * configure writes here, and always with putString.
     */
    private static final String PREFS_PASSWORDS = "blufi_station_passwords";
    /**
     * Request code that onRequestPermissionsResult matches before loading the scan results.
     */
    private static final int REQUEST_LOCATION = 2;

    public final BlufiLog log = new BlufiLog(ConfigureOptionsActivity.class);
    public WifiManager wifiManager;
    public boolean scanning;
    public final ArrayList<ScanResult> wifiList = new ArrayList<>();
    /** SSID to password, kept in SharedPreferences. */
    public final Map<String, String> savedPasswords = new HashMap<>();
    /**
     * Starts with the saved SSIDs. The suggestion adapter below is built on this same list.
     */
    public final List<String> autoCompleteSsids = new ArrayList<>();
    public ArrayAdapter<String> autoCompleteAdapter;
    public ModeForm modeForm;
    public StationForm stationForm;
    public SoftApForm softApForm;

    /** The op-mode row. */
    public static final class ModeForm {
        public final View root;
        public final Spinner modeSpinner;

        ModeForm(Activity activity) {
            root = activity.findViewById(R.id.configure_mode_form);
            modeSpinner = activity.findViewById(R.id.configure_mode_spinner);
        }
    }

    /** The station form. The SSID field's tag holds the chosen network's raw SSID bytes, if any. */
    public static final class StationForm {
        public final View root;
        public final AppCompatAutoCompleteTextView ssidInput;
        public final TextInputEditText passwordInput;
        public final View scanButton;

        StationForm(Activity activity) {
            root = activity.findViewById(R.id.configure_station_form);
            ssidInput = activity.findViewById(R.id.configure_station_ssid);
            passwordInput = activity.findViewById(R.id.configure_station_password);
            scanButton = activity.findViewById(R.id.configure_station_wifi_scan);
        }
    }

    /** The soft-AP form. */
    public static final class SoftApForm {
        public final View root;
        public final Spinner securitySpinner;
        public final TextInputEditText ssidInput;
        public final TextInputEditText passwordInput;
        public final Spinner channelSpinner;
        public final Spinner maxConnectionSpinner;

        SoftApForm(Activity activity) {
            root = activity.findViewById(R.id.configure_softap_form);
            securitySpinner = activity.findViewById(R.id.configure_softap_security);
            ssidInput = activity.findViewById(R.id.configure_softap_ssid);
            passwordInput = activity.findViewById(R.id.configure_softap_password);
            channelSpinner = activity.findViewById(R.id.configure_softap_channel);
            maxConnectionSpinner = activity.findViewById(R.id.configure_softap_max_connection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_options);
        // The WifiManager is taken from the application context so that it does not hold on to
        // this activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        modeForm = new ModeForm(this);
        stationForm = new StationForm(this);
        softApForm = new SoftApForm(this);

        // getAll returns values of any type, and String.valueOf turns any non-string value into
        // text instead of failing.
        for (Map.Entry<String, ?> entry : getSharedPreferences(PREFS_PASSWORDS, MODE_PRIVATE).getAll().entrySet()) {
            savedPasswords.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        autoCompleteSsids.addAll(savedPasswords.keySet());
        autoCompleteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, autoCompleteSsids);
        stationForm.ssidInput.setAdapter(autoCompleteAdapter);
        stationForm.ssidInput.addTextChangedListener(new SsidTextWatcher(this, 0));
        stationForm.scanButton.setOnClickListener(new ConfigureClickHandler(this, 0));
        findViewById(R.id.configure_confirm_btn).setOnClickListener(new ConfigureClickHandler(this, 1));
        modeForm.modeSpinner.setOnItemSelectedListener(this);
        // Position 3 becomes a max connection of 4 in checkSoftAp, because positions are offset by
        // one.
        softApForm.maxConnectionSpinner.setSelection(3);

        // Wi-Fi scan results are only readable with fine location, so the list is loaded only once
        // that permission is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            // Offers the networks of the last system scan without scanning again
            Observable.just(this).subscribeOn(Schedulers.io()).subscribe(new ReleaseChecker(0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is cancelled, so the length is checked before
        // reading index 0.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Observable.just(this).subscribeOn(Schedulers.io()).subscribe(new ReleaseChecker(0));
        }
    }

    /** Shows the forms the chosen op mode needs. */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position indexes OP_MODES, so the spinner entries must stay in that order.
        // Mode 0 hides both forms.
        int opMode = OP_MODES[position];
        stationForm.root.setVisibility(opMode == 1 || opMode == 3 ? View.VISIBLE : View.GONE);
        softApForm.root.setVisibility(opMode == 2 || opMode == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // The spinner always keeps a selection
    }

    /** Checks the station form; fills the station SSID (raw bytes of a chosen network, else the text) and password. */
    public boolean checkStation(BlufiConfigureParams params) {
        String ssid = stationForm.ssidInput.getText().toString();
        if (TextUtils.isEmpty(ssid)) {
            stationForm.ssidInput.setError(getString(R.string.configure_station_ssid_error));
            return false;
        }
        // A network picked from the scan keeps its raw SSID bytes here. With no tag, the typed
        // text is sent as UTF-8.
        byte[] rawSsid = (byte[]) stationForm.ssidInput.getTag();
        params.staSsid = rawSsid != null ? rawSsid : ssid.getBytes(StandardCharsets.UTF_8);
        // No check on the password, so an empty one is accepted for an open network.
        params.staPassword = String.valueOf(stationForm.passwordInput.getText());
        return true;
    }

    /** Checks the soft-AP form: an SSID, and a password of 8 or more characters unless it is open. */
    public boolean checkSoftAp(BlufiConfigureParams params) {
        // The spinner position indexes SOFTAP_SECURITIES, so position 1 gives security 2 (WPA).
        int security = SOFTAP_SECURITIES[softApForm.securitySpinner.getSelectedItemPosition()];
        String ssid = String.valueOf(softApForm.ssidInput.getText());
        String password = String.valueOf(softApForm.passwordInput.getText());
        if (TextUtils.isEmpty(ssid)) {
            softApForm.ssidInput.setError(getString(R.string.configure_softap_ssid_error));
            return false;
        }
        // Only an open AP (security 0) may have a password shorter than 8 characters.
        if (security != 0 && password.length() < 8) {
            softApForm.passwordInput.setError(getString(R.string.configure_softap_password_error));
            return false;
        }
        params.softApSecurity = security;
        params.softApSsid = ssid;
        // An open AP always sends an empty password, even if one was typed.
        params.softApPassword = security == 0 ? "" : password;
        // Positions start at 0 and channels at 1, so position 0 gives channel 1 and position 10
        // gives channel 11.
        params.softApChannel = softApForm.channelSpinner.getSelectedItemPosition() + 1;
        params.softApMaxConnection = softApForm.maxConnectionSpinner.getSelectedItemPosition() + 1;
        return true;
    }

    /** Saves the station password for its SSID and hands the params back to {@link BlufiActivity}. */
    public void configure(BlufiConfigureParams params) {
        // Only the modes that show the station form (1 and 3) have a station password to remember.
        if (params.opMode == 1 || params.opMode == 3) {
            // The key is the field's text, not the raw SSID bytes. Saving again for the same SSID
            // overwrites its password.
            String ssid = stationForm.ssidInput.getText().toString();
            savedPasswords.put(ssid, params.staPassword);
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_PASSWORDS, MODE_PRIVATE).edit();
            editor.putString(ssid, params.staPassword);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finishing right after it does not lose the value.
            editor.apply();
        }
        Intent data = new Intent();
        data.putExtra(BlufiActivity.KEY_CONFIGURE_PARAM, params);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads the system's latest Wi-Fi scan results (one per SSID) and hands them to the main thread,
     * where they become {@link #wifiList} and the SSID suggestions. Runs off the main thread.
     */
    public void updateWifi() {
        List<ScanResult> results = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            results = wifiManager.getScanResults();
        }
        // An empty list still completes the stream, so the main-thread completion step runs even
        // without permission or results.
        if (results == null) {
            results = new ArrayList<>();
        }
        // Filled by the steps before observeOn and read on the main thread only when the stream
        // completes.
        LinkedList<ScanResult> scans = new LinkedList<>();
        Observable.fromIterable(results)
                .filter(new ScanResultFilter(scans, 0))
                .doOnNext(new ScanResultFilter(scans, 1))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new TaskRunnable(this, scans, 1))
                .subscribe();
    }
}
