/*
 * Supplies the position math a SideSheetBehavior needs to drag, settle and hide its sheet, with
 * every method branching on edge. Offsets are x coordinates in pixels. Each call computes them
 * from the behavior's current parent width, child width and inner margin, so results follow layout
 * changes without any stored state. The margin methods read or write leftMargin or rightMargin on
 * the params passed in.
 */
package sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SheetDelegate;
import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Edge geometry for a side sheet: edge 0 is anchored to the left side of the parent,
 * any other value to the right side.
 */
public final class SideSheetDragCallback extends SheetDelegate {

   public final int edge;
   public final SideSheetBehavior sideSheet;

    public SideSheetDragCallback(@NonNull SideSheetBehavior sideSheet, int edge) {
        this.edge = edge;
        this.sideSheet = sideSheet;
    }

    @Override
    public final int getMaxOffset() {
        // Right edge: parent 1080, child 300 and margin 16 give 764, the left coordinate of the
        // fully shown sheet. The result is clamped to 0 when the sheet plus margin is wider than
        // the parent.
        switch (edge) {
            case 0:
                return Math.max(0, sideSheet.getParentInnerEdge() + sideSheet.getInnerMargin());
            default:
                return Math.max(0, sideSheet.getParentWidth() - sideSheet.getChildWidth() - sideSheet.getInnerMargin());
        }
    }

    @Override
    public final int getMinOffset() {
        // For the right edge the minimum equals the maximum, so the shown position is a single
        // point; for the left edge it is minus the child width.
        switch (edge) {
            case 0:
                return -sideSheet.getChildWidth();
            default:
                return getMaxOffset();
        }
    }

    @Override
    public final int getHiddenOffset() {
        // Left edge: child 300 and margin 16 give -316, the sheet and its margin both past the
        // left side. Right edge: putting the sheet's left at the parent width places it just past
        // the right side.
        switch (edge) {
            case 0:
                return -sideSheet.getChildWidth() - sideSheet.getInnerMargin();
            default:
                return sideSheet.getParentWidth();
        }
    }

    @Override
    public final int getOuterMargin() {
        switch (edge) {
            case 0:
                return sideSheet.getInnerMargin();
            default:
                return sideSheet.getParentWidth();
        }
    }

    /**
     * Reports the sheet's inner edge shifted by the margin. For example, a right-edge child with
     * left 764 and margin 16 gives 748.
     */
    @Override
    public final int getViewOffset(@NonNull View child) {
        switch (edge) {
            case 0:
                return child.getRight() + sideSheet.getInnerMargin();
            default:
                return child.getLeft() - sideSheet.getInnerMargin();
        }
    }

    @Override
    public final int getParentEdge(@NonNull CoordinatorLayout coordinatorLayout) {
        switch (edge) {
            case 0:
                return coordinatorLayout.getLeft();
            default:
                return coordinatorLayout.getRight();
        }
    }

    @Override
    public final int getDirection() {
        switch (edge) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    @Override
    public final boolean isSwipeOutward(float xVelocity) {
        // Positive x velocity is rightward in view coordinates, so the two edges test opposite
        // signs.
        switch (edge) {
            case 0:
                return xVelocity > 0;
            default:
                return xVelocity < 0;
        }
    }

    @Override
    public final boolean isHidden(@NonNull View child) {
        // Tests against the midpoint between the shown and hidden positions, using integer
        // division. Right edge: max 764 and parent 1080 give 922, so a child whose left is past
        // 922 counts as hidden.
        switch (edge) {
            case 0:
                return child.getRight() < (getMaxOffset() - getHiddenOffset()) / 2;
            default:
                return child.getLeft() > (getMaxOffset() + sideSheet.getParentWidth()) / 2;
        }
    }

    @Override
    public final boolean isFlingFast(float xVelocity, float yVelocity) {
        // Both edges apply the same rule. Velocity (600, 200) is fast; (600, 700) is not, because
        // the motion is mostly vertical.
        switch (edge) {
            case 0:
                return Math.abs(xVelocity) > Math.abs(yVelocity)
                        && Math.abs(xVelocity) > 500;
            default:
                return Math.abs(xVelocity) > Math.abs(yVelocity)
                        && Math.abs(xVelocity) > 500;
        }
    }

    /**
     * Reads the same field as getCurrentMargin for each edge.
     */
    @Override
    public final int getMarginStart(@NonNull ViewGroup.MarginLayoutParams params) {
        switch (edge) {
            case 0:
                return params.leftMargin;
            default:
                return params.rightMargin;
        }
    }

    @Override
    public final float getOffsetFraction(int topOrLeft) {
        switch (edge) {
            case 0:
                // Maps position to 0 at the hidden offset and 1 at the max offset. Right edge:
                // parent 1080, max 764 and position 922 give 158 / 316 = 0.5.
                return (float) (topOrLeft - getHiddenOffset()) / (getMaxOffset() - getHiddenOffset());
            default:
                return (float) (sideSheet.getParentWidth() - topOrLeft) / (sideSheet.getParentWidth() - getMaxOffset());
        }
    }

    @Override
    public final boolean shouldSettle(@NonNull View child, float xVelocity) {
        // Projects the edge forward by velocity times hide friction and compares the magnitude
        // with 0.5. Left edge, child left 0 and velocity 0 project to 0, so the result is false.
        switch (edge) {
            case 0:
                return Math.abs(child.getLeft() + xVelocity * sideSheet.getHideFriction()) > 0.5f;
            default:
                return Math.abs(child.getRight() + xVelocity * sideSheet.getHideFriction()) > 0.5f;
        }
    }

    @Override
    public final int getCurrentMargin(@NonNull ViewGroup.MarginLayoutParams layoutParams) {
        switch (edge) {
            case 0:
                return layoutParams.leftMargin;
            default:
                return layoutParams.rightMargin;
        }
    }

    @Override
    public final void setCurrentMargin(@NonNull ViewGroup.MarginLayoutParams layoutParams, int newMargin) {
        switch (edge) {
            case 0:
                layoutParams.leftMargin = newMargin;
                break;
            default:
                layoutParams.rightMargin = newMargin;
        }
    }

    @Override
    public final void updateMargin(@NonNull ViewGroup.MarginLayoutParams currentLayoutParams, int newMargin, int startMargin) {
        // Changes a margin only when newMargin is at most the parent width. The left edge writes
        // startMargin. The right edge writes the space that remains: parent 1080 and newMargin
        // 1000 give rightMargin 80.
        switch (edge) {
            case 0:
                if (newMargin <= sideSheet.getParentWidth()) {
                    currentLayoutParams.leftMargin = startMargin;
                }
                break;
            default:
                if (newMargin <= sideSheet.getParentWidth()) {
                    currentLayoutParams.rightMargin = sideSheet.getParentWidth() - newMargin;
                }
        }
    }
}
