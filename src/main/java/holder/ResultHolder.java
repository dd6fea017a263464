package holder;

/**
 * A result that is known at once, without starting an activity (androidx.activity's
 * ActivityResultContract.SynchronousResult, from activity 1.2).
 */
public final class ResultHolder {
    /**
     * Held as Object, so readers cast it to the type they expect.
     */
    public final Object value;

    public ResultHolder(Object value) {
        this.value = value;
    }
}
