package layout;

import android.view.ViewTreeObserver;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * Global-layout listener; mode picks the screen. Mode 4 is the print-image preview: once the
 * screen is laid out and the toolbar has its real width, the preview box is fitted again for the
 * orientation; the listener then removes itself, since fitting the box lays the screen out anew.
 */
public final class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final int mode;
    public final Object target;

    public PreviewLayoutListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onGlobalLayout() {
        switch (this.mode) {
            case 4: {
                PrintImageActivity activity = (PrintImageActivity) this.target;
                // Removed before fitting, because updateLayoutForOrientation lays the screen out
                // again. A listener still attached would fit again on every pass.
                activity.previewImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                activity.updateLayoutForOrientation();
                break;
            }
            default:
                // Any other mode throws rather than silently doing nothing.
                throw new IllegalStateException("PreviewLayoutListener mode " + this.mode);
        }
    }
}
