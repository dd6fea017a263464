package app.transition;

import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

/**
 * Mode 0 (built with a transition) stands for the listener that chains a sequential set's
 * children, mode 1 (no-arg constructor) for the one that tracks a TransitionSet assigned later.
 * Both detach from a child when it ends. Running the next child's animators and the set's
 * start/end bookkeeping are package-private in androidx.transition and are not done here.
 */
public final class TransitionSetListener extends TransitionListenerAdapter {
    public final int mode;
    public Transition transition;

    public TransitionSetListener(Transition transition) {
        this.mode = 0;
        this.transition = transition;
    }

    @Override
    public final void onTransitionEnd(Transition transition) {
        int i = this.mode;
        if (i != 0) {
            // In both modes the listener detaches from the finished child, so one child never
            // counts twice.
            transition.removeListener(this);
            return;
        }
        transition.removeListener(this);
    }

    public TransitionSetListener() {
        this.mode = 1;
    }
}
