package futures;

/**
 * A thread waiting on a PendingFuture (AbstractResolvableFuture.Waiter): one entry of the
 * future's waiter list.
 */
public class WaiterEntry {
}
