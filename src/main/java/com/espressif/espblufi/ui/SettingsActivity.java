/*
 * Hosts the BluFi preference screen and runs the release check behind its version entry. onCreate
 * puts a SettingsFragment in the container. The fragment inflates the preferences, titles the
 * version entry with the installed version name and stores the version code. A click on that entry
 * disables it, hands the fragment to a ReleaseChecker on an io thread and delivers the answer to a
 * CallbackDispatcher on the main thread. A newer release kept in latestRelease is opened through
 * an ACTION_VIEW intent by openLatestRelease.
 */
package com.espressif.espblufi.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelterio.tool.printer.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import telvovel.scan.CallbackDispatcher;
import telvovel.scan.ReleaseChecker;
import update.ReleaseInfo;

/**
 * BluFi settings: the device-name prefix of the scan and the app version, whose click checks for a
 * newer release ({@link ReleaseChecker}; the answer is shown by {@link CallbackDispatcher} kind 2).
 */
public class SettingsActivity extends AppCompatActivity {

    public static final String KEY_BLE_PREFIX = "blufi_ble_prefix";
    public static final String KEY_VERSION = "blufi_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blufi_settings);
        // Only on first creation: after a recreation the fragment manager restores the fragment it
        // already had, and a second replace would swap it for a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.blufi_settings_container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceClickListener {

        public Preference versionPref;
        /** The newer release the last check found, opened by the update dialog. */
        public ReleaseInfo latestRelease;
        public long appVersionCode;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.blufi_settings, rootKey);
            versionPref = findPreference(KEY_VERSION);
            // The empty default lets the title still format if the package lookup fails;
            // appVersionCode then keeps 0.
            String versionName = "";
            try {
                PackageInfo info = requireContext().getPackageManager()
                        .getPackageInfo(requireContext().getPackageName(), 0);
                versionName = info.versionName;
                // getLongVersionCode exists from API 28. Below that only the int versionCode field
                // is available, so on API 26 the code comes from it.
                appVersionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionPref.setTitle(getString(R.string.blufi_settings_version, versionName));
            versionPref.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Disabled until the answer arrives; CallbackDispatcher kind 2 enables it again
            versionPref.setEnabled(false);
            versionPref.setSummary(R.string.blufi_settings_checking);
            // The fragment itself is the stream item that ReleaseChecker maps on an io thread.
            // observeOn moves the answer to the main thread, where the preference may be touched.
            Observable.just(this)
                    .subscribeOn(Schedulers.io())
                    .map(new ReleaseChecker(0))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CallbackDispatcher(2, this));
            return true;
        }

        /** The update dialog's positive button: opens the newer release's page. */
        public void openLatestRelease() {
            // Nothing opens when no check has found a release yet or the release has no URL.
            if (latestRelease != null && latestRelease.url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latestRelease.url)));
            }
        }
    }
}
