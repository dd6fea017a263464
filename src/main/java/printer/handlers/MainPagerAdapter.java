package printer.handlers;

import androidx.fragment.app.s_2;
import androidx.viewpager2.adapter.e_2;

import app.HostActivity;

/**
 * 主页面ViewPager2适配器
 * 管理四个页面
 */
public final class MainPagerAdapter extends e_2 {
    public s_2[] fragments; // 页面数组

    /**
     * 获取总项数
     *
     * @return 4
     */
    @Override
    public final int a() {
        // The page count is fixed at four, so valid page indices are 0 to 3.
        return 4;
    }

    /**
     * 构造适配器
     *
     * @param activity 宿主活动
     */
    public MainPagerAdapter(final HostActivity activity) {
        super(activity);
    }
}
