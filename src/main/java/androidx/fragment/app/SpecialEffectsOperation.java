package androidx.fragment.app;

import androidx.core.os.CancellationSignal;

import java.util.HashSet;

/**
 * A fragment's pending change of state with its special effects, e.g. animations (fragment 1.3+
 * SpecialEffectsController.Operation; the served fragment 1.2.5 has none): the special effects
 * started and not yet complete.
 */
public final class SpecialEffectsOperation {
    public final Fragment fragment;
    /**
     * This is a set, so a signal marked twice counts once, and one completion clears it.
     */
    public final HashSet<CancellationSignal> specialEffects = new HashSet<>();

    public SpecialEffectsOperation(Fragment fragment) {
        this.fragment = fragment;
    }

    public void markStartedSpecialEffect(CancellationSignal signal) {
        specialEffects.add(signal);
    }

    public void completeSpecialEffect(CancellationSignal signal) {
        specialEffects.remove(signal);
    }

    @Override
    public String toString() {
        // The identity hash in hex tells operations apart even when they share a fragment.
        return "Operation {" + Integer.toHexString(System.identityHashCode(this)) + "} {fragment = " + fragment + "}";
    }
}
