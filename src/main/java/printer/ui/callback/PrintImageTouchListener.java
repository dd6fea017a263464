/*
 * Handles raw touch events on the print-image screen. Types 0 to 3 cancel the repeat runnables
 * that long presses started once the finger lifts or the gesture is cancelled, and the width types
 * also rescale the preview once. Type 4 shows the source bitmap while pressed and the processed
 * bitmap afterwards. Any other type feeds taps into a TapTracker. The callback is cast per type,
 * so its class must match the type.
 */
package printer.ui.callback;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

import gesture.TapTracker;

/**
 * 打印图片Activity的触摸监听器
 * 通过类型参数区分不同按钮的触摸事件处理
 */
public final class PrintImageTouchListener implements View.OnTouchListener {

	public final int type;
	/**
	 * Held as Object because it is an activity for types 0 to 4 and a TapTracker otherwise; a
	 * wrong pairing throws ClassCastException on the first touch.
	 */
	public final Object callback;

	public PrintImageTouchListener(int type, Object callback) {
		this.type = type;
		this.callback = callback;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		Object callback = this.callback;
		switch (type) {
			// 处理各种按钮的触摸事件，当触摸结束（抬起或取消）时停止重复调整操作
			case 0: {
				// 纸张宽度调整按钮：停止重复调整并更新图片
				PrintImageActivity activity = (PrintImageActivity) callback;
				// Move events do not end a hold, so the repeat runnable keeps running until up or
				// cancel.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					activity.uiHandler.removeCallbacks(activity.widthUpRepeat);
					// Rescales only when an image is loaded.
					if (activity.sourceBitmap != null) {
						activity.rescaleImage();
					}
				}
				break;
			}
			case 1: {
				// 纸张宽度调整按钮：停止重复调整并更新图片
				PrintImageActivity activity = (PrintImageActivity) callback;
				if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					activity.uiHandler.removeCallbacks(activity.widthDownRepeat);
					if (activity.sourceBitmap != null) {
						activity.rescaleImage();
					}
				}
				break;
			}
			case 2: {
				// 打印份数调整按钮：停止重复调整
				PrintImageActivity activity = (PrintImageActivity) callback;
				if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					activity.uiHandler.removeCallbacks(activity.copiesUpRepeat);
				}
				break;
			}
			case 3: {
				// 打印份数调整按钮：停止重复调整
				PrintImageActivity activity = (PrintImageActivity) callback;
				if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					activity.uiHandler.removeCallbacks(activity.copiesDownRepeat);
				}
				break;
			}
			case 4: {
				// 预览图片：按下时显示原图，抬起或取消时显示处理后的图片
				PrintImageActivity activity = (PrintImageActivity) callback;
				int action = motionEvent.getAction();
				Bitmap bitmap;
				if (action != MotionEvent.ACTION_DOWN) {
					if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
						// Move and other actions are consumed without changing the preview.
						return true;
					}
					bitmap = activity.processedBitmap;
					if (bitmap == null) {
						// With no processed bitmap to show, the preview is left to rescaleImage
						// rather than set directly.
						if (activity.sourceBitmap != null) {
							activity.rescaleImage();
						}
						return true;
					}
				} else {
					bitmap = activity.sourceBitmap;
					if (bitmap == null) {
						return true;
					}
				}
				activity.previewImage.setImageBitmap(bitmap);
				// Consumes the event, so the view's own touch handling does not run for the
				// compare gesture.
				return true;
			}
			default:
				final TapTracker tapTracker = (TapTracker) callback;
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					long currentTime = System.currentTimeMillis();
					// 距上次抬起超过300ms（或时间回拨）时不视为连续点击
					if (currentTime - tapTracker.lastTapTime > 300 || currentTime - tapTracker.lastTapTime < 0) {
						tapTracker.quickTap = false;
					}
					// onTap sees quickTap before it is set; it is set afterwards and the time is
					// recorded for judging the next tap.
					tapTracker.onTap();
					tapTracker.quickTap = true;
					tapTracker.lastTapTime = System.currentTimeMillis();
				}
				break;
		}
		// Returning false lets the view still process clicks and long clicks, which the repeat
		// mechanism depends on.
		return false;
	}

}
