/*
 * Announces that an image print is starting with a toast, then runs a TimedCheckRunnable on a new
 * thread. That runnable receives this task, a one-element flag array starting at false, the page
 * numbers, the page count, the handler and 0.
 */
package printer.ui.callback;

import android.os.Handler;

import app.util.AbstractHelper;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 提示打印开始，并在新线程中执行图片打印。
 */
public final class PrintImageTask2 implements Runnable {
    public final PrintImageActivity activity;

    public final int pages;

    public final int[] pageNumbers;

    public final Handler handler;

    public PrintImageTask2(PrintImageActivity activity, int pages, int[] pageNumbers, Handler handler) {
        this.activity = activity;
        this.pages = pages;
        this.pageNumbers = pageNumbers;
        this.handler = handler;
    }

    @Override
    public void run() {
        // pageNumbers[0] is read only when pages > 1, so for a single page the array is not
        // indexed here.
        AbstractHelper.showToast(activity, pages > 1 ?
                activity.getString(R.string.print_image_start_batch, pageNumbers[0])
                : activity.getString(R.string.print_image_start));

        boolean[] bypassMode = {false};
        new Thread(new TimedCheckRunnable(this, bypassMode, pageNumbers, pages, handler, 0)).start();
    }

}
