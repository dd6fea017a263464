package androidx.fragment.app;

import androidx.core.os.CancellationSignal;

/**
 * One special effect (an animation) of a fragment operation (fragment 1.3+
 * DefaultSpecialEffectsController.AnimationInfo): its operation and the signal that cancels it.
 */
public final class AnimationInfo {
    public final SpecialEffectsOperation operation;
    public final CancellationSignal signal;

    public AnimationInfo(SpecialEffectsOperation operation, CancellationSignal signal) {
        this.operation = operation;
        this.signal = signal;
        // Marking the effect in the constructor makes it count as started until
        // completeSpecialEffect removes its signal.
        operation.markStartedSpecialEffect(signal);
    }

    /** Marks this effect complete on its operation. */
    public void completeSpecialEffect() {
        operation.completeSpecialEffect(signal);
    }
}
