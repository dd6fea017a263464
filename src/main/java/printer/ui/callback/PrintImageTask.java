/*
 * Runs small UI-thread actions posted by other callbacks, chosen by type. Type 0 rescales the
 * preview, type 1 updates the layout for orientation, and type 3 shows the no-image toast. Any
 * other value, including the type 2 that BitmapPrintTask posts when scaling fails, shows the
 * load-failure toast.
 */
package printer.ui.callback;

import app.util.AbstractHelper;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 打印图片Activity中投递执行的任务。
 */
public final class PrintImageTask implements Runnable {


    public final PrintImageActivity activity;
    public final int type;

    public PrintImageTask(PrintImageActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PrintImageActivity activity = this.activity;
        switch (type) {
            // 重新缩放图片。
            case 0:
                activity.rescaleImage();
                break;
            case 1:
                activity.updateLayoutForOrientation();
                break;
            // No image to print: posted to the UI thread by the print worker (TimedCheckRunnable).
            case 3:
                AbstractHelper.showToast(activity, activity.getString(R.string.no_image_to_print));
                break;
            // Covers type 2 and any unknown value.
            default:
                AbstractHelper.showToast(activity, activity.getString(R.string.failed_to_load_the_file));
                break;
        }
    }
}
