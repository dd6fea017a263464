/*
 * Supplies the four pages of a ViewPager2. Each createFragment call builds a new fragment for its
 * position and records it in the fragments array.
 */
package printer.handlers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.printer.page.BluetoothPrinterFragment;
import app.printer.page.NetPrinterFragment;
import app.printer.page.UsbPrinterFragment;
import app.printer.page.UsbSerialFragment;

/**
 * 主页面ViewPager2适配器
 * 管理四个页面
 */
public final class MainPagerAdapter extends FragmentStateAdapter {
    public Fragment[] fragments; // 页面数组

    /**
     * 获取总项数
     *
     * @return 4
     */
    @Override
    public final int getItemCount() {
        // The count is fixed, so the pager only asks for positions 0 to 3 and the default branch
        // of createFragment serves position 3.
        return 4;
    }

    /**
     * 构造适配器
     *
     * @param activity 宿主活动
     */
    public MainPagerAdapter(final FragmentActivity activity) {
        super(activity);
    }

    /**
     * 创建页面：0 蓝牙打印机, 1 网络打印机, 2 USB打印机, 3 USB串口
     *
     * @param position 页面索引
     * @return 新建的页面，同时记入页面数组
     */
    @Override
    public final Fragment createFragment(final int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new BluetoothPrinterFragment();
                break;
            case 1:
                fragment = new NetPrinterFragment();
                break;
            case 2:
                fragment = new UsbPrinterFragment();
                break;
            // Any position other than 0, 1 or 2 falls here and gets a UsbSerialFragment.
            default:
                fragment = new UsbSerialFragment();
                break;
        }
        // The array needs at least four slots, because positions 0 to 3 are written here. A page
        // that is recreated for the same position replaces the earlier entry.
        fragments[position] = fragment;
        return fragment;
    }
}
