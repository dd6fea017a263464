/*
 * Static entry points that forward view bounds and transition-visibility changes to an
 * implementation chosen once by API level.
 */
package app.transition;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import ui.compat.ViewProperty;

public abstract class ViewUtils {
    /**
     * API 29 and above get ViewUtilsApi29, lower levels the base ViewUtilsImpl.
     */
    public static final ViewUtilsImpl impl = Build.VERSION.SDK_INT >= 29 ? new ViewUtilsApi29(29) : new ViewUtilsImpl(29);
    public static final ViewProperty translationAlphaProperty = new ViewProperty(Float.class, "translationAlpha", 6);

    static {
        new ViewProperty(Rect.class, "clipBounds", 7);
    }

    public static void setLeftTopRightBottom(View view, int i, int i2, int i3, int i4) {
        impl.setLeftTopRightBottom(view, i, i2, i3, i4);
    }

    public static void setTransitionVisibility(View view, int i) {
        impl.setTransitionVisibility(view, i);
    }
}
