package app.transition;

/**
 * Mode 0 (built with a transition) runs that transition's animators when a child ends. Mode 1
 * (no-arg constructor) tracks a TransitionSet that is assigned later.
 */
public final class TransitionSetListener extends TransitionListenerBase {
    public final int mode;
    public Transition transition;

    public TransitionSetListener(Transition transition) {
        this.mode = 0;
        this.transition = transition;
    }

    @Override
    public void onTransitionStart(Transition transition) {
        int i = this.mode;
        // Mode 1 only: the started flag makes the set start once, however many children report a
        // start.
        if (i != 0 && i == 1) {
            TransitionSet transitionSet = (TransitionSet) this.transition;
            if (!transitionSet.started) {
                transitionSet.start();
                transitionSet.started = true;
            }
        }
    }

    @Override
    public final void onTransitionEnd(Transition transition) {
        int i = this.mode;
        if (i != 0) {
            TransitionSet transitionSet = (TransitionSet) this.transition;
            // Each finished child lowers numRunning. When it reaches 0, the set is marked not
            // started and ends.
            int i2 = transitionSet.numRunning - 1;
            transitionSet.numRunning = i2;
            if (i2 == 0) {
                transitionSet.started = false;
                transitionSet.end();
            }
            // In both modes the listener detaches from the finished child, so one child never
            // counts twice.
            transition.removeListener(this);
            return;
        }
        this.transition.runAnimators();
        transition.removeListener(this);
    }

    public TransitionSetListener() {
        this.mode = 1;
    }
}
