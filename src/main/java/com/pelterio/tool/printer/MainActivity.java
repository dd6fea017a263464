/*
 * Runs the printer tool's main screen. onCreate links a four-page ViewPager2 with GLTabLayout,
 * restores the saved tab and send interval from the PrinterToolPrefs preferences, and attaches
 * MenuItemClickListener instances to the buttons. sendInputText sends the typed text either as hex
 * through CommandLogger or as charset-encoded bytes to ActivityTracker's connected component. The
 * USB state receiver is registered in onStart and onRestart and unregistered in onStop and
 * onDestroy, with an unregister before each registration. The handler, resetRunnable, the
 * repeating flag and the hex checkbox are shared state that resetHexCheck returns to idle on stop
 * and on destroy.
 */
package com.pelterio.tool.printer;

import base.BaseActivity;

import androidx.appcompat.app.AlertDialog;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.pelterio.tool.printer.ui.common.GLTabLayout;

import printer.handlers.MenuItemClickListener;
import printer.handlers.DialogButtonListener;
import printer.handlers.DialogCancelListener;
import printer.handlers.TipsLongClickListener;
import printer.handlers.MainPagerAdapter;
import printer.handlers.MainRunnable;
import printer.handlers.TabSelectionHandler;

import java.io.UnsupportedEncodingException;

import events.ActivityTracker;
import com.pelterio.tool.printer.log.CommandLogger;

import usb.glprinter.UsbDeviceScanner;
import usb.glprinter.UsbStateReceiver;

import app.util.AbstractHelper;
import app.util.KeyboardHider;
import app.util.LocaleHelper;

import check.HexCheckListener;

import events.DialogClickListener;
import telvovel.scan.SsidTextWatcher;

import app.device.ActiveComponent;

