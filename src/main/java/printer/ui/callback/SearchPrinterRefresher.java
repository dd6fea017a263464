/*
 * Runnable that restarts the BLE scan on the search page when it runs. Both branches of the mode
 * switch call startScan, so every mode value has the same effect, and the call happens on
 * whichever thread executes this runnable.
 */
package printer.ui.callback;

import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

public final class SearchPrinterRefresher implements Runnable {

    public final int mode;

    public final SearchBlePrinterActivity activity;

    public SearchPrinterRefresher(SearchBlePrinterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SearchBlePrinterActivity searchActivity = this.activity;
        switch (mode) {
            case 0: {
                int state = SearchBlePrinterActivity.NONE;
                searchActivity.startScan();
                return;
            }
            default: {
                int state = SearchBlePrinterActivity.NONE;
                searchActivity.startScan();
                return;
            }
        }
    }

}
