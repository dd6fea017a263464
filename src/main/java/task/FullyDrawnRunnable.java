package task;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.h;
import androidx.activity.o_2;

/**
 * Runnable posted to the main thread; mode picks the job.
 * Mode 1: joins the activity's back dispatcher to the system back gesture (observer h on the
 * activity's lifecycle), which must happen on the main thread.
 */
public final class FullyDrawnRunnable implements Runnable {
    public final o_2 activity;
    public final int mode;
    public final Object value;

    public FullyDrawnRunnable(o_2 activity, int mode, Object value) {
        this.activity = activity;
        this.mode = mode;
        this.value = value;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                activity.getLifecycle().addObserver(new h((OnBackPressedDispatcher) value, activity));
                break;
            default:
                throw new IllegalStateException("FullyDrawnRunnable mode " + mode);
        }
    }
}
