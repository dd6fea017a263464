/*
 * Shared click handler whose behaviour is chosen by mode. Mode 0 hides the soft keyboard for the
 * clicked view and clears its focus, mode 1 sends a fixed printer command through CommandLogger,
 * and every other mode calls KeyboardHider.hideKeyboard.
 */
package printer.ui.callback;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.util.KeyboardHider;
import com.pelterio.tool.printer.log.CommandLogger;

public final class GeneralClickListener implements View.OnClickListener {

    public final int mode;

    public GeneralClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                KeyboardHider keyboardHider = KeyboardHider.INSTANCE;
                // This branch works from the clicked view itself: it needs the view's context to
                // get the input method service and its window token to hide the keyboard.
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // Focus is cleared only when the service was found, so a null view or a
                        // missing service leaves everything unchanged.
                        view.clearFocus();
                    }
                }
                return;
            }
            case 1: {
                // The label is logged together with the command that hexToCommand builds from the
                // fixed hex sequence.
                CommandLogger.INSTANCE.sendCommand("设置58宽度", CommandLogger.hexToCommand("0x1F 0x1B 0x70 0x5B 0x01"));
                return;
            }
            case 2: {
                KeyboardHider.INSTANCE.hideKeyboard();
                return;
            }
            case 3: {
                KeyboardHider.INSTANCE.hideKeyboard();
                return;
            }
            case 4: {
                KeyboardHider.INSTANCE.hideKeyboard();
                return;
            }
            default: {
                KeyboardHider.INSTANCE.hideKeyboard();
                return;
            }
        }
    }

}
