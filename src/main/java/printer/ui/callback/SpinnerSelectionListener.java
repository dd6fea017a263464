/*
 * Spinner listener whose branches, for either mode, read the item at the chosen position and call
 * toString on it without storing the text; onNothingSelected only reads mode.
 */
package printer.ui.callback;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final int mode;

    public SpinnerSelectionListener(int mode) {
        this.mode = mode;
    }

    private final void onNothingSelectedPrimary(AdapterView adapterView) {
    }

    private final void onNothingSelectedSecondary(AdapterView adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (mode) {
            case 0: {
                // A null item here would make toString throw NullPointerException, so the
                // spinner's adapter must hold non-null items.
                Object obj = adapterView.getItemAtPosition(position);
                obj.toString();
                return;
            }
            default: {
                Object obj2 = adapterView.getItemAtPosition(position);
                obj2.toString();
                return;
            }
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> adapterView) {
        int currentMode = mode;
    }

}
