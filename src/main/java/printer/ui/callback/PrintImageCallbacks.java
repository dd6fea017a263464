/*
 * Adapts PrintImageActivity to the three roles ActivityResultHandler needs: starting an intent for
 * a result, requesting runtime permissions, and receiving the chosen file. PrintImageClickListener
 * builds a separate instance for each role, and all of them forward to the same activity. A
 * successful pick stores the path on the activity and loads the image.
 */
package printer.ui.callback;

import android.content.Intent;

import app.util.ActivityLauncher;
import app.util.FileChooserCallback;
import app.util.PermissionCallback;
import app.util.AbstractHelper;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.PrintImageActivity;

/**
 * 打印图片Activity的回调实现类
 * 用于文件选择、权限请求等操作
 */
public final class PrintImageCallbacks implements ActivityLauncher, PermissionCallback, FileChooserCallback {

	public final PrintImageActivity activity;

	public PrintImageCallbacks(PrintImageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void launch(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void requestPermissions(String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	@Override
	public void onResult(boolean success, String filePath) {
		PrintImageActivity activity = this.activity;
		// Both conditions are required; a success reported with a null path still shows the
		// failure toast.
		if (success && filePath != null) {
			activity.imagePath = filePath;
			// 加载并显示来自选定路径的图片
			activity.loadImage(filePath);
		} else {
			// 显示文件选择失败的提示信息
			AbstractHelper.showToast(activity, activity.getString(R.string.failed_to_select_a_file));
		}
	}
}
