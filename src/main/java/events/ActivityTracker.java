package events;

import app.device.ActiveComponent;

/**
 * Holds the current printer connection: whatever page connects last posts its component here.
 */
public final class ActivityTracker {

    public static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Volatile, so a component posted on one thread is seen by sendCommand on another.
     */
    public volatile ActiveComponent component;

    public void post(ActiveComponent component) {
        this.component = component;
    }
}
