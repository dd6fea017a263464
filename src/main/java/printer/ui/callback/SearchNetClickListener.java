/*
 * Button handler for the network printer search page: mode 0 empties the device list and scans
 * again, mode 1 closes the page, and any other mode opens SearchBleActivity.
 */
package printer.ui.callback;

import android.content.Intent;
import android.view.View;

import com.espressif.espblufi.ui.SearchBleActivity;
import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;

import java.util.ArrayList;

import app.util.ChoiceAdapter;

public final class SearchNetClickListener implements View.OnClickListener {
    public final int mode;

    public final SearchNetPrinterActivity activity;

    public SearchNetClickListener(SearchNetPrinterActivity searchNetPrinterActivity, int mode) {
        this.mode = mode;
        activity = searchNetPrinterActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                SearchNetPrinterActivity netActivity = activity;
                ChoiceAdapter adapter = netActivity.deviceAdapter;
                ((ArrayList) adapter.items).clear();
                adapter.notifyDataSetChanged();
                netActivity.startScan();
                return;
            }
            case 1: {
                activity.finish();
                return;
            }
            default: {
                Intent intent = new Intent(view.getContext(), SearchBleActivity.class);
                activity.startActivity(intent);
                return;
            }
        }
    }
}
