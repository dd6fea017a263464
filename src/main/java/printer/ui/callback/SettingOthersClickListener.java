/*
 * Turns clicks on the advanced settings screen into printer commands. Types 0 to 3 read the
 * selected position of one of four spinners and append it as a hex byte to a fixed prefix. The
 * result is converted with hexToCommand and sent through CommandLogger.INSTANCE with a label that
 * includes the value. Other types dispatch on the view id: back, language selection, or a
 * restore-factory confirmation dialog, whose confirm button alone sends the reset.
 */
package printer.ui.callback;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.log.CommandLogger;
import com.pelterio.tool.printer.ui.page.SettingAppLangActivity;
import com.pelterio.tool.printer.ui.page.SettingOthersActivity;

/**
 * 高级设置页面控件的点击事件监听器。
 * 处理蜂鸣器、打印浓度、空白走纸、压缩打印等设置的点击事件，以及返回、语言选择和恢复出厂按钮的点击事件。
 */
public final class SettingOthersClickListener implements View.OnClickListener {

	public final SettingOthersActivity activity;
	/**
	 * 0 to 3 choose a spinner; any other value uses view-id dispatch.
	 */
	public final int type;

	/**
	 * 创建一个新的SettingOthersClickListener实例。
	 *
	 * @param activity 高级设置页面的活动实例
	 * @param type     点击事件的类型标识
	 */
	public SettingOthersClickListener(SettingOthersActivity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	/**
	 * 处理所有点击事件，根据type类型执行相应的操作。
	 * 使用switch语句根据不同的type处理不同控件的点击事件。
	 *
	 * @param v 被点击的视图
	 */
	@Override
	public final void onClick(View v) {
		SettingOthersActivity activity = this.activity;

		switch (type) {

			// 蜂鸣器设置 Spinner
			case 0:
				// Example: position 10 formats as "0A", giving the token "0x0A". Positions above
				// 255 would give three digits, so the spinner must stay within 256 entries.
				int mode = activity.firstSpinner.getSelectedItemPosition();
				String spCompress = CommandLogger.hexToCommand("0x1F 0x1B 0x6A " +
						"0x" + String.format("%02X", mode));
				CommandLogger.INSTANCE.sendCommand("蜂鸣器设置 " + mode, spCompress);
				break;
			// 打印浓度 Spinner
			case 1:
				int density = activity.secondSpinner.getSelectedItemPosition();
				String spDensity = CommandLogger.hexToCommand("0x1F 0x1B 0x01 00 00 00 " +
						"0x" + String.format("%02X", density));
				CommandLogger.INSTANCE.sendCommand("打印浓度 " + density, spDensity);
				break;
			// 空白走纸 Spinner
			case 2:
				int lines = activity.thirdSpinner.getSelectedItemPosition();
				String spLines = CommandLogger.hexToCommand("0x1F 0x1B 0x6B " +
						"0x" + String.format("%02X", lines));
				CommandLogger.INSTANCE.sendCommand("空白走纸 " + lines, spLines);
				break;
			// 压缩打印 Spinner
			case 3:
				int compress = activity.fourthSpinner.getSelectedItemPosition();
				String spComp = CommandLogger.hexToCommand("0x1F 0x1B 0x7C 0xAD " +
						"0x" + String.format("%02X", compress));
				CommandLogger.INSTANCE.sendCommand("压缩打印 " + compress, spComp);
				break;

			// 按钮事件
			default:
				// One type value serves several buttons, so the view id picks the action.
				int id = v.getId();
				if (id == R.id.iv_back) {
					activity.finish();
				} else if (id == R.id.ll_select_language) {
					activity.startActivity(new Intent(v.getContext(), SettingAppLangActivity.class));
				} else if (id == R.id.tv_restore_factory) {
					// The command is sent only from the confirm button's listener, so dismissing
					// the dialog or pressing cancel sends nothing.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.text_tips))
							.setMessage(activity.getString(R.string.rebot_to_restore_the_new_setup))
							.setPositiveButton(activity.getString(R.string.app_confirm),
									new RestoreFactoryDialogListener(1))
							.setNegativeButton(activity.getString(R.string.app_cancel),
									new RestoreFactoryDialogListener(0));
					builder.create().show();
				}
				break;
		}
	}

}
