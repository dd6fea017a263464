/*
 * Button handler for the BLE search page: mode 0 starts a new scan and every other mode closes the
 * page.
 */
package printer.ui.callback;

import android.view.View;

import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

public final class SearchPrinterClickListener implements View.OnClickListener {

    public final int mode;

    public final SearchBlePrinterActivity activity;

    public SearchPrinterClickListener(SearchBlePrinterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SearchBlePrinterActivity searchActivity = this.activity;
        switch (mode) {
            case 0:
                int state = SearchBlePrinterActivity.NONE;
                // The list is not cleared here first, unlike onRefresh in BluetoothScanCallback;
                // any clearing is left to startScan.
                searchActivity.startScan();
                return;

            default:
                searchActivity.finish();
        }
    }

}
