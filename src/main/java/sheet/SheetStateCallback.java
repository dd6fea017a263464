package sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * State callback of the app's bottom sheets; mode picks the rule. Mode 1 keeps the sheet
 * expanded: a sheet that starts to drag or falls back to collapsed is set expanded again.
 */
public final class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {

    public final int mode;
    public final BottomSheetBehavior behavior;

    public SheetStateCallback(int mode, BottomSheetBehavior behavior) {
        this.mode = mode;
        this.behavior = behavior;
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        switch (this.mode) {
            case 1:
                if (newState == BottomSheetBehavior.STATE_DRAGGING
                        || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Dragging and collapsing are both answered with expanded, so the user cannot
                    // leave the sheet collapsed. Hidden and settling states pass unchanged.
                    this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                break;
            default:
                throw new IllegalStateException("SheetStateCallback mode " + this.mode);
        }
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
        // The sheet's position while it moves needs no handling; only the settled state counts.
    }
}
