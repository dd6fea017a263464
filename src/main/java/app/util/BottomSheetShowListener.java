package app.util;

import android.content.DialogInterface;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import sheet.SheetDialog;
import sheet.SheetStateCallback;

/**
 * Runs on each show. The sheet's behavior is created if it does not exist yet, before anything
 * reads it.
 */
public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        SheetDialog sheetDialog = (SheetDialog) dialogInterface;
        if (sheetDialog.behavior == null) {
            sheetDialog.ensureBehavior();
        }
        BottomSheetBehavior bottomSheetBehavior = sheetDialog.behavior;
        bottomSheetBehavior.K = false;
        bottomSheetBehavior.I(3);
        SheetStateCallback stateCallback = new SheetStateCallback(1, bottomSheetBehavior);
        ArrayList arrayList = bottomSheetBehavior.W;
        // contains uses equals, so a new callback is skipped only when SheetStateCallback counts
        // it equal to one already listed.
        if (!arrayList.contains(stateCallback)) {
            arrayList.add(stateCallback);
        }
    }
}
