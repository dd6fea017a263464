/*
 * Starts a delayed transition on a scene root. The root is recorded as pending, any transitions
 * already running on it are paused, and its current-scene tag is exited and cleared. A listener
 * holding a clone of the transition and the root is then registered for both attach-state and
 * pre-draw callbacks. Running transitions live in a per-thread map held through a weak reference,
 * so that map can be collected and later recreated empty when nothing else holds it.
 */
package app.transition;

import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;

import com.pelterio.tool.printer.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class TransitionManager {
    public static final ThreadLocal runningTransitions;
    public static final TransitionSet defaultTransition;
    /**
     * Scene roots that already have a transition set up; a root found here makes
     * beginDelayedTransition return at once.
     */
    public static final ArrayList pendingTransitions;

    static {
        // Default transition: a sequential set of three transitions
        TransitionSet transitionSet = new TransitionSet();
        // The set plays its children in order: fade with mode 2, then bounds, then fade with mode 1.
        transitionSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
        transitionSet.addTransition(new Fade(2));
        transitionSet.addTransition(new ChangeBounds());
        transitionSet.addTransition(new Fade(1));
        defaultTransition = transitionSet;
        runningTransitions = new ThreadLocal<>();
        pendingTransitions = new ArrayList<>();
    }

    public static void beginDelayedTransition(ViewGroup viewGroup, Transition transition) {
        ArrayList arrayList = pendingTransitions;
        if (arrayList.contains(viewGroup)) {
            return;
        }
        // A root that is not yet laid out is skipped without being recorded as pending.
        boolean isLaidOut = viewGroup.isLaidOut();
        if (isLaidOut) {
            arrayList.add(viewGroup);
            if (transition == null) {
                transition = defaultTransition;
            }
            // Each call works on its own clone, so neither the shared defaultTransition nor the
            // caller's instance is bound to this root.
            Transition transitionClone = transition.clone();
            // getOrDefault yields null when this root has no entry, and an empty list is skipped
            // as well.
            ArrayList running = (ArrayList) getRunningTransitions().getOrDefault(viewGroup, null);
            if (running != null && running.size() > 0) {
                Iterator it = running.iterator();
                while (it.hasNext()) {
                    ((Transition) it.next()).pause(viewGroup);
                }
            }
            Object tag = viewGroup.getTag(R.id.transition_current_scene);
            Scenes.exitCurrentScene(tag);
            viewGroup.setTag(R.id.transition_current_scene, null);
            OnPreDrawAttachListener onPreDrawAttachListener = new OnPreDrawAttachListener();
            onPreDrawAttachListener.transition = transitionClone;
            onPreDrawAttachListener.sceneRoot = viewGroup;
            viewGroup.addOnAttachStateChangeListener(onPreDrawAttachListener);
            viewGroup.getViewTreeObserver().addOnPreDrawListener(onPreDrawAttachListener);
        }
    }

    /**
     * Returns this thread's map, creating a new one and caching it behind a WeakReference when
     * none was set or the old one has been collected.
     */
    public static ArrayMap getRunningTransitions() {
        ThreadLocal threadLocal = runningTransitions;
        Reference reference = (WeakReference) threadLocal.get();
        if (reference != null) {
            ArrayMap existing = (ArrayMap) reference.get();
            if (existing != null) {
                return existing;
            }
        }
        ArrayMap created = new ArrayMap();
        threadLocal.set(new WeakReference<>(created));
        return created;
    }
}
