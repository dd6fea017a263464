/*
 * Forwards a click on one tab to GLTabLayout.selectTab, using the index fixed when the listener
 * was created.
 */
package app.util;

import android.view.View;

import com.pelterio.tool.printer.ui.common.GLTabLayout;

public final class TabClickListener implements View.OnClickListener {
    public final GLTabLayout tabLayout;

    public final int index;

    public TabClickListener(GLTabLayout gLTabLayout, int i) {
        this.tabLayout = gLTabLayout;
        this.index = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = GLTabLayout.DEFAULT_FLAG;
        this.tabLayout.selectTab(this.index);
    }
}
