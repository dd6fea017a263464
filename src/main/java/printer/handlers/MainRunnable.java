package printer.handlers;

import androidx.viewpager2.widget.ViewPager2;

import com.pelterio.tool.printer.MainActivity;

/**
 * 主活动Runnable
 * 处理文本发送和页面切换操作（通过模式区分）
 */
public final class MainRunnable implements Runnable {

    public final int mode;                // 操作模式
    public final MainActivity activity;    // 主活动引用
    public final int argument;             // 操作参数

    /**
     * 构造器
     *
     * @param activity 主活动引用
     * @param argument 操作参数
     * @param mode     操作模式
     */
    public MainRunnable(final MainActivity activity, final int argument, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.argument = argument;
    }

    /**
     * 运行操作
     * - 模式0: 发送文本
     * - 模式1: 切换到指定页面
     */
    @Override
    public void run() {
        switch (mode) {
            // 模式0: 发送输入框文本并重复调度
            case 0:
                MainActivity mainActivity = activity;
                // The repeat loop lasts only while repeating is true. Once it is false, the
                // runnable returns without reposting, and that ends the loop.
                if (mainActivity.repeating) {
                    MainActivity.sendInputText(mainActivity);
                    // Reposts itself with argument as the delay in milliseconds, so the text is
                    // resent every argument ms.
                    mainActivity.handler.postDelayed(this, this.argument);
                    break;
                } else {
                    return;
                }
            // 模式1: 切换到指定页面（页面索引）
            default:
                ViewPager2 viewPager = activity.viewPager;
                // In this mode argument is a page index. The pager and the tab are set to the same
                // index so they stay in step.
                viewPager.setCurrentItem(this.argument);
                activity.tabLayout.selectTab(this.argument);
                break;
        }
    }
}