public class MainActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is the main
     * thread. onDestroy clears every message posted to it.
     */
    public final Handler handler = new Handler();
    /**
     * Pending task that resetHexCheck removes from the handler when one is assigned.
     */
    public MainRunnable resetRunnable;
    public boolean repeating = false;

    public ViewPager2 viewPager;
    public GLTabLayout tabLayout;
    public EditText inputText;
    public EditText intervalText;
    public CheckBox hexCheckBox;
    public HexCheckListener hexCheckListener;

    /**
     * Shared instances: the four start buttons all use the mode-0 listener and the two stop
     * buttons all use the mode-1 listener.
     */
    public final MenuItemClickListener startListener = new MenuItemClickListener(this, 0);
    public final MenuItemClickListener stopListener = new MenuItemClickListener(this, 1);
    public int repeatCount = 0;

    public MainActivity() {
        super(1);
    }

    @Override
    public final void attachBaseContext(Context context) {
        // 1. 获取当前存储的语言
        String savedLang = LocaleHelper.INSTANCE.getSavedLanguage(context);
        // 2. 如果有存储的语言，则按照该语言设置 context
        if (savedLang != null) {
            // The incoming context is passed on as is, not wrapped as GLApplication does. A null
            // saved language skips setLanguage.
            LocaleHelper.INSTANCE.setLanguage(context, savedLang);
        }
        super.attachBaseContext(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AbstractHelper.getCharsetName();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 基础控件与逻辑初始化
        this.viewPager = findViewById(R.id.viewPager);
        this.tabLayout = findViewById(R.id.tabLayout);
        this.inputText = findViewById(R.id.inputText);
        findViewById(R.id.sendButton);
        TextView clearButton = findViewById(R.id.clearButton);

        this.hexCheckBox = findViewById(R.id.hexCheckBox);
        this.intervalText = findViewById(R.id.intervalText);

        // Mode 0 is MODE_PRIVATE. On a first run the defaults apply: tab 0 and an interval of
        // "1000".
        SharedPreferences prefs = getSharedPreferences("PrinterToolPrefs", 0);
        int last_tab = prefs.getInt("selected_tab", 0);

        String lastInterval = prefs.getString("interval_value", "1000");
        intervalText.setText(lastInterval);

        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this);
        // Four fragment slots, one for each of the four tabs GLTabLayout builds.
        pagerAdapter.fragments = new Fragment[4];
        this.viewPager.setAdapter(pagerAdapter);
        this.tabLayout.setOnTabSelectedListener(new TabSelectionHandler(this));
        this.viewPager.registerOnPageChangeCallback(new printer.handlers.PageSelectedCallback(1, this));

        // Restoring the tab is queued on the pager with a 20 ms delay, so it runs after onCreate
        // has returned and the views are attached.
        viewPager.postDelayed(new MainRunnable(this, last_tab, 1), 20);
        intervalText.addTextChangedListener(new SsidTextWatcher(this, 1));
        findViewById(2131296890).setOnClickListener(new MenuItemClickListener(this, 2));

        // --- 绑定发送按钮 ---
        findViewById(R.id.sendButton).setOnClickListener(new MenuItemClickListener(this, 3));

        // --- 绑定打印按钮 ---
        findViewById(R.id.printerButton).setOnClickListener(new MenuItemClickListener(this, 4));

        // --- 绑定开始按钮 ---
        findViewById(R.id.btn_send_text).setOnClickListener(startListener);
        findViewById(R.id.btn_cutter).setOnClickListener(startListener);
        findViewById(R.id.btn_test_print).setOnClickListener(startListener);
        findViewById(R.id.btn_open_cashbox).setOnClickListener(startListener);

        // --- 绑定结束按钮 ---
        findViewById(R.id.btn_lang_charset).setOnClickListener(stopListener);
        findViewById(R.id.btn_cutter_setting).setOnClickListener(stopListener);

        // --- 绑定十六进制链接 ---
        KeyboardHider.INSTANCE.view = inputText;
        hexCheckListener = new HexCheckListener(this, 1);
        hexCheckBox.setOnCheckedChangeListener(hexCheckListener);


        TextView cmdTips = findViewById(R.id.cmd_tips);
        Button clearLog = findViewById(R.id.clear_log);
        TextView tipsSwitchView = findViewById(2131296700);
        SharedPreferences prefs2 = getSharedPreferences("PrinterToolPrefs", 0);
        // The command log and its clear button start hidden unless cmd_tips_enabled was saved as
        // true. Only then does showCommandTips also reveal realtime_log and install the logger
        // listener.
        boolean isCmdTips = prefs2.getBoolean("cmd_tips_enabled", false);
        cmdTips.setVisibility(isCmdTips ? View.VISIBLE : View.GONE);
        clearLog.setVisibility(isCmdTips ? View.VISIBLE : View.GONE);
        tipsSwitchView.setOnLongClickListener(new TipsLongClickListener(this, prefs2, 0));
        if (isCmdTips) {
            showCommandTips();
        }

    }

    // --- 1. 确认返回弹窗 ---
    @Override
    public final void onBackPressed() {
        // Back shows a confirmation dialog instead of leaving at once. exitActivity below performs
        // the real exit.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.exit_prompt));
        builder.setPositiveButton(getString(R.string.ok), new DialogClickListener(2, this));
        builder.setNegativeButton(getString(R.string.backgroundTask), new DialogButtonListener(0));
        builder.setOnCancelListener(new DialogCancelListener());
        builder.show();
    }

    // 确认退出：执行默认返回并关闭页面
    public static void exitActivity(MainActivity activity) {
        // A static method cannot call super on the activity, so the private bridge
        // superOnBackPressed runs the default back handling before finish.
        activity.superOnBackPressed();
        activity.finish();
    }


    // --- 2. 发送逻辑 ---
    public static void sendInputText(MainActivity activity) {
        String textStr = String.valueOf(activity.inputText.getText());
        // 1. 空数据校验
        if (AbstractHelper.isBlank(textStr)) {
            // Input that isBlank rejects produces only a toast, and nothing is sent or logged.
            AbstractHelper.showToast(activity, activity.getString(R.string.empty_data));
            return;
        }

        // 2. 判断是否为 HEX 模式
        CheckBox hexModeCheckBox = activity.findViewById(R.id.realtime_log);
        // The mode comes from the realtime_log checkbox. When it is checked, the text must parse
        // as hex. Any exception from formatHex or sendCommand ends in the hex_format_error toast.
        if (hexModeCheckBox.isChecked()) {
            try {
                // HEX 模式：将十六进制文本发出并记录
                CommandLogger.INSTANCE.sendCommand("Write Hex", CommandLogger.INSTANCE.formatHex(textStr));
            } catch (Exception e) {
                // 提示：十六进制格式错误
                e.printStackTrace();
                AbstractHelper.showToast(activity, activity.getString(R.string.hex_format_error));
            }
        } else {
            // 文本模式：按当前字符集编码后写入已连接的设备
            String charsetName = AbstractHelper.getCharsetName();
            ActivityTracker tracker = ActivityTracker.INSTANCE;
            byte[] bytes;
            try {
                // Encodes with the current charset name. If that name is unsupported, it falls
                // back to the platform default charset.
                bytes = textStr.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                bytes = textStr.getBytes();
            }
            int length = bytes.length;
            ActiveComponent component = tracker.component;
            // Bytes are written only when a component exists and reports itself connected; they
            // are logged in both cases. For example, "AB" in a single-byte charset gives 2 bytes,
            // and write receives a length of 2.
            if (component != null && component.isConnected()) {
                AbstractHelper.logBytes(bytes);
                tracker.component.write(bytes, length);
                return;
            }
            AbstractHelper.logBytes(bytes);
        }
    }



    // --- 命令日志区域逻辑 ---

    public final void appendLog(String command, String resultHex) {
        TextView cmdTips = findViewById(R.id.cmd_tips);

        // 格式：命令 -> 数值
        String logEntry = cmdTips.getText() + command + " -> " + resultHex + "\n";
        // 3. 更新文本
        cmdTips.setText(logEntry);

        // 4. 自动滚动到最底部
        final int scrollAmount = cmdTips.getLayout().getLineTop(cmdTips.getLineCount()) - cmdTips.getHeight();
        if (scrollAmount > 0) {
            cmdTips.scrollTo(0, scrollAmount);
        }
    }


    public final void showCommandTips() {
        TextView cmdTips = findViewById(R.id.cmd_tips);
        TextView clearLog = findViewById(R.id.clear_log);
        CheckBox realtime_log = findViewById(R.id.realtime_log);

        cmdTips.setVisibility(View.VISIBLE);
        clearLog.setVisibility(View.VISIBLE);
        realtime_log.setVisibility(View.VISIBLE);

        // 确保 cmdTips 可以滚动
        cmdTips.setMovementMethod(ScrollingMovementMethod.getInstance());

        // 长按与清除按钮点击事件
        cmdTips.setOnLongClickListener(new TipsLongClickListener(this, cmdTips, 1));
        clearLog.setOnClickListener(v -> cmdTips.setText(""));

        // 注册监听器
        // 外发发送的tips信息
        CommandLogger.INSTANCE.setListener(new TabSelectionHandler(this));
    }


    // --- 3. 状态重置逻辑 ---
    public final void resetHexCheck() {
        // Clears the repeat flag first, then cancels the pending runnable.
        repeating = false;

        // 1. 取消 Handler 中的延迟任务
        if (handler != null) {
            if (resetRunnable != null) handler.removeCallbacks(resetRunnable);
        }

        // 2. 安全地移除/设置监听器
        // 如果这时有人点动了 CheckBox，不会触发监听器里的方法
        hexCheckBox.setOnCheckedChangeListener(null);

        // 3. 强制UI归位
        hexCheckBox.setChecked(false);

        // 4. 恢复监听器
        hexCheckBox.setOnCheckedChangeListener(hexCheckListener);
    }

    @Override
    public final void onRestart() {
        super.onRestart();

        UsbStateReceiver receiver = UsbDeviceScanner.INSTANCE.getReceiver();

        // 在注册前先取消注册，防止重复注册
        try {
            // Unregistering a receiver that is not registered throws, so the exception is ignored
            // and registration continues.
            unregisterReceiver(receiver);
        } catch (Exception ignore) {
            // 如果本来就没注册过，这里会报错，忽略即可
        }

        // Only USB attach and detach broadcasts reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // 重新注册
        registerReceiver(receiver, filter);
    }

    @Override
    public final void onStart() {
        super.onStart();

        UsbStateReceiver receiver = UsbDeviceScanner.INSTANCE.getReceiver();

        // 核心：在注册前先取消注册，防止重复注册
        try {
            // In the Android lifecycle, onStart follows onRestart, so this unregister removes the
            // registration onRestart just made, and only one registration is left.
            unregisterReceiver(receiver);
        } catch (Exception ignore) {
            // 如果本来就没注册过，这里会报错，忽略即可
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // 重新注册
        registerReceiver(receiver, filter);
    }

    @Override
    public final void onStop() {
        super.onStop();

        UsbDeviceScanner scanner = UsbDeviceScanner.INSTANCE;
        UsbStateReceiver receiver = scanner.getReceiver();
        try {
            // Unregisters while stopped, then resets the hex checkbox, which also cancels any
            // pending resetRunnable.
            unregisterReceiver(receiver);
        } catch (Exception ignore) {

        }
        // 重置十六进制选择框状态
        resetHexCheck();
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();

        // 1. 清除监听器
        UsbDeviceScanner scanner = UsbDeviceScanner.INSTANCE;
        // Clears the scanner's callback, so the singleton scanner stops calling back into this
        // activity after destroy.
        scanner.setCallback(null);

        // 2. 注销（理论上此时已经注销过了，再调一次也没事）
        try {
            unregisterReceiver(scanner.getReceiver());
        } catch (Exception ignore) {
        }
        // 3. 强制状态归位
        scanner.disconnect("");

        // 4. 重置十六进制选择框状态
        resetHexCheck();

        // The logger singleton's listener, set by showCommandTips, is dropped while it is still
        // this activity's.
        if (CommandLogger.INSTANCE.tipsCallback instanceof TabSelectionHandler
                && ((TabSelectionHandler) CommandLogger.INSTANCE.tipsCallback).activity == this) {
            CommandLogger.INSTANCE.setListener(null);
        }

        // 5. 清理所有 Handler 消息
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, including
            // the delayed tab restore from onCreate.
            handler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    public final void onPause() {
        super.onPause();
        // 隐藏键盘
        KeyboardHider.INSTANCE.hideKeyboard();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
