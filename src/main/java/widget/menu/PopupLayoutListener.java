package widget.menu;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Global layout listener of a menu popup; mode picks the popup type.
 * Mode 1 (StandardMenuPopup): while a non-modal popup shows, it is dismissed once its anchor is
 * gone or hidden, and otherwise shown again so it follows the anchor.
 */
public final class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int mode;
    public final Object target;

    public PopupLayoutListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onGlobalLayout() {
        switch (mode) {
            case 1: {
                StandardMenuPopup menuPopup = (StandardMenuPopup) target;
                // Modal popups and popups that are not showing are left as they are.
                if (menuPopup.isShowing() && !menuPopup.popup.isModal()) {
                    View anchor = menuPopup.attachedView;
                    // isShown is false as soon as the anchor or any ancestor is not visible, so
                    // the popup closes with it.
                    if (anchor == null || !anchor.isShown()) {
                        menuPopup.dismiss();
                    } else {
                        // Showing again while already showing moves the popup to where the anchor
                        // is now.
                        menuPopup.popup.show();
                    }
                }
                break;
            }
            default:
                throw new IllegalStateException("PopupLayoutListener mode " + mode);
        }
    }
}
