/*
 * Turns each BluFi client callback into a task on the main looper. Connection, ready,
 * configure-result and received-data callbacks call BlufiActivity methods. The four query results
 * go out as ModeRunnable objects that carry this handler, a case number and the payload. The
 * activity is looked up through activityRef when a task runs, not when it is posted, so clearing
 * activityRef in onDestroy makes tasks still queued do nothing.
 */
package blufi;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ModeRunnable;

import com.espressif.espblufi.ui.BlufiActivity;

import java.util.List;

import params.DeviceStatus;
import params.ScanResult;
import params.VersionResponse;

/**
 * The BluFi callback of {@link BlufiActivity}: hands each answer of the board to the main thread,
 * the device Wi-Fi list, status, version and custom-data results as {@link ModeRunnable} cases
 * 4 to 7.
 */
public final class BlufiResultHandler extends BlufiCallback {

    /** The screen the answers go to; null once it is destroyed, so late answers are dropped. */
    public volatile ActivityRef activityRef;

    /**
     * Bound to the main looper, so every posted task runs on the UI thread in the order it was
     * posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BlufiResultHandler(BlufiActivity activity) {
        this.activityRef = new ActivityRef(activity);
    }

    /** Holds the owning screen. */
    public static final class ActivityRef {
        /**
         * The constructor stores a BlufiActivity here, and activity() casts it back.
         */
        public final Object owner;

        public ActivityRef(Object owner) {
            this.owner = owner;
        }
    }

    private BlufiActivity activity() {
        // The volatile field is read once into a local, so a null written between the check and
        // the cast cannot cause a null dereference.
        ActivityRef ref = activityRef;
        return ref == null ? null : (BlufiActivity) ref.owner;
    }

    @Override
    public void onGattConnectionChange(BlufiClient client, int status, boolean connected) {
        // The activity is fetched inside the task at run time, so a callback posted just before
        // onDestroy finds null and does nothing.
        mainHandler.post(() -> {
            BlufiActivity activity = activity();
            if (activity != null) {
                activity.onGattConnection(status, connected);
            }
        });
    }

    @Override
    public void onGattPrepared(BlufiClient client, boolean ready) {
        mainHandler.post(() -> {
            BlufiActivity activity = activity();
            if (activity != null) {
                activity.onGattReady(ready);
            }
        });
    }

    @Override
    public void onPostConfigureParams(BlufiClient client, int status) {
        mainHandler.post(() -> {
            BlufiActivity activity = activity();
            if (activity != null) {
                activity.onConfigureResult(status);
            }
        });
    }

    @Override
    public void onDeviceScanResult(BlufiClient client, int status, List<ScanResult> results) {
        // The handler itself goes along with the status, the case number and the result list.
        mainHandler.post(new ModeRunnable(status, 4, this, results));
    }

    @Override
    public void onDeviceStatusResponse(BlufiClient client, int status, DeviceStatus response) {
        mainHandler.post(new ModeRunnable(status, 5, this, response));
    }

    @Override
    public void onDeviceVersionResponse(BlufiClient client, int status, VersionResponse response) {
        mainHandler.post(new ModeRunnable(status, 6, this, response));
    }

    @Override
    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
        mainHandler.post(new ModeRunnable(status, 7, this, data));
    }

    @Override
    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
        mainHandler.post(() -> {
            BlufiActivity activity = activity();
            if (activity != null) {
                activity.onCustomDataReceived(status, data);
            }
        });
    }
}
