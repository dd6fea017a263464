/*
 * Starts auto-repeat for a held button by posting one of the activity's repeat runnables after 100
 * ms. Those runnables repost themselves until they hit a bound or PrintImageTouchListener removes
 * them on release. Returning true consumes the long press, so no click fires when the finger
 * lifts.
 */
package printer.ui.callback;

import android.view.View;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 打印图片Activity的长按监听器
 * 通过类型参数区分不同按钮的长按事件
 */
public final class PrintImageLongClickListener implements View.OnLongClickListener {

	public final PrintImageActivity activity;
	public final int type;

	public PrintImageLongClickListener(PrintImageActivity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View view) {
		PrintImageActivity activity = this.activity;

		// Type 0 decreases the width, 1 increases copies, 2 decreases copies, and any other value
		// increases the width.
		switch (type) {

			// 纸张宽度调整
			case 0:
				activity.uiHandler.postDelayed(activity.widthDownRepeat, 100);
				return true;

			// 打印份数调整
			case 1:
				activity.uiHandler.postDelayed(activity.copiesUpRepeat, 100);
				return true;

			// 打印份数调整
			case 2:
				activity.uiHandler.postDelayed(activity.copiesDownRepeat, 100);
				return true;

			// 纸张宽度调整
			default:
                activity.uiHandler.postDelayed(activity.widthUpRepeat, 100);
                return true;
		}
	}
}
