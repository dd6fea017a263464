/*
 * Button handler for the restore-factory confirmation dialog built in SettingOthersClickListener.
 * Type 0, the cancel button, does nothing. Any other type converts a fixed hex string with
 * CommandLogger.hexToCommand and sends it through CommandLogger.INSTANCE with a label.
 */
package printer.ui.callback;

import android.content.DialogInterface;

import com.pelterio.tool.printer.log.CommandLogger;

/**
 * “恢复出厂设置”弹窗的按钮监听器。
 * 类型为0时对应“取消”按钮，其他类型对应“确定”按钮。
 */
public final class RestoreFactoryDialogListener implements DialogInterface.OnClickListener {

	public final int type;

	public RestoreFactoryDialogListener(int type) {
		this.type = type;
	}

	/**
	 * 处理弹窗按钮点击事件。
	 *
	 * @param dialog 弹窗实例
	 * @param which  被点击的按钮
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The button is identified by the type given when the listener was attached, and which is
		// not consulted.
		switch (type) {
			case 0:
				// 取消按钮点击不执行任何操作
				break;
			default:
				// 发送恢复出厂设置指令
				String cmd = CommandLogger.hexToCommand("0x1F 0x1B 0x6E 0x00");
				CommandLogger.INSTANCE.sendCommand("恢复出厂", cmd);
				break;
		}
	}

	private void handleDialog(DialogInterface dialog, int which) {
	}

}
