/*
 * Turns a cutter choice from a ChoiceDialog into a printer command. The chosen index is saved on
 * the activity; index 0 sends the "on" command and any other index sends the "off" command.
 */
package printer.handlers;

import com.pelterio.tool.printer.MainActivity;

import com.pelterio.tool.printer.log.CommandLogger;
import app.util.SelectionListener;

/**
 * 切刀设置监听器
 * 处理切刀开关设置并发送设置命令
 */
public final class CutterSettingListener implements SelectionListener {

    public final MainActivity activity;    // 主活动引用

    /**
     * 构造器
     *
     * @param activity 主活动引用
     */
    public CutterSettingListener(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 处理切刀选择变化
     * 保存当前选项索引并发送切刀设置命令
     *
     * @param selectedIndex 点击选项索引（0=开, 其他=关）
     */
    @Override
    public void onSelected(final int selectedIndex) {
        // Saved into repeatCount so that MenuItemClickListener can preselect this index the next
        // time it builds the cutter dialog.
        activity.repeatCount = selectedIndex;
        CommandLogger commandLogger = CommandLogger.INSTANCE;
        boolean enabled = selectedIndex == 0;
        // Index 0 gives a string ending in "0x00" and any other index, such as 1, gives one ending
        // in "0x01".
        String str = "0x1F 0x1B 0x75 0x9A 0x0".concat(!enabled ? "1" : "0");
        commandLogger.sendCommand(!enabled ? "切刀设置关" : "切刀设置开", CommandLogger.hexToCommand(str));
    }
}
