/*
 * Dispatches clicks from the main screen's buttons by a fixed mode. Every branch first hides the
 * soft keyboard. Mode 0 sends printer commands or the input text, chosen by the clicked view's id.
 * Mode 1 opens the charset screen or builds a cutter-choice dialog wired to CutterSettingListener.
 * Other modes open a settings activity.
 */
package printer.handlers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;
import com.pelterio.tool.printer.ui.page.SettingLangCharsetActivity;
import com.pelterio.tool.printer.ui.page.SettingOthersActivity;
import com.pelterio.tool.printer.ui.page.SettingSoundLightActivity;

import java.util.Arrays;
import java.util.List;

import com.pelterio.tool.printer.log.CommandLogger;
import app.util.BottomSheetShowListener;
import app.util.ChoiceAdapter;
import app.util.ChoiceDialog;
import app.util.KeyboardHider;

/**
 * 菜单项点击监听器
 * 根据模式分发不同的菜单操作
 */
public final class MenuItemClickListener implements View.OnClickListener {

    /**
     * Chosen at construction and never changed: 0 and 1 branch on view id, 2 and 3 each open one
     * activity, and any other value opens the remaining settings.
     */
    public final int mode;              // 菜单模式
    public final MainActivity activity;  // 主活动引用

    /**
     * 构造器
     *
     * @param activity 主活动引用
     * @param mode     菜单模式
     */
    public MenuItemClickListener(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * 处理菜单项点击事件
     * 根据模式分发到不同的处理逻辑
     *
     * @param view 被点击的菜单项视图
     */
    @Override
    public void onClick(final View view) {
        MainActivity mainActivity = activity;
        switch (mode) {
            // 模式0: 主菜单项（发送文本、切刀、自检、打开钱箱等）
            case 0:
                // The keyboard is hidden before any command is sent or any screen is opened.
                KeyboardHider.INSTANCE.hideKeyboard();
                final int viewId = view.getId();
                // A view id that matches none of the four buttons does nothing beyond hiding the
                // keyboard.
                if (viewId == R.id.btn_send_text) {
                    MainActivity.sendInputText(mainActivity);
                } else if (viewId == R.id.btn_cutter) {
                    // The hex string is converted into command bytes, then sent under the given
                    // label so the log can name it.
                    CommandLogger.INSTANCE.sendCommand("切刀", CommandLogger.hexToCommand("0x0A,0x0A,0x1d,0x56,0x01,0x01"));
                } else if (viewId == R.id.btn_test_print) {
                    CommandLogger.INSTANCE.sendCommand("打印自检页", CommandLogger.hexToCommand("0x1F 0x1B 0x80 0xCC 0x00"));
                } else if (viewId == R.id.btn_open_cashbox) {
                    CommandLogger.INSTANCE.sendCommand("打开钱箱", CommandLogger.hexToCommand("0x1B 0x70 0x01 0x01"));
                }
                break;
            // 模式1: 语言字符集与切刀设置
            case 1:
                KeyboardHider.INSTANCE.hideKeyboard();
                final int viewId2 = view.getId();
                if (viewId2 == R.id.btn_lang_charset) {
                    mainActivity.startActivity(new Intent(view.getContext(), SettingLangCharsetActivity.class));
                } else if (viewId2 == R.id.btn_cutter_setting) {
                    int flag = MainActivity.DEFAULT_FLAG;
                    // Order matters: index 0 is the first entry, which CutterSettingListener
                    // treats as enabled, and index 1 is the second, treated as disabled.
                    final List<String> list = Arrays.asList(mainActivity.getString(R.string.cutter_auto), mainActivity.getString(R.string.cutter_manual));
                    final ChoiceDialog choiceDialog = new ChoiceDialog(mainActivity);
                    // A new dialog is built on every click, so these fields start from a known
                    // state before the saved index is applied.
                    choiceDialog.selectedIndex = -1;
                    choiceDialog.listener = null;
                    // Inflated without a parent; the dialog takes the view through setContentView
                    // below.
                    View dialogView = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_choice, null);
                    choiceDialog.recyclerView = (RecyclerView) dialogView.findViewById(R.id.choice_recycler);
                    choiceDialog.recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
                    choiceDialog.setContentView(dialogView);
                    choiceDialog.setOnShowListener(new BottomSheetShowListener());
                    // repeatCount is the index that CutterSettingListener last saved. With two
                    // options, a saved 5 becomes 1 and a negative value becomes 0.
                    int cc = mainActivity.repeatCount;
                    // Upper bound: with two entries the highest valid index is 1.
                    if (cc > list.size() - 1) {
                        cc = list.size() - 1;
                    }
                    // 将选中索引限制在有效范围内
                    choiceDialog.selectedIndex = Math.max(cc, 0);
                    // The adapter is created after selectedIndex is set, so it is built with the
                    // clamped preselection already in place.
                    final ChoiceAdapter choiceAdapter = new ChoiceAdapter(choiceDialog, list);
                    choiceDialog.recyclerView.setAdapter(choiceAdapter);
                    // Attached last. Its onSelected stores the new index back into repeatCount,
                    // which the next dialog reads.
                    CutterSettingListener cutterSettingListener = new CutterSettingListener(mainActivity);
                    choiceDialog.listener = cutterSettingListener;
                    choiceDialog.show();
                }
                break;
            // 模式2: 声光设置
            case 2:
                KeyboardHider.INSTANCE.hideKeyboard();
                // The Intent takes the clicked view's context, while the launch itself goes
                // through the activity.
                mainActivity.startActivity(new Intent(view.getContext(), SettingSoundLightActivity.class));
                break;
            // 模式3: 设备WiFi设置
            case 3:
                KeyboardHider.INSTANCE.hideKeyboard();
                mainActivity.startActivity(new Intent(view.getContext(), SettingDeviceWifiActivity.class));
                break;
            // 模式4及以上: 其他设置
            default:
                // Mode 4, any higher value and any negative value all land here.
                KeyboardHider.INSTANCE.hideKeyboard();
                mainActivity.startActivity(new Intent(view.getContext(), SettingOthersActivity.class));
                break;
        }
    }
}
