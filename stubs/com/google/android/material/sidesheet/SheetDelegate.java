/*
 * Replaces com.google.android.material.sidesheet.SheetDelegate of Material 1.8+ (package-private
 * there; the served Material 1.2.1 has no side sheets). The edge geometry of a side sheet that
 * SideSheetBehavior asks for; sidesheet.SideSheetDragCallback is the one implementation (left or
 * right edge). Offsets are the sheet's left position in its parent.
 */
package com.google.android.material.sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class SheetDelegate {

    /** Left position of the expanded sheet. */
    public abstract int getMaxOffset();

    /** Smallest left position a drag may reach. */
    public abstract int getMinOffset();

    /** Left position of the hidden sheet. */
    public abstract int getHiddenOffset();

    /** Largest left position a drag may reach. */
    public abstract int getOuterMargin();

    /** The sheet's edge that faces the parent's middle, plus the inner margin. */
    public abstract int getViewOffset(View child);

    /** The parent's edge the sheet is anchored to. */
    public abstract int getParentEdge(CoordinatorLayout coordinatorLayout);

    /** Sheet.EDGE_LEFT (1) or Sheet.EDGE_RIGHT (0). */
    public abstract int getDirection();

    /** Whether a release with this x velocity moves the sheet open. */
    public abstract boolean isSwipeOutward(float xVelocity);

    /** Whether the released sheet lies closer to hidden than to expanded. */
    public abstract boolean isHidden(View child);

    public abstract boolean isFlingFast(float xVelocity, float yVelocity);

    /** Whether the release, projected by the hide friction, should end hidden. */
    public abstract boolean shouldSettle(View child, float xVelocity);

    /** The sheet's margin on the side of the parent edge. */
    public abstract int getMarginStart(ViewGroup.MarginLayoutParams params);

    /** 0 when hidden, 1 when expanded. */
    public abstract float getOffsetFraction(int topOrLeft);

    /** The coplanar sibling's margin next to the sheet. */
    public abstract int getCurrentMargin(ViewGroup.MarginLayoutParams layoutParams);

    public abstract void setCurrentMargin(ViewGroup.MarginLayoutParams layoutParams, int newMargin);

    /** Makes room in the coplanar sibling for a sheet now at sheetLeft..sheetRight. */
    public abstract void updateMargin(ViewGroup.MarginLayoutParams currentLayoutParams, int newMargin, int startMargin);
}
