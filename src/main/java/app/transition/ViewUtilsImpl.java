package app.transition;

import android.view.View;

/**
 * Frame and transition-visibility setters for views (androidx.transition's ViewUtilsBase and
 * ViewUtilsApi23, package-private there). View's own setLeftTopRightBottom and
 * setTransitionVisibility are public only from API 29 (ViewUtilsApi29 calls them); here the frame
 * is set edge by edge and the visibility through setVisibility.
 */
public class ViewUtilsImpl {
    /** platformApi: the API level from which View's own setters are public (ViewUtilsApi29). */
    public ViewUtilsImpl(int platformApi) {
    }

    /**
     * Edges are set one at a time, in the order left, top, right, bottom, so between calls the
     * view holds a mix of old and new edges.
     */
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    public void setTransitionVisibility(View view, int visibility) {
        // Below API 29 this changes the view's real visibility, which stays after the transition.
        view.setVisibility(visibility);
    }
}
