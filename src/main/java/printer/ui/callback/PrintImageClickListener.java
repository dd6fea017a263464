/*
 * Routes clicks on the print-image screen by type. Type 0 closes the screen. Type 1 and the
 * default step the paper width within 1 to 80. Types 2 and 3 step the copy count within 1 to 10.
 * Type 4 starts printing by posting PrintImageTask2 on a new Handler, together with a shared
 * one-element counter. Type 5 wires an ActivityResultHandler to PrintImageCallbacks and opens the
 * file chooser.
 */
package printer.ui.callback;

import android.os.Handler;
import android.view.View;

import app.util.ActivityResultHandler;
import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 打印图片Activity的点击监听器
 */
public final class PrintImageClickListener implements View.OnClickListener {

	public final PrintImageActivity activity;
	/**
	 * Values outside 0 to 5 fall into the width-decrease branch.
	 */
	public final int type;

	public PrintImageClickListener(PrintImageActivity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		PrintImageActivity activity = this.activity;
		switch (type) {
			// 处理各种按钮的点击事件，包括返回、纸张宽度调整、打印份数调整、打印和选择图片等
			// 返回
			case 0:
				activity.finish();
				break;

			case 1:
				// 增加纸张宽度
				int currentWidthIncrease = activity.getPaperWidth();
				// 80 is the same upper bound that RangeTextWatcher and RepeatAdjustRunnable
				// enforce.
				if (currentWidthIncrease < 80) {
					activity.setPaperWidthAndRefresh(currentWidthIncrease + 1, true);
				}
				break;

			// 减少打印份数
			case 2:
				int currentCopies = activity.getCopies();
				if (currentCopies > 1) {
					activity.setCopiesText(String.valueOf(currentCopies - 1));
				}
				break;

			// 增加打印份数
			case 3:
				int currentCopiesIncrease = activity.getCopies();
				if (currentCopiesIncrease < 10) {
					activity.setCopiesText(String.valueOf(currentCopiesIncrease + 1));
				}
				break;

			// 执行打印
			case 4:
				int maxCopiesToPrint = activity.getCopies();
				// Bound to the looper of the calling thread, which is the UI thread for a click,
				// so each copy runs there.
				Handler uiHandler = new Handler();

				// 使用长度为1的数组包装变量以允许在Runnable中修改
				int[] printCount = {1};

				// 创建一个局部的Runnable来处理打印逻辑
				Runnable printTask = new PrintImageTask2(
						activity,
						maxCopiesToPrint,
						printCount,
						uiHandler
				);
				uiHandler.post(printTask);
				break;

			// 选择图片文件
			case 5:
				ActivityResultHandler resultHandler = new ActivityResultHandler(activity);
				resultHandler.activity = activity;
				resultHandler.callback = new PrintImageCallbacks(activity);
				resultHandler.permissionRequester = new PrintImageCallbacks(activity);
				resultHandler.launcher = new PrintImageCallbacks(activity);
				// Kept on the activity so the handler stays reachable while the chooser is open.
				activity.activityResultHandler = resultHandler;
				resultHandler.show();
				break;

			// 减少纸张宽度
			default:
				int currentWidth = activity.getPaperWidth();
				if (currentWidth > 1) {
					activity.setPaperWidthAndRefresh(currentWidth - 1, true);
				}
				break;
		}
	}
}
