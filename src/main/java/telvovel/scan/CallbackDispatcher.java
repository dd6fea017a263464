/*
 * Routes callbacks from Wi-Fi scans, a refresh gesture, a release lookup and IME content commits
 * to the object held in target, choosing the behavior by kind. test and both accept paths feed
 * RxJava chains. The default accept path starts a scan, removes duplicate SSIDs into a LinkedList
 * shared with two ScanResultFilter instances, then hands that list to a TaskRunnable on the main
 * thread. Each method casts target without checking, so its type must match the branch that runs.
 */
package telvovel.scan;

import android.content.ClipData;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ChoiceAdapter;
import ui.compat.ContentPayload;
import ui.compat.ContentPayloadBuilder;
import ui.compat.ContentReceiver;
import ui.compat.PartsPayloadBuilder;
import ui.compat.PlatformPayloadBuilder;

import com.espressif.espblufi.ui.SearchBleActivity;
import com.espressif.espblufi.ui.SettingsActivity;
import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;
import printer.handlers.DialogButtonListener;
import update.ReleaseInfo;

/**
 * Callback shared by several screens; the single {@link #target} field and the
 * {@link #kind} discriminator cover these roles:
 *
 *  - {@code test(Object)}: passes scan results whose SSID is not in the target set (kind == 0)
 *  - {@code onRefresh()}: restarts the BLE scan of {@link SearchBleActivity} (kind == 1), otherwise
 *    clears the list of {@link SearchNetPrinterActivity} and searches again
 *  - {@code accept(Object)}: shows the result of the latest-release lookup in the settings
 *    (kind == 2), otherwise scans for Wi-Fi networks in {@link SettingDeviceWifiActivity}
 *  - {@code d(...)}: hands content committed by an IME to the target view
 */
public final class CallbackDispatcher implements Predicate, SwipeRefreshLayout.OnRefreshListener, Consumer {

    static final int SSID_BLACKLISTED = 0;
    static final int BLE_SCAN_TIMEOUT = 1;
    static final int NEW_RELEASE_CONSUMER = 2;

    /**
     * Picks the branch in accept and onRefresh; test and onCommitContent never read it.
     */
    public final int kind;
    /**
     * Cast per branch: a Set for test, a SettingsFragment or SettingDeviceWifiActivity for accept,
     * a SearchBleActivity or SearchNetPrinterActivity for onRefresh, and a View for
     * onCommitContent.
     */
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean test(Object item) {
        // Returns true when the SSID is absent from the target set. TaskRunnable passes the
        // saved-password keys here, so a scanned network that is already saved is not added twice
        // to the autocomplete list.
        ScanResult ap = (ScanResult) item;
        return !((Set<?>) target).contains(ap.SSID);
    }

