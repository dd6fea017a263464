/*
 * Sends the language or code page chosen on the settings page to the printer. Mode 0 reads the
 * language spinner and any other mode reads the charset spinner. In both cases the spinner's
 * position becomes the last byte after a fixed command prefix, and the command is logged and sent
 * through CommandLogger.
 */
package printer.ui.callback;

import android.view.View;

import com.pelterio.tool.printer.log.CommandLogger;
import com.pelterio.tool.printer.ui.page.SettingLangCharsetActivity;

public final class LangCharsetClickListener implements View.OnClickListener {

    public final int mode;

    public final SettingLangCharsetActivity activity;

    public LangCharsetClickListener(SettingLangCharsetActivity settingLangCharsetActivity, int mode) {
        this.mode = mode;
        activity = settingLangCharsetActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                SettingLangCharsetActivity langActivity = activity;
                Object[] formatArgs = new Object[1];
                // The spinner position itself is the value sent: position 3 formats as 0x03, while
                // -1 for no selection would format as 0xFFFFFFFF.
                int language = langActivity.langSpinner.getSelectedItemPosition();
                CommandLogger logger = CommandLogger.INSTANCE;
                formatArgs[0] = language;
                String command = CommandLogger.hexToCommand("0x1F 0x1B 0x6C ".concat(String.format("0x%02X", formatArgs)));
                logger.sendCommand("语言设置 " + language, command);
                return;
            }
            default: {
                SettingLangCharsetActivity langActivity = activity;
                Object[] formatArgs = new Object[1];
                // Same steps as the language branch, only with a different prefix and spinner.
                int codePage = langActivity.charsetSpinner.getSelectedItemPosition();
                CommandLogger logger = CommandLogger.INSTANCE;
                formatArgs[0] = codePage;
                String command = CommandLogger.hexToCommand("0x1F 0x1B 0x05 ".concat(String.format("0x%02X", formatArgs)));
                logger.sendCommand("Set CodePage " + codePage, command);
                return;
            }
        }
    }

}
