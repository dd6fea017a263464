package printer.handlers;

import com.pelterio.tool.printer.MainActivity;

import app.util.TabSelectedListener;

/**
 * 主页面监听器
 * GLTabLayout 通过它找到主活动；命令日志以 "label -> hex" 的形式追加到主活动的日志区
 */
public final class TabSelectionHandler implements TabSelectedListener {

    public final MainActivity activity;  // 主活动引用

    /**
     * 构造器
     *
     * @param activity 主活动引用
     */
    public TabSelectionHandler(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 记录一条已发送的命令
     * 命令可能由后台线程发出，日志在 UI 线程上追加
     *
     * @param label 命令名称
     * @param hex   命令的十六进制文本
     */
    @Override
    public void onCommand(final String label, final String hex) {
        // Called off the UI thread, the append is queued and runs after onCommand returns. Called
        // on the UI thread, it runs at once.
        activity.runOnUiThread(() -> activity.appendLog(label, hex));
    }
}
