package gesture;

/**
 * Tap state that PrintImageTouchListener keeps for a view. On each finger-up it sets quickTap to
 * whether this tap came within 300 ms of the last one, calls onTap(), then records the time.
 */
public abstract class TapTracker {

    /**
     * Finger-up time of the previous tap, compared with the current one against the 300 ms window.
     */
    public long lastTapTime;
    public boolean quickTap;

    /**
     * One tap; quickTap tells a quick repeat (a double tap) from a single one.
     */
    public abstract void onTap();
}
