package task;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.BackInvokedObserver;
import androidx.activity.FullyDrawnActivity;

/**
 * Runnable posted to the main thread; mode picks the job.
 * Mode 1: joins the activity's back dispatcher to the system back gesture (BackInvokedObserver on
 * the activity's lifecycle), which must happen on the main thread.
 */
public final class BackDispatcherRunnable implements Runnable {
    public final FullyDrawnActivity activity;
    public final int mode;
    public final Object value;

    public BackDispatcherRunnable(FullyDrawnActivity activity, int mode, Object value) {
        this.activity = activity;
        this.mode = mode;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                // value must be the dispatcher for mode 1, or the cast throws. Lifecycle observers
                // must be added on the main thread, hence the posting.
                activity.getLifecycle().addObserver(new BackInvokedObserver((OnBackPressedDispatcher) value, activity));
                break;
            default:
                throw new IllegalStateException("BackDispatcherRunnable mode " + mode);
        }
    }
}
