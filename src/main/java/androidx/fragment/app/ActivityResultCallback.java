package androidx.fragment.app;

/**
 * Receives an activity result (androidx.activity's ActivityResultCallback, from activity 1.2).
 */
public interface ActivityResultCallback {
    /**
     * In dispatchResult, result is an Instrumentation.ActivityResult.
     */
    void onActivityResult(Object result);
}
