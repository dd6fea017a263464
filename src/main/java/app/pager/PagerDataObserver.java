/*
 * Sends adapter change notifications to one owner action chosen by mode. Each range callback
 * ignores its positions, counts and payload and goes through onChanged, so the owner always
 * rebuilds in full. Only mode 1 exists: it rebuilds the page actions of a NetDeviceManager.
 */
package app.pager;

import androidx.recyclerview.widget.RecyclerView;

import app.net.NetDeviceManager;

/**
 * Adapter observer; mode picks the owner. Every change of the adapter's data counts as one change.
 * Mode 1 (NetDeviceManager's pager-accessibility form): rebuilds the pager's page actions.
 */
public final class PagerDataObserver extends RecyclerView.AdapterDataObserver {
    public final int mode;
    /**
     * Must be a NetDeviceManager when mode is 1, or the cast throws ClassCastException at the
     * first data change.
     */
    public final Object target;

    public PagerDataObserver(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onChanged() {
        switch (mode) {
            case 1:
                ((NetDeviceManager) target).updateAccessibilityActions();
                break;
            default:
                // The constructor does not check the mode, so an unknown mode fails only at the
                // first notification.
                throw new IllegalStateException("PagerDataObserver mode " + mode);
        }
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        onChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onChanged();
    }
}
