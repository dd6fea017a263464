/*
 * Starts and stops a repeating send from a checkbox through the activity's shared repeating flag,
 * resetRunnable and handler. Checking the box parses the interval field, turns away unparsable or
 * non-positive values, removes any earlier runnable and posts a fresh MainRunnable. Unchecking
 * calls resetHexCheck.
 */
package check;

import android.widget.CompoundButton;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;

import app.util.AbstractHelper;
import printer.handlers.MainRunnable;

/**
 * 定时发送勾选框监听器
 * 勾选后按 intervalText 的毫秒间隔重复发送输入框文本，取消勾选则停止
 */
public final class HexCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;  // 主活动引用
    public final int mode;               // 操作模式

    /**
     * 构造器
     *
     * @param activity 主活动引用
     * @param mode     操作模式
     */
    public HexCheckListener(final MainActivity activity, final int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    /**
     * 处理勾选变化
     *
     * @param buttonView 勾选框
     * @param isChecked  是否勾选
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        MainActivity mainActivity = activity;
        if (!isChecked) {
            mainActivity.resetHexCheck();
            return;
        }
        int interval;
        try {
            // Text like " 500 " parses to 500 after trim. Empty text or "1.5" throws and becomes
            // 0, which the check below turns away.
            interval = Integer.parseInt(String.valueOf(mainActivity.intervalText.getText()).trim());
        } catch (NumberFormatException e) {
            interval = 0;
        }
        // 间隔必须为正数，否则重复发送会占满主线程
        if (interval <= 0) {
            mainActivity.resetHexCheck();
            AbstractHelper.showToast(mainActivity, mainActivity.getString(R.string.interval_error));
            return;
        }
        mainActivity.repeating = true;
        // Removing the earlier runnable first keeps a previous loop from running beside the new
        // one when the box is checked again.
        if (mainActivity.resetRunnable != null) {
            mainActivity.handler.removeCallbacks(mainActivity.resetRunnable);
        }
        // 模式0的 MainRunnable 立即发送一次，之后每隔 interval 毫秒再发送
        mainActivity.resetRunnable = new MainRunnable(mainActivity, interval, 0);
        mainActivity.handler.post(mainActivity.resetRunnable);
    }
}
