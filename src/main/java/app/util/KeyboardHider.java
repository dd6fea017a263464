/*
 * A process-wide singleton that hides the soft keyboard for whichever view a caller last stored in
 * view, then clears that view's focus.
 */
package app.util;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardHider {
    public static final KeyboardHider INSTANCE;

    public View view = null;

    static {
        INSTANCE = new KeyboardHider();
    }

    /**
     * Does nothing when no view is set or the input method service is unavailable.
     */
    public final void hideKeyboard() {
        View view = this.view;
        if (view != null) {
            Object systemService = view.getContext().getSystemService("input_method");
            app.util.KeyboardHider hideKeyboard = this;
            if (systemService == null)
                return;
            InputMethodManager imm = (InputMethodManager) systemService;
            imm.hideSoftInputFromWindow(hideKeyboard.view.getWindowToken(), 0);
            hideKeyboard.view.clearFocus();
        }
    }
}
