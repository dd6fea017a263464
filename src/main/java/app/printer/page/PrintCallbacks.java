package app.printer.page;

import android.content.Intent;

import androidx.fragment.app.H_2;
import androidx.fragment.app.K_2;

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
    public void startIntentForResult(Intent intent, int requestCode)
    {
        // The result arrives in the fragment's u(), which routes request codes 102 and 103 to the
        // dialog.
        this.fragment.S(intent, requestCode);
    }

    @Override
    public void requestPermissions(String[] permList, int requestCode)
    {
        // Fragment 未附加到宿主时抛出异常
        var fragment = this.fragment;
        if (fragment.s == null) {
            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
        }
        K_2 fragmentManager = fragment.k();
        // The request is queued in C before the request is started, so the result can be matched
        // to this fragment and request code. The permission result for codes 100 and 101 is
        // handled in the fragment's C().
        if (fragmentManager.B != null) {
            H_2 pendingRequest =
                    new H_2(fragment.e, requestCode);
            fragmentManager.C.addLast(pendingRequest);

            fragmentManager.B.x(permList);
        } else {
            // With no launcher in B, nothing is requested; this line only checks t for null.
            fragmentManager.t.getClass();
        }
    }

    @Override
    public void showImagePreview(boolean grantResults, String filePath)
    {
        var fragment = this.fragment;
        // Opens the preview only when both permission is granted and a path is present; otherwise
        // it shows a toast.
        if (grantResults && filePath != null) {
            Intent intent = new Intent(fragment.i(), PrintImageActivity.class);
            intent.putExtra("imagePath", filePath);
            fragment.R(intent);
        } else {
            AbstractHelper.showToast(fragment.i(), fragment.m(2131755393));
        }
    }
}
