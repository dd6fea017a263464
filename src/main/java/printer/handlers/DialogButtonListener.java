package printer.handlers;

import android.content.DialogInterface;

import com.espressif.espblufi.ui.SettingsActivity;
import com.pelterio.tool.printer.MainActivity;

/**
 * 对话框按钮点击监听器
 * 模式0不做处理，其余模式关闭对话框
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int mode;               // 操作模式
    public Object target;                // BluFi 更新对话框的 SettingsFragment

    /**
     * 构造器
     *
     * @param mode 操作模式参数
     */
    public DialogButtonListener(final int mode) {
        this.mode = mode;
    }

    /**
     * The update dialog of the BluFi settings: its positive button opens the newer release.
     */
    public DialogButtonListener(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * 处理对话框按钮点击
     *
     * @param dialogInterface 对话框对象
     * @param which           按钮类型（POSITIVE/NEGATIVE/NEUTRAL）
     */
    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        // Mode 0 leaves the dialog open whichever button is pressed; every other mode dismisses it
        // for any button value.
        switch (mode) {
            case 0: {
                int flag = MainActivity.DEFAULT_FLAG;
                break;
            }
            default:
                if (target != null) {
                    ((SettingsActivity.SettingsFragment) target).openLatestRelease();
                }
                dialogInterface.dismiss();
                break;
        }
    }
}
