package androidx.activity;

/**
 * Runnable; mode picks the job.
 * Mode 1 (target: the activity): the activity's own back handling, used as the fallback of an
 * OnBackPressedDispatcher when no callback takes the back press.
 */
public final class d_2 implements Runnable {
    public final Object target;
    public final int mode;

    public d_2(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                ((ComponentActivity) target).onBackPressed();
                break;
            default:
                throw new IllegalStateException("d_2 mode " + mode);
        }
    }
}
