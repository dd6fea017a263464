package app.transition;

import androidx.transition.Transition;

/**
 * One kind of transition event, told to a listener (androidx.transition's
 * Transition.TransitionNotification, from transition 1.5; the served 1.2.0 has none).
 * telvovel.scan.ReleaseChecker picks the kind by its mode.
 */
public interface TransitionNotification {
    /**
     * Calls the one listener method that this kind stands for, with the transition the event is
     * about.
     */
    void notifyListener(Transition.TransitionListener listener, Transition transition);
}
