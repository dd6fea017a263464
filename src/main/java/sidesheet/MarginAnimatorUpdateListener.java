/*
 * Animator callback that, on each frame, moves a side sheet's margin from targetMargin down to
 * zero in step with the animation's progress, then asks the view to lay out again. The value is
 * written through the sheet's delegate, which decides whether the left or right margin changes.
 */
package sidesheet;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.sidesheet.SideSheetBehavior;

public final class MarginAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final SideSheetBehavior sideSheet;
	public final ViewGroup.MarginLayoutParams params;
	public final int targetMargin;
	public final View view;

	public MarginAnimatorUpdateListener(
			SideSheetBehavior sideSheet,
			ViewGroup.MarginLayoutParams params,
			int i,
			View view) {
		this.sideSheet = sideSheet;
		this.params = params;
		this.targetMargin = i;
		this.view = view;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator valueAnimator) {
		// lerp goes from targetMargin at fraction 0 to 0 at fraction 1. With targetMargin 40 and
		// fraction 0.25 the margin is 40 + round(0.25 × -40) = 30.
		this.sideSheet.getSheetDelegate().setCurrentMargin(
				this.params,
				AnimationUtils.lerp(
						this.targetMargin,
						0,
						valueAnimator.getAnimatedFraction()));
		// Setting the params field alone does not move the view; requestLayout makes the new
		// margin take effect on the next layout pass.
		this.view.requestLayout();
	}
}
