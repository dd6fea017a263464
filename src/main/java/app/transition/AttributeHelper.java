/*
 * Two static helpers that forward a view's styled attributes to
 * View.saveAttributeDataForStyleable, so the attribute data is recorded on a CoordinatorLayout or
 * on a ViewPager2.
 */
package app.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

public abstract class AttributeHelper {
    public static void saveCoordinatorAttributes(CoordinatorLayout coordinatorLayout, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray) {
        // Passes a fixed nonzero defStyleAttr and a zero defStyleRes, while the pager helper
        // passes zero for both.
        coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, 2130968918, 0);
    }

    public static void savePagerAttributes(ViewPager2 viewPager2, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray) {
        viewPager2.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, 0, 0);
    }
}
