/*
 * Routes a dialog's cancel event by mode: modes 0 and 1 tell the BLE search page that its dialog
 * was cancelled, and any other mode forwards the cancel to a DialogFragment's own onCancel.
 */
package printer.ui.callback;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    /** 标识不同的处理逻辑*/
    public final int mode;

    /** 可以是不同类型的对象（如 Activity 或 Fragment）*/
    public final Object target;

    public DialogCancelListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // target is cast to the type each mode expects, so pairing a mode with the wrong kind of
        // target throws ClassCastException only when the dialog is cancelled.
        switch (mode) {

            case 0: {
                int state = SearchBlePrinterActivity.NONE;
                ((SearchBlePrinterActivity) target).onDialogCancelled();
                return;
            }
            case 1: {
                int state = SearchBlePrinterActivity.NONE;
                ((SearchBlePrinterActivity) target).onDialogCancelled();
                return;
            }
            default: {
                DialogFragment fragment = (DialogFragment) target;
                Dialog dialog = fragment.getDialog();
                // When the fragment has no dialog, the cancel is ignored.
                if (dialog != null) {
                    fragment.onCancel(dialog);
                }
                return;
            }
        }
    }

}
