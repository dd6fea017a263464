/*
 * Runs one print copy or records its completion, depending on type. Type 0 builds a type-1
 * instance that shares its state. If no source bitmap is loaded, it shows a toast and runs that
 * instance at once; otherwise it starts a worker thread with BitmapPrintTask. Type 1 sets the
 * completion flag and, while the counter is below the limit, increments it and reposts the
 * PrintImageTask2 after one second. The one-element arrays are shared by reference across the
 * instances of one job, so updates are visible to all of them.
 */
package printer.ui.callback;

import android.os.Handler;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

import task.DelayedTask;

/**
 * 定时检查的Runnable
 * 用于定期执行打印任务
 */
public final class TimedCheckRunnable implements Runnable {

    public final int type;
    public final PrintImageTask2 task;
    /**
     * One-element arrays let several runnables share a mutable flag and count.
     */
    public final boolean[] completionFlag;
    public final int[] counter;
    public final int taskLimit;
    public final Handler uiHandler;

    public TimedCheckRunnable(PrintImageTask2 task, boolean[] completionFlag,
                              int[] counter, int taskLimit, Handler uiHandler, int type) {
        this.type = type;
        this.task = task;
        this.completionFlag = completionFlag;
        this.counter = counter;
        this.taskLimit = taskLimit;
        this.uiHandler = uiHandler;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                boolean[] completionFlag = this.completionFlag;
                int[] counter = this.counter;
                int taskLimit = this.taskLimit;
                Handler uiHandler = this.uiHandler;
                PrintImageTask2 task = this.task;
                PrintImageActivity activity = task.activity;
                try {
                    // Built first so both the no-image path and the worker path end by running the
                    // same callback.
                    TimedCheckRunnable callback = new TimedCheckRunnable(task, completionFlag, counter, taskLimit, uiHandler, 1);

					// 确保bitmap不为空再执行打印
					if (activity.sourceBitmap == null) {
						// 如果没有可打印的图片，显示提示并直接执行回调清理
						activity.runOnUiThread(new PrintImageTask(activity, 3));
						// The copy still counts, so the counter advances and the next attempt is
						// scheduled as usual.
						callback.run();
						return;
					}

					// 使用后台线程执行位图处理和打印
					new Thread(new BitmapPrintTask(activity, callback, 0)).start();
                } catch (Exception e) {
                    String str = e.getMessage();
                    // 在UI线程处理失败
                    activity.runOnUiThread(new DelayedTask(14, task));
                }
                break;
            default:
                // 标记当前打印任务已完成
                this.completionFlag[0] = true;

                // 获取当前打印次数并增加计数
                int currentCount = this.counter[0];
                // Trace with a limit of 3: the counter goes from 1 to 2 and the task is reposted,
                // then from 2 to 3 and reposted again. At 3 the test fails, so there are three
                // copies in all.
                if (currentCount < this.taskLimit) {
                    this.counter[0] = currentCount + 1;

                    // 设置下一次打印的延迟间隔
                    this.uiHandler.postDelayed(this.task, 1000);  // 1秒后执行下一次打印
                }
                break;
        }
    }
}
