/*
 * Replaces com.google.android.material.sidesheet.SideSheetBehavior of Material 1.8+ (the served
 * Material 1.2.1 has no side sheets, and newer Material cannot be built here). It keeps what the
 * copies under sidesheet/ use (edge delegate, state, hide friction, child and parent width, the
 * parent's inner edge, the inner margin) and the plain sheet behaviour that gives those values:
 * layout at the state's offset, drag and settle, the expand/dismiss accessibility actions, saved
 * state and the margin of a coplanar sibling view. The edge follows the child's layout gravity
 * (left or start: left edge; otherwise right edge).
 */
package com.google.android.material.sidesheet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;

import sidesheet.MarginAnimatorUpdateListener;
import sidesheet.SideSheetDragCallback;
import sidesheet.SideSheetHideListener;
import sidesheet.SideSheetSavedState;

/**
 * Lays the sheet out at the offset for its state, lets a ViewDragHelper drag and settle it, and
 * keeps the coplanar sibling's margin in step with it. Unlike Material's class, which can style
 * the sheet from its layout attributes, this stub reads no attributes and sets no background,
 * shape or elevation on the sheet.
 */
public class SideSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HIDDEN = 5;

    /** Mode 0 of SideSheetDragCallback is the left edge, 1 the right edge (the default). */
    private SheetDelegate sheetDelegate = new SideSheetDragCallback(this, 1);
    private int state = STATE_HIDDEN;
    private int targetState = STATE_HIDDEN;
    /**
     * Fixed at 0.1, the same as Material's default; Material's class also lets a setter change it,
     * while here every caller of getHideFriction sees 0.1.
     */
    private final float hideFriction = 0.1f;
    private int childWidth;
    private int parentWidth;
    private int parentInnerEdge;
    private int innerMargin;
    private WeakReference<V> viewRef;
    private WeakReference<View> coplanarSiblingRef;
    private ViewDragHelper viewDragHelper;

    public SideSheetBehavior() {
    }

    /**
     * Material's constructor reads the sheet's styled layout attributes here. This stub only hands
     * context and attrs to the base Behavior, so attribute settings on the sheet have no effect.
     */
    public SideSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SheetDelegate getSheetDelegate() {
        return sheetDelegate;
    }

    public int getState() {
        return state;
    }

    public float getHideFriction() {
        return hideFriction;
    }

    public int getChildWidth() {
        return childWidth;
    }

    public int getParentWidth() {
        return parentWidth;
    }

    public int getParentInnerEdge() {
        return parentInnerEdge;
    }

    public int getInnerMargin() {
        return innerMargin;
    }

    /** A view beside the sheet whose adjacent margin makes room for the open sheet. */
    public void setCoplanarSiblingView(View view) {
        coplanarSiblingRef = view == null ? null : new WeakReference<>(view);
    }

    /** Moves the sheet to STATE_EXPANDED or STATE_HIDDEN, sliding it when it is laid out. */
    public void setState(int state) {
        if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            throw new IllegalArgumentException("STATE_" + (state == STATE_DRAGGING ? "DRAGGING" : "SETTLING") + " should not be set externally.");
        }
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            // Not laid out yet: onLayoutChild places the sheet for this state.
            setStateInternal(state);
        } else {
            startSettling(child, state);
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        int gravity = Gravity.getAbsoluteGravity(((CoordinatorLayout.LayoutParams) child.getLayoutParams()).gravity, layoutDirection);
        int edgeMode = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? 0 : 1;
        if (((SideSheetDragCallback) sheetDelegate).edge != edgeMode) {
            sheetDelegate = new SideSheetDragCallback(this, edgeMode);
        }
        if (viewRef == null) {
            viewRef = new WeakReference<>(child);
            updateAccessibilityActions();
        }
        if (viewDragHelper == null) {
            viewDragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        int savedOuterEdge = sheetDelegate.getViewOffset(child);
        parent.onLayoutChild(child, layoutDirection);
        parentWidth = parent.getWidth();
        parentInnerEdge = sheetDelegate.getParentEdge(parent);
        childWidth = child.getWidth();
        ViewGroup.LayoutParams params = child.getLayoutParams();
        innerMargin = params instanceof ViewGroup.MarginLayoutParams ? sheetDelegate.getMarginStart((ViewGroup.MarginLayoutParams) params) : 0;
        int left;
        switch (state) {
            case STATE_EXPANDED:
                left = sheetDelegate.getMaxOffset();
                break;
            case STATE_HIDDEN:
                left = sheetDelegate.getHiddenOffset();
                break;
            default:
                // Dragging or settling: the sheet stays where it was before this layout.
                left = child.getLeft() + savedOuterEdge - sheetDelegate.getViewOffset(child);
        }
        ViewCompat.offsetLeftAndRight(child, left - child.getLeft());
        updateCoplanarSibling(child);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return child.isShown() && viewDragHelper != null && viewDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!child.isShown() || viewDragHelper == null) {
            return false;
        }
        viewDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return new SideSheetSavedState((android.view.AbsSavedState) super.onSaveInstanceState(parent, child), this);
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, V child, Parcelable state) {
        SideSheetSavedState savedState = (SideSheetSavedState) state;
        if (savedState.getSuperState() != null) {
            super.onRestoreInstanceState(parent, child, savedState.getSuperState());
        }
        // A sheet saved while moving comes back hidden.
        this.state = savedState.state == STATE_DRAGGING || savedState.state == STATE_SETTLING ? STATE_HIDDEN : savedState.state;
    }

    private void startSettling(View child, int state) {
        int left = state == STATE_EXPANDED ? sheetDelegate.getMaxOffset() : sheetDelegate.getHiddenOffset();
        if (viewDragHelper != null && viewDragHelper.smoothSlideViewTo(child, left, child.getTop())) {
            targetState = state;
            setStateInternal(STATE_SETTLING);
            ViewCompat.postOnAnimation(child, settleRunnable);
        } else {
            setStateInternal(state);
        }
    }

    private final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            V child = viewRef == null ? null : viewRef.get();
            if (child != null && viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(child, this);
            } else if (state == STATE_SETTLING) {
                setStateInternal(targetState);
            }
        }
    };

    private void setStateInternal(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (state == STATE_HIDDEN) {
            animateCoplanarSiblingBack();
        }
        updateAccessibilityActions();
    }

    private void updateAccessibilityActions() {
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            return;
        }
        ViewCompat.removeAccessibilityAction(child, AccessibilityActionCompat.ACTION_EXPAND.getId());
        ViewCompat.removeAccessibilityAction(child, AccessibilityActionCompat.ACTION_DISMISS.getId());
        if (state != STATE_HIDDEN) {
            ViewCompat.replaceAccessibilityAction(child, AccessibilityActionCompat.ACTION_DISMISS, null, new SideSheetHideListener(this, STATE_HIDDEN));
        }
        if (state != STATE_EXPANDED) {
            ViewCompat.replaceAccessibilityAction(child, AccessibilityActionCompat.ACTION_EXPAND, null, new SideSheetHideListener(this, STATE_EXPANDED));
        }
    }

    private View getCoplanarSibling() {
        View sibling = coplanarSiblingRef == null ? null : coplanarSiblingRef.get();
        return sibling != null && sibling.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? sibling : null;
    }

    /** The sibling's adjacent margin follows the sheet while it moves. */
    private void updateCoplanarSibling(View sheet) {
        View sibling = getCoplanarSibling();
        if (sibling != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sibling.getLayoutParams();
            sheetDelegate.updateMargin(params, sheet.getLeft(), sheet.getRight());
            sibling.setLayoutParams(params);
        }
    }

    /** A sheet hidden without sliding (e.g. before a drag helper exists) gives the room back in an animation. */
    private void animateCoplanarSiblingBack() {
        View sibling = getCoplanarSibling();
        if (sibling == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sibling.getLayoutParams();
        int margin = sheetDelegate.getCurrentMargin(params);
        if (margin != 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(new MarginAnimatorUpdateListener(this, params, margin, sibling));
            animator.start();
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return state != STATE_DRAGGING && viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            updateCoplanarSibling(changedView);
        }

        @Override
        public void onViewReleased(View child, float xVelocity, float yVelocity) {
            int target;
            if (sheetDelegate.isSwipeOutward(xVelocity)) {
                target = STATE_EXPANDED;
            } else if (sheetDelegate.shouldSettle(child, xVelocity)) {
                target = sheetDelegate.isFlingFast(xVelocity, yVelocity) || sheetDelegate.isHidden(child) ? STATE_HIDDEN : STATE_EXPANDED;
            } else {
                int currentLeft = child.getLeft();
                target = Math.abs(currentLeft - sheetDelegate.getMaxOffset()) < Math.abs(currentLeft - sheetDelegate.getHiddenOffset()) ? STATE_EXPANDED : STATE_HIDDEN;
            }
            startSettling(child, target);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return MathUtils.clamp(left, sheetDelegate.getMinOffset(), sheetDelegate.getOuterMargin());
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return childWidth + innerMargin;
        }
    };
}
