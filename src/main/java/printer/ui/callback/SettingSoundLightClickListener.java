/*
 * Sends alarm sound settings to the printer. Type 0 reads the first spinner and any other type
 * reads the second, both at click time. The selected position is formatted as a two-digit
 * uppercase hex byte, appended to a fixed prefix, converted with hexToCommand and sent through
 * CommandLogger.INSTANCE.
 */
package printer.ui.callback;

import android.view.View;

import com.pelterio.tool.printer.log.CommandLogger;
import com.pelterio.tool.printer.ui.page.SettingSoundLightActivity;

public final class SettingSoundLightClickListener implements View.OnClickListener {

	public final SettingSoundLightActivity activity;
	public final int type;

	public SettingSoundLightClickListener(SettingSoundLightActivity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		SettingSoundLightActivity activity = this.activity;
		switch (type) {
			// 报警语音设置 Spinner
			case 0:
				int warn = activity.firstSpinner.getSelectedItemPosition();
				// Example: position 5 becomes "0x05" at the end of the string.
				String spWarn = CommandLogger.hexToCommand("0x1F 0x1B 0x7B 0xac " +
						"0x" + String.format("%02X", warn));
				CommandLogger.INSTANCE.sendCommand("报警语音设置 " + warn, spWarn);
				break;
			// 报警间隔 Spinner
			default:
				int interval = activity.secondSpinner.getSelectedItemPosition();
				String spInterval = CommandLogger.hexToCommand("0x1F 0x1B 0x7D 0xcb " +
						"0x" + String.format("%02X", interval));
				CommandLogger.INSTANCE.sendCommand("报警间隔 " + interval, spInterval);
				break;
		}
	}

}
