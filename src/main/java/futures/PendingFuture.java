package futures;

/**
 * A future whose value is set from outside (androidx.concurrent's AbstractResolvableFuture, which
 * is not served): the type whose value, listener list and waiter list the compare-and-swap helpers
 * of app.util.AbstractHelper update.
 */
public class PendingFuture {
}
