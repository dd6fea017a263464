package app.printer.page;

import android.content.Intent;

import app.util.AbstractHelper;
import app.util.ActivityLauncher;
import app.util.FileChooserCallback;
import app.util.PermissionCallback;

import com.pelterio.tool.printer.ui.page.PrintImageActivity;

public final class PrintCallbacks implements ActivityLauncher, PermissionCallback,
        FileChooserCallback
{

    public final BluetoothPrinterFragment fragment;

    /**
     * The fragment is used for launching activities, asking for permissions and showing results.
     */
    public PrintCallbacks(BluetoothPrinterFragment printerPrinterFragment)
    {
        this.fragment = printerPrinterFragment;
    }

    @Override
    public void launch(Intent intent, int requestCode)
    {
        // The result arrives in the fragment's onActivityResult, which routes request codes 102
        // and 103 to the dialog.
        this.fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void requestPermissions(String[] permList, int requestCode)
    {
        // Fragment 未附加到宿主时抛出异常
        var fragment = this.fragment;
        if (fragment.getHost() == null) {
            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
        }
        // The host matches the result to this fragment and request code; the permission result
        // for codes 100, 101 and 104 is handled in the fragment's onRequestPermissionsResult.
        fragment.requestPermissions(permList, requestCode);
    }

    @Override
    public void onResult(boolean grantResults, String filePath)
    {
        var fragment = this.fragment;
        // Opens the preview only when both permission is granted and a path is present; otherwise
        // it shows a toast.
        if (grantResults && filePath != null) {
            Intent intent = new Intent(fragment.getContext(), PrintImageActivity.class);
            intent.putExtra("imagePath", filePath);
            fragment.startActivity(intent);
        } else {
            AbstractHelper.showToast(fragment.getContext(), fragment.getString(2131755393));
        }
    }
}
