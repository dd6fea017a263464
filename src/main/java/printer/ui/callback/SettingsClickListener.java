/*
 * Maps each type to one CommandLogger.INSTANCE action, with no activity involved. Types 0 to 3, 8
 * to 11 and 16 to 19 drive switches in pairs, where the even type passes true and the odd type
 * false. Types 4 to 7 send fixed USB ID commands, and 12 to 15 send fixed volume and
 * paper-detection commands. Types outside 0 to 19 do nothing.
 */
package printer.ui.callback;

import android.view.View;

import com.pelterio.tool.printer.log.CommandLogger;

/**
 * 打印机设置页面的点击事件监听器。
 */
public final class SettingsClickListener implements View.OnClickListener {
	public final int type;

	public SettingsClickListener(int type) {
		this.type = type;
	}

	@Override
	public final void onClick(View view) {
		// No default branch, so an unknown type is silently ignored.
		switch (type) {
			case 0:
				CommandLogger.INSTANCE.setOthersSwitch(true);
				break;
			case 1:
				CommandLogger.INSTANCE.setOthersSwitch(false);
				break;
			case 2:
				CommandLogger.INSTANCE.setOthersSecondSwitch(true);
				break;
			case 3:
				CommandLogger.INSTANCE.setOthersSecondSwitch(false);
				break;
			case 4:
				// Each command is a fixed hex string converted by hexToCommand and sent with a
				// short label; only the byte string differs between types 4 to 7.
				CommandLogger.INSTANCE.sendCommand("USB ID X", CommandLogger.hexToCommand("0x1F 0x1B 0x06 0x83 0x04 0x43 0x57"));
				break;
			case 5:
				CommandLogger.INSTANCE.sendCommand("USB ID G", CommandLogger.hexToCommand("0x1F 0x1B 0x06 0x68 0x68 0x00 0x05"));
				break;
			case 6:
				CommandLogger.INSTANCE.sendCommand("USB ID J", CommandLogger.hexToCommand("0x1F 0x1B 0x06 0x18 0x04 0x11 0x50"));
				break;
			case 7:
				CommandLogger.INSTANCE.sendCommand("USB ID Y", CommandLogger.hexToCommand("0x1F 0x1B 0x06 0x84 0x04 0x24 0x57"));
				break;
			case 8:
				CommandLogger.INSTANCE.setSoundSwitch(true);
				break;
			case 9:
				CommandLogger.INSTANCE.setSoundSwitch(false);
				break;
			case 10:
				CommandLogger.INSTANCE.setLightSwitch(true);
				break;
			case 11:
				CommandLogger.INSTANCE.setLightSwitch(false);
				break;
			case 12:
				// Each press sends one step; there is no repeat or bound here.
				CommandLogger.INSTANCE.sendCommand("减少音量", CommandLogger.hexToCommand("0x1F 0x1B 0x7A 0x98"));
				break;
			case 13:
				CommandLogger.INSTANCE.sendCommand("增加音量", CommandLogger.hexToCommand("0x1F 0x1B 0x79 0x97"));
				break;
			case 14:
				CommandLogger.INSTANCE.sendCommand("有纸检测", CommandLogger.hexToCommand("0x1F 0x1B 0x83 0x46"));
				break;
			case 15:
				CommandLogger.INSTANCE.sendCommand("无纸检测", CommandLogger.hexToCommand("0x1F 0x1B 0x83 0x45"));
				break;
			case 16:
				CommandLogger.INSTANCE.setGeneralSwitch(true);
				break;
			case 17:
				CommandLogger.INSTANCE.setGeneralSwitch(false);
				break;
			case 18:
				CommandLogger.INSTANCE.setGeneralSecondSwitch(true);
				break;
			case 19:
				CommandLogger.INSTANCE.setGeneralSecondSwitch(false);
				break;
		}
	}

	private void handleClick(View view) {
	}

}
