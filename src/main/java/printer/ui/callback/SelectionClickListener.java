/*
 * Handles a tap on a printer row. It moves the adapter's selection to that row, redraws the old
 * and new rows, stores the chosen DeviceInfo as BluetoothConnectionManager's connection target,
 * and closes the search page with result code 24833.
 */
package printer.ui.callback;

import android.app.Activity;
import android.view.View;

import app.util.ChoiceAdapter;
import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

import java.util.ArrayList;

import app.bluetooth.BluetoothConnectionManager;
import app.bluetooth.DeviceInfo;

public final class SelectionClickListener implements View.OnClickListener {

    public final ChoiceAdapter selection;

    public final PrinterItemHolder holder;

    public SelectionClickListener(ChoiceAdapter selection, PrinterItemHolder holder) {
        this.selection = selection;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        ChoiceAdapter selection1 = this.selection;
        int prevIndex = selection1.selectedPosition;
        selection1.selectedPosition = holder.getAdapterPosition();
        ChoiceAdapter adapter1 = selection1;
        // The old row is redrawn only if a row was selected before, since -1 means no selection.
        if (prevIndex >= 0) {
            adapter1.notifyItemRangeChanged(prevIndex, 1, null);
        }
        adapter1.notifyItemRangeChanged(selection1.selectedPosition, 1, null);
        // Needs a valid row position: a NO_POSITION of -1 would make get throw before the result
        // is set.
        BluetoothConnectionManager.getInstance().connectInfo = (DeviceInfo) ((ArrayList) selection1.items).get(selection1.selectedPosition);
        Activity activity = (SearchBlePrinterActivity) selection1.host;
        activity.setResult(24833);
        activity.finish();
    }

}
