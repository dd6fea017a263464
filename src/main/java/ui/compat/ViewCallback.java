package ui.compat;

/**
 * Told when a view's status changes.
 */
public interface ViewCallback {

    /**
     * The meaning of each status value is up to the caller.
     */
    void onStatusChanged(int status);
}
