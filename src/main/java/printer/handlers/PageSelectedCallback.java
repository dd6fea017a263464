package printer.handlers;

import androidx.viewpager2.widget.ViewPager2;

import com.pelterio.tool.printer.MainActivity;

/**
 * Page change callback of the main screen's pager: a swipe to a page selects its tab (which
 * also saves it as the selected tab).
 */
public final class PageSelectedCallback extends ViewPager2.OnPageChangeCallback {

    public final int mode;
    public final MainActivity activity;

    public PageSelectedCallback(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the tab also saves it. mode is not read, so every instance behaves the same
        // way.
        this.activity.tabLayout.selectTab(position);
    }
}
