/*
 * Self-repeating step for held buttons. Each run moves the width or copy count by one and reposts
 * itself on the activity's uiHandler 100 ms later. PrintImageLongClickListener posts it first, and
 * it stops when PrintImageTouchListener removes it or a bound is reached. For example, holding
 * width-increase at 75 steps five times to 80 and then stops reposting.
 */
package printer.ui.callback;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 长按时重复调整纸张宽度或打印份数
 */
public final class RepeatAdjustRunnable implements Runnable {


	public final PrintImageActivity activity;
	public final int type;

	public RepeatAdjustRunnable(PrintImageActivity activity, int type) {
		this.type = type;
		this.activity = activity;
	}

	@Override
	public final void run() {
		PrintImageActivity activity = this.activity;
		// Type 0 decreases width, 1 increases width, 2 decreases copies, and any other value
		// increases copies.
		switch (type) {
			// 纸张宽度减少
			case 0:
				int currentWidth = activity.getPaperWidth();
				if (currentWidth > 1) {
					activity.setPaperWidthAndRefresh(currentWidth - 1, false);
					// Reposting this same object lets removeCallbacks on it cancel the chain; a
					// new instance would escape removal.
					activity.uiHandler.postDelayed(this, 100); // 每100ms执行一次
				}
				break;

			// 纸张宽度增加
			case 1:
				int currentWidthIncrease = activity.getPaperWidth();
				if (currentWidthIncrease < 80) {
					activity.setPaperWidthAndRefresh(currentWidthIncrease + 1, false);
					activity.uiHandler.postDelayed(this, 100); // 每100ms执行一次
				}
				break;

			// 打印份数减少
			case 2:
				int currentCopies = activity.getCopies();
				if (currentCopies > 1) {
					activity.setCopiesText(String.valueOf(currentCopies - 1));
					activity.uiHandler.postDelayed(this, 100); // 每100ms执行一次
				}
				break;

			// 打印份数增加
			default:
				int currentCopiesIncrease = activity.getCopies();
				if (currentCopiesIncrease < 10) {
					activity.setCopiesText(String.valueOf(currentCopiesIncrease + 1));
					activity.uiHandler.postDelayed(this, 100); // 每100ms执行一次
				}
				break;
		}
	}
}
