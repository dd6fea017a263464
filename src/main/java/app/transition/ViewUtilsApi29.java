package app.transition;

import android.view.View;

/**
 * ViewUtilsImpl for API 29 and up, where View's own frame and transition-visibility setters are
 * public.
 */
public class ViewUtilsApi29 extends ViewUtilsImpl {

    /**
     * platformApi is only passed up; the base constructor keeps nothing.
     */
    public ViewUtilsApi29(int platformApi) {
        super(platformApi);
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        // One platform call sets the whole frame, instead of the base's four edge setters.
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        // Changes only the transition visibility, where the base falls back to setVisibility.
        view.setTransitionVisibility(visibility);
    }
}
