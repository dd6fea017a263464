package app.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.collection.ArrayMap;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

import java.util.ArrayList;

/**
 * Runs the bookkeeping of a delayed transition on its scene root (androidx.transition's
 * TransitionManager.MultiListener, private there). On the root's next pre-draw the root leaves
 * the pending list, the transition joins the root's running transitions until it ends, and the
 * transitions it paused resume. If the root leaves the window first, it leaves the pending list and
 * the paused transitions resume. Capturing end values and playing the transition are
 * package-private in androidx.transition and are not done here.
 */
public final class OnPreDrawAttachListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    public Transition transition;
    public ViewGroup sceneRoot;

    /**
     * Both listeners come off together, so whichever fires first, pre-draw or detach, the other
     * never runs for this transition.
     */
    private void removeListeners() {
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        removeListeners();
        TransitionManager.pendingTransitions.remove(sceneRoot);
        // The root's running transitions resume, as they would on pre-draw, even though this
        // transition never joins them.
        ArrayList running = (ArrayList) TransitionManager.getRunningTransitions().get(sceneRoot);
        if (running != null) {
            for (Object paused : running) {
                ((Transition) paused).resume(sceneRoot);
            }
        }
    }

    @Override
    public boolean onPreDraw() {
        removeListeners();
        // Only the first pre-draw after beginDelayedTransition counts.
        if (!TransitionManager.pendingTransitions.remove(sceneRoot)) {
            // True lets the frame draw; returning false would cancel this frame.
            return true;
        }
        final ArrayMap runningTransitions = TransitionManager.getRunningTransitions();
        ArrayList current = (ArrayList) runningTransitions.get(sceneRoot);
        ArrayList previous = null;
        if (current == null) {
            current = new ArrayList();
            runningTransitions.put(sceneRoot, current);
        } else if (current.size() > 0) {
            // Copied before this transition is added, so only the transitions that were already
            // running resume, and a removal on their end can't change the list being looped over.
            previous = new ArrayList(current);
        }
        current.add(transition);
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(Transition ended) {
                ((ArrayList) runningTransitions.get(sceneRoot)).remove(ended);
                // The listener drops itself, so it runs once per transition end.
                ended.removeListener(this);
            }
        });
        // Null when the root had no running transitions, so nothing is resumed.
        if (previous != null) {
            for (Object paused : previous) {
                ((Transition) paused).resume(sceneRoot);
            }
        }
        return true;
    }
}
