/*
 * A four-tab horizontal selector for the main screen. Each tab gets a TabClickListener with its
 * index. selectTab draws the chosen tab as highlighted and hides the dividers next to it. When a
 * listener has been set, selectTab also moves MainActivity's ViewPager2 to that index, hides the
 * keyboard and saves the index under "selected_tab". MainActivity.onCreate reads that key back on
 * the next launch.
 */
package com.pelterio.tool.printer.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;

import printer.handlers.TabSelectionHandler;

import java.util.ArrayList;

import app.util.KeyboardHider;
import app.util.TabClickListener;
import app.util.TabSelectedListener;

public class GLTabLayout extends LinearLayout {
    public static final int DEFAULT_FLAG = 0;

    /**
     * The order of this list is the tab index used everywhere else, from tab1 at 0 to tab4 at 3.
     */
    public final ArrayList<TextView> tabViews = new ArrayList<>();
    public TabSelectedListener tabSelectedListener = null;

    public GLTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        // 使用 LayoutInflater 将布局填充到当前视图中
        LayoutInflater.from(this.getContext()).inflate(R.layout.compound_view, this, true);

        this.tabViews.add(findViewById(R.id.tab1));
        this.tabViews.add(findViewById(R.id.tab2));
        this.tabViews.add(findViewById(R.id.tab3));
        this.tabViews.add(findViewById(R.id.tab4));

        for (int index = 0; index < this.tabViews.size(); index++) {
            // Each listener captures its loop index, so a click reports its position in tabViews.
            this.tabViews.get(index).setOnClickListener(new TabClickListener(this, index));
        }
    }

    public final void selectTab(int index) {
        // Out-of-range indexes return before anything changes, including the pager and the saved
        // preference.
        if (index < 0 || index >= this.tabViews.size()) return;

        // First, every tab is reset to its normal look. The first and last tabs use end-cap shapes
        // and the middle ones use the centre shape, so only the chosen tab differs after the
        // second pass.
        for (int i = 0; i < this.tabViews.size(); i++) {
            TextView tab = this.tabViews.get(i);
            tab.setTextColor(this.getResources().getColor(R.color.colorTitle));

            int resId;
            if (i == 0) {
                resId = R.drawable.tab_first_normal_shape;
            } else if (i == this.tabViews.size() - 1) {
                resId = R.drawable.tab_last_normal_shape;
            } else {
                resId = R.drawable.tab_center_normal_shape;
            }
            tab.setBackgroundResource(resId);
        }

        // All three dividers are shown again before the ones next to the new selection are hidden.
        // Without this, dividers hidden by the previous selection would stay hidden.
        findViewById(R.id.div_line_1).setVisibility(View.VISIBLE);
        findViewById(R.id.div_line_2).setVisibility(View.VISIBLE);
        findViewById(R.id.div_line_3).setVisibility(View.VISIBLE);

        TextView selectedTab = this.tabViews.get(index);
        selectedTab.setTextColor(this.getResources().getColor(android.R.color.white));

        if (index == 0) {
            selectedTab.setBackgroundResource(R.drawable.tab_first_click_shape);
            findViewById(R.id.div_line_1).setVisibility(View.INVISIBLE);
        } else if (index == tabViews.size() - 1) {
            selectedTab.setBackgroundResource(R.drawable.tab_last_click_shape);
            findViewById(R.id.div_line_3).setVisibility(View.INVISIBLE);
        } else {
            selectedTab.setBackgroundResource(R.drawable.tab_center_click_shape);
            if (index == 1) {
                findViewById(R.id.div_line_1).setVisibility(View.INVISIBLE);
                findViewById(R.id.div_line_2).setVisibility(View.INVISIBLE);
            } else if (index == 2) {
                findViewById(R.id.div_line_2).setVisibility(View.INVISIBLE);
                findViewById(R.id.div_line_3).setVisibility(View.INVISIBLE);
            }
        }

        if (this.tabSelectedListener != null) {
            // 使用 MainActivity 改变 ViewPager2 的页
            TabSelectionHandler handler = (TabSelectionHandler) this.tabSelectedListener;
            MainActivity mainActivity = handler.activity;

            // 更新 ViewPager 页面
            // index 是在 GLTabLayout 中点击的标签索引（0, 1, 2...）
            mainActivity.viewPager.setCurrentItem(index);

            KeyboardHider.INSTANCE.hideKeyboard();
            // 记录选中 Tab
            SharedPreferences prefs2 = mainActivity.getSharedPreferences("PrinterToolPrefs", 0);
            SharedPreferences.Editor editor = prefs2.edit();
            // The saved index is written with apply, which is asynchronous, after the pager has
            // already moved.
            editor.putInt("selected_tab", index);
            editor.apply();
        }
    }

    public void setOnTabSelectedListener(TabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }
}
