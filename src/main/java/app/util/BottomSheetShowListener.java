package app.util;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import sheet.SheetStateCallback;

/**
 * Runs on each show. The sheet's behavior is created if it does not exist yet, before anything
 * reads it.
 */
public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
        BottomSheetBehavior bottomSheetBehavior = sheetDialog.getBehavior();
        bottomSheetBehavior.setDraggable(false);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        SheetStateCallback stateCallback = new SheetStateCallback(1, bottomSheetBehavior);
        // addBottomSheetCallback checks contains, which uses equals, so a new callback is skipped
        // only when SheetStateCallback counts it equal to one already listed.
        bottomSheetBehavior.addBottomSheetCallback(stateCallback);
    }
}
