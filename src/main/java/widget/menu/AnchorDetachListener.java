package widget.menu;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Attach-state listener; mode picks the owner.
 * Mode 3 (StandardMenuPopup anchor): when the anchor leaves the window, the popup's global layout
 * listener is removed from the anchor's tree observer, and this listener removes itself.
 */
public final class AnchorDetachListener implements View.OnAttachStateChangeListener {
    public final int mode;
    public final Object target;

    public AnchorDetachListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Nothing to do on attach. The listener only cleans up on detach.
     */
    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        switch (mode) {
            case 3: {
                StandardMenuPopup menuPopup = (StandardMenuPopup) target;
                ViewTreeObserver observer = menuPopup.treeObserver;
                // With no observer there is nothing to remove, but the listener still removes
                // itself below.
                if (observer != null) {
                    // An observer that is no longer alive throws, so the view's current one is used.
                    if (!observer.isAlive()) {
                        // Stored back, so later removals by the popup also use the live observer.
                        menuPopup.treeObserver = observer = view.getViewTreeObserver();
                    }
                    // Removes only the popup's own layout listener. Other listeners on the tree
                    // stay.
                    observer.removeGlobalOnLayoutListener(menuPopup.layoutListener);
                }
                // One-shot: after a detach it is gone, so a new showing must add it again.
                view.removeOnAttachStateChangeListener(this);
                break;
            }
            default:
                throw new IllegalStateException("AnchorDetachListener mode " + mode);
        }
    }
}
