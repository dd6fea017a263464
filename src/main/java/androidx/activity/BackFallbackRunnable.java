package androidx.activity;

/**
 * Runnable; mode picks the job.
 * Mode 1 (target: the activity): the activity's own back handling, used as the fallback of an
 * OnBackPressedDispatcher when no callback takes the back press.
 */
public final class BackFallbackRunnable implements Runnable {
    public final Object target;
    public final int mode;

    public BackFallbackRunnable(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Any mode other than 1 throws, so a new job needs its own case here before that mode is
        // used.
        switch (mode) {
            case 1:
                ((ComponentActivity) target).onBackPressed();
                break;
            default:
                throw new IllegalStateException("BackFallbackRunnable mode " + mode);
        }
    }
}
