package printer.ui.callback;

import android.app.Activity;
import android.view.View;

import com.pelterio.tool.app.util.DeviceListAdapter;
import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

import java.util.ArrayList;

import device.BluetoothConnectionManager;
import device.DeviceInfo;
import recycler.ItemObservable;

/**
 * Tapping a printer row selects it, stores it as the chosen device and closes the screen with
 * result code 24833.
 */
public final class SelectionClickListener implements View.OnClickListener {

    public final DeviceListAdapter selection;

    public final PrinterItemHolder holder;

    public SelectionClickListener(DeviceListAdapter selection, PrinterItemHolder holder) {
        this.selection = selection;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        DeviceListAdapter selection1 = this.selection;
        int prevIndex = selection1.selectedIndex;
        selection1.selectedIndex = holder.getItemPosition();
        ItemObservable adapter1 = selection1.adapter;
        // Only the previously selected row and the new one are redrawn; a negative index means
        // nothing was selected before.
        if (prevIndex >= 0) {
            adapter1.notifyRangeChanged(prevIndex, 1, null);
        }
        adapter1.notifyRangeChanged(selection1.selectedIndex, 1, null);
        // The selected index must be a valid position in items, or get throws.
        BluetoothConnectionManager.getInstance().selectedDevice = (DeviceInfo) ((ArrayList) selection1.items).get(selection1.selectedIndex);
        Activity activity = (SearchBlePrinterActivity) selection1.activity;
        activity.setResult(24833);
        activity.finish();
    }

}