    @Override
    public void accept(Object result) {
        switch (kind) {
            case NEW_RELEASE_CONSUMER: {
                SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) target;
                AtomicReference<?> atom = (AtomicReference<?>) result;
                Preference versionPref = fragment.versionPref;
                if (!versionPref.isEnabled()) {
                    // Enable the preference again
                    versionPref.setEnabled(true);
                }
                // Cleared first so latestRelease holds a release only when the newer-version
                // branch below runs; failed or up-to-date lookups leave it null.
                fragment.latestRelease = null;
                ReleaseInfo prior = (ReleaseInfo) atom.get();
                // A null inside the reference means the request or parsing failed in
                // ReleaseChecker.apply.
                if (prior == null) {
                    fragment.versionPref.setSummary(fragment.versionPref.getContext().getString(2131755371));
                } else {
                    long latestVersion = prior.versionCode;
                    // A negative code is the -1 that ReleaseChecker.apply sets for a non-200
                    // response.
                    if (latestVersion < 0L) {
                        fragment.versionPref.setSummary(fragment.versionPref.getContext().getString(2131755373));
                    } else if (latestVersion > fragment.appVersionCode) {
                        fragment.versionPref.setSummary(fragment.versionPref.getContext().getString(2131755370));
                        fragment.latestRelease = prior;
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                        builder.setTitle(2131755376);
                        builder.setMessage(2131755375);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        // The listener receives the fragment, whose latestRelease was set just
                        // above.
                        DialogButtonListener listener = new DialogButtonListener(1, fragment);
                        builder.setPositiveButton(2131755377, listener);
                        builder.show();
                    } else {
                        fragment.versionPref.setSummary(fragment.versionPref.getContext().getString(2131755369));
                    }
                }
                break;
            }

            default: {
                // Runs on the calling thread and blocks it for 1750 ms after starting the scan; an
                // interrupt only cuts the wait short, and the results are read anyway.
                WifiManager a = (WifiManager) result;
                SettingDeviceWifiActivity b = (SettingDeviceWifiActivity) target;
                a.startScan();
                try {
                    Thread.sleep(1750L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // One list instance is shared by the filter, the collector and the final
                // TaskRunnable, so the runnable receives exactly what the collector appended.
                LinkedList<ScanResult> lastScanResults = new LinkedList<>();
                // 0 is PackageManager.PERMISSION_GRANTED. Without fine-location permission no
                // results are read and no TaskRunnable is scheduled, so the activity's wifiList
                // stays as it was.
                if (ContextCompat.checkSelfPermission(b, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    List<ScanResult> scanResults = b.wifiManager.getScanResults();
                    Objects.requireNonNull(scanResults, "source is null");
                    // Collect unique SSIDs, then hand them over on the main thread
                    Observable source = Observable.fromIterable(scanResults);
                    // Filter and collector run item by item in order, so each kept result is in
                    // the list before the next one is tested; SSIDs A, A, B yield A and B.
                    ScanResultFilter filter = new ScanResultFilter(lastScanResults, 2);
                    Observable filtered = source.filter(filter);
                    ScanResultFilter collector = new ScanResultFilter(lastScanResults, 1);
                    // Filtering and collecting happen on this thread; observeOn only moves later
                    // signals, so the completion runnable sees the full list on the main thread.
                    Observable observed = filtered.doOnNext(collector).observeOn(AndroidSchedulers.mainThread());
                    // Kind 3 falls to TaskRunnable's default branch, which replaces the activity's
                    // wifiList with this list.
                    TaskRunnable onComplete = new TaskRunnable(b, lastScanResults, 3);
                    observed.doOnComplete(onComplete).subscribe();
                }
                break;
            }
        }
    }

    @Override
    public void onRefresh() {
        Object target = this.target;
        switch (kind) {
            // Kind 1 restarts the BLE scan of the target activity; any other kind treats target as
            // the net-printer search screen.
            case BLE_SCAN_TIMEOUT:
                ((SearchBleActivity) target).startScan();
                break;
            default: {
                SearchNetPrinterActivity activity = (SearchNetPrinterActivity) target;
                // The adapter's items must be an ArrayList. They are emptied and the adapter is
                // notified before the new search starts, so old devices are not listed next to new
                // ones.
                ChoiceAdapter adapter = activity.deviceAdapter;
                ((ArrayList) adapter.items).clear();
                adapter.notifyDataSetChanged();
                activity.startScan();
                break;
            }
        }
    }

    /** Forwards content committed by an IME to {@link #target}. */
    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int i, Bundle bundle) {
        boolean isOk = false;
        // Below API 25 the permission request and the INPUT_CONTENT_INFO extra are skipped, and
        // the caller's bundle is used unchanged.
        if (Build.VERSION.SDK_INT >= 25) {
            // Bit 1 is InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION. Read access
            // to the content URI is requested only when the IME sets it, and a failed request
            // rejects the content.
            if ((i & 1) != 0) {
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception exception) {
                    Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", exception);
                    return false;
                }
                Parcelable inputContentInfoCompatApi25 = (Parcelable) inputContentInfo.unwrap();
                // A copy is made so the extra is not written into the caller's bundle; a null
                // bundle gets a fresh one.
                if (bundle == null) {
                    bundle = new Bundle();
                } else {
                    bundle = new Bundle(bundle);
                }
                bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfoCompatApi25);
            }
        }
        ClipData clipData = new ClipData(
                inputContentInfo.getDescription(),
                new ClipData.Item(inputContentInfo.getContentUri()));
        ContentPayloadBuilder inputContentInfoCompatBuilder;
        ContentPayload inputContentInfoCompat;
        // API 31 and up use PlatformPayloadBuilder. Older versions fill a PartsPayloadBuilder
        // field by field. Both mark the source as SOURCE_INPUT_METHOD.
        if (Build.VERSION.SDK_INT >= 31) {
            inputContentInfoCompatBuilder = new PlatformPayloadBuilder(clipData, ContentInfo.SOURCE_INPUT_METHOD);
        } else {
            PartsPayloadBuilder builderCompat = new PartsPayloadBuilder();
            builderCompat.clip = clipData;
            builderCompat.source = ContentInfo.SOURCE_INPUT_METHOD;
            inputContentInfoCompatBuilder = builderCompat;
        }
        inputContentInfoCompatBuilder.setLinkUri(inputContentInfo.getLinkUri());
        inputContentInfoCompatBuilder.setExtras(bundle);
        inputContentInfoCompat = inputContentInfoCompatBuilder.build();
        // Only a null result counts as success; any non-null result from performReceiveContent
        // makes the method return false.
        if (ContentReceiver.performReceiveContent((View) target, inputContentInfoCompat) == null) {
            isOk = true;
        }
        return isOk;
    }
}
