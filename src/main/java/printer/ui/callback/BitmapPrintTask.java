/*
 * Prepares one image for printing on a worker thread and hands the encoded data back to the UI
 * thread. Type 0 reuses the activity's cached processed bitmap. If there is none, it scales the
 * source bitmap to the paper width and applies high-contrast gray. It then encodes the bitmap with
 * ActiveComponent.encodeBitmap and posts a SendRunnable that carries the completion callback. Any
 * other type shows a processing-failure toast and runs the callback; type 0 reaches that path by
 * reposting itself when it throws. The callback is never dropped: each exit runs it or passes it
 * on.
 */
package printer.ui.callback;

import android.graphics.Bitmap;

import app.device.ActiveComponent;
import app.util.AbstractHelper;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 位图打印任务类
 * 用于在后台执行位图处理和打印数据转换
 */
public final class BitmapPrintTask implements Runnable {

	/**
	 * Selects the branch: 0 does the preparation work, and any other value only reports failure.
	 */
	public final int type;
	public final PrintImageActivity activity;
	/**
	 * Completion callback, in practice a type-1 TimedCheckRunnable that counts the copy and
	 * schedules the next one.
	 */
	public final Runnable callback;

	public BitmapPrintTask(PrintImageActivity activity, TimedCheckRunnable callback, int type) {
		this.type = type;
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void run() {
		Runnable callback = this.callback;
		PrintImageActivity activity = this.activity;
		switch (type) {
			case 0:
				try {
					// 检查缓存的处理后位图，如果没有则创建
					Bitmap bitmapToPrint = activity.processedBitmap;

					if (bitmapToPrint == null) {
						// 创建已处理的位图
						int printWidth = activity.getPaperWidth() * 8; // 计算打印宽度
						Bitmap sourceBitmap = activity.sourceBitmap;
						bitmapToPrint = null;
						if (sourceBitmap != null) {
							int originalWidth = sourceBitmap.getWidth();

							// 计算新的尺寸
							float scaleRatio = (float) printWidth / originalWidth;
							int targetWidth = printWidth;
							int targetHeight = (int) (sourceBitmap.getHeight() * scaleRatio);

							bitmapToPrint =
									Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
						}

						// Only a missing source bitmap leaves this null.
						if (bitmapToPrint == null) {
							// 显示图片加载失败的提示信息
							activity.runOnUiThread(new PrintImageTask(activity, 2));

							// 无论成功与否，都要调用清理任务
							if (callback != null) {
								callback.run();
							}

							return;
						}

						// 应用高对比度灰度处理
						Bitmap contrastBitmap = PrintImageActivity.applyHighContrastGray(bitmapToPrint);

						// 检查是否成功处理了图片
						if (contrastBitmap != null) {
							// 处理结果为新位图时回收缩放后的位图（缩放未改变尺寸时它就是源图，保留）
							if (contrastBitmap != bitmapToPrint && bitmapToPrint != sourceBitmap) {
								bitmapToPrint.recycle();
							}
							bitmapToPrint = contrastBitmap; // 使用处理后的图片
						}
					}

					// 开始计时打印数据转换过程
					long conversionStartTime = System.currentTimeMillis();

					// 将位图转换为打印数据
					String printData = ActiveComponent.encodeBitmap(bitmapToPrint);

					// 结束计时打印数据转换过程
					long conversionEndTime = System.currentTimeMillis();

					// 清理当前任务使用的位图，但不影响缓存中的位图
					// 只有当bitmapToPrint与缓存中的位图不同时才回收它
					if (!(bitmapToPrint == activity.processedBitmap || bitmapToPrint == activity.sourceBitmap)) {
						if (!bitmapToPrint.isRecycled()) {
							bitmapToPrint.recycle();
						}
					}

					// The callback is not run here; it travels with the data so the cycle
					// continues only after sending.
					activity.runOnUiThread(new task.SendRunnable(activity, printData, (TimedCheckRunnable) callback, 2));
				} catch (final Exception e) {
					String msg = e.getMessage();
					// 在UI线程提示处理失败
					activity.runOnUiThread(new BitmapPrintTask(activity, (TimedCheckRunnable) callback, 1));
				}
				break;

			default:
				// 显示打印数据转换失败的提示信息
				AbstractHelper.showToast(activity, activity.getString(R.string.failed_processing_print_data2));

				// 执行回调
				if (callback != null) {
					callback.run();
				}
				break;
		}
	}
}
