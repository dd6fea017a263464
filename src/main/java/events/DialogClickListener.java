/*
 * Positive-button listener of the exit dialog: any click, whichever button index arrives, passes
 * the stored main activity to MainActivity.exitActivity, which closes it.
 */
package events;

import android.content.DialogInterface;

import com.pelterio.tool.printer.MainActivity;

/**
 * 退出确认对话框的确定按钮：关闭主页面
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;               // 操作模式
    public final MainActivity activity;  // 主活动引用

    /**
     * 构造器
     *
     * @param mode     操作模式
     * @param activity 主活动引用
     */
    public DialogClickListener(final int mode, final MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        MainActivity.exitActivity(activity);
    }
}
