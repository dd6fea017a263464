package futures;

/**
 * A listener registered on a PendingFuture (AbstractResolvableFuture.Listener): one entry of the
 * future's listener list.
 */
public class ListenerEntry {
}
