/*
 * Long-press handler with two modes. Mode 0 flips the stored command-tips flag and shows or hides
 * the tip views to match it. Any other mode copies a TextView's text to the clipboard and shows a
 * toast. The source object must be a SharedPreferences for mode 0 and a TextView otherwise, or the
 * cast fails with ClassCastException.
 */
package printer.handlers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;

import com.pelterio.tool.printer.log.CommandLogger;
import app.util.AbstractHelper;

/**
 * 命令提示长按监听器
 * 支持长按切换提示显示或复制提示文本到剪贴板
 */
public final class TipsLongClickListener implements View.OnLongClickListener {

    public final int mode;               // 操作模式（0: 切换提示, 1: 复制文本）
    public final MainActivity activity;  // 主活动引用
    /**
     * Its type is fixed by mode and is cast without a check in onLongClick.
     */
    public final Object source;          // 数据源（SharedPreferences或TextView）

    /**
     * 构造器
     *
     * @param activity 主活动引用
     * @param source   数据源对象
     * @param mode     操作模式
     */
    public TipsLongClickListener(final MainActivity activity, final Object source, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.source = source;
    }

    /**
     * 处理长按事件
     *
     * @param view 被长按的视图
     * @return 是否消费了事件
     */
    @Override
    public boolean onLongClick(final View view) {
        Object obj = source;
        MainActivity mainActivity = activity;
        switch (mode) {
            // 模式0: 切换提示显示/隐藏
            case 0:
                SharedPreferences defaultSharedPreferences = (SharedPreferences) obj;
                // The flag is read with a default of false, so the first long press on a fresh
                // install turns the tips on.
                final boolean enabled = !defaultSharedPreferences.getBoolean("cmd_tips_enabled", false);
                // apply() writes in the background. The view changes below use the local value and
                // do not wait for the write.
                mainActivity.getSharedPreferences("PrinterToolPrefs", 0).edit().putBoolean("cmd_tips_enabled", enabled).apply();
                if (enabled) {
                    int flag = MainActivity.DEFAULT_FLAG;
                    mainActivity.showCommandTips();
                } else {
                    int flag2 = MainActivity.DEFAULT_FLAG;
                    final TextView tipsText = (TextView) mainActivity.findViewById(R.id.cmd_tips);
                    final Button tipsToggle = (Button) mainActivity.findViewById(R.id.clear_log);
                    final CheckBox tipsAutoShow = (CheckBox) mainActivity.findViewById(R.id.realtime_log);
                    // Visibility 8 is View.GONE, so the tip text and both controls are hidden and
                    // take no layout space.
                    tipsText.setVisibility(8);
                    tipsToggle.setVisibility(8);
                    tipsAutoShow.setVisibility(8);
                    // Detaching the logger's tips callback ends its link to these views while the
                    // tips are off.
                    CommandLogger.INSTANCE.tipsCallback = null;
                }
                break;
            // 模式1: 复制提示文本到剪贴板
            default:
                // Copied as plain text under the label "gl_tips".
                ClipData clipData = ClipData.newPlainText("gl_tips", ((TextView) obj).getText().toString());
                ((ClipboardManager) mainActivity.getSystemService("clipboard")).setPrimaryClip(clipData);
                AbstractHelper.showToast(mainActivity, mainActivity.getString(R.string.copied));
                break;
        }
        // Returning true consumes the long press in both modes, so no click follows it.
        return true;
    }
}
