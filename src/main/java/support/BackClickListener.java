package support;

import android.app.Activity;
import android.view.View;

/**
 * Back button of a settings page: closes the page.
 */
public final class BackClickListener implements View.OnClickListener {

    public final int mode;

    public final Activity activity;

    public BackClickListener(int mode, Activity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // mode is not read. Every instance simply finishes the activity it was given.
        activity.finish();
    }
}
