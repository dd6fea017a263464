/*
 * Receives the dialog cancel callback; onCancel changes no field, no view and no dialog, and sends
 * nothing.
 */
package printer.handlers;

import android.content.DialogInterface;

import com.pelterio.tool.printer.MainActivity;

/**
 * 对话框取消监听器
 * 处理对话框被取消（外部点击或返回键）时的逻辑
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    /**
     * 处理对话框取消事件（当对话框可取消时触发）
     *
     * @param dialogInterface 对话框对象
     */
    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        int flag = MainActivity.DEFAULT_FLAG;
    }
}
