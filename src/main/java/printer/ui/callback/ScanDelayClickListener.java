/*
 * Marks the tapped device row as selected, redraws the whole list and, 100 ms later, posts a
 * DelayedTask built from 20 and the adapter through the row's name view.
 */
package printer.ui.callback;

import android.view.View;

import app.util.ChoiceAdapter;

import task.DelayedTask;

public final class ScanDelayClickListener implements View.OnClickListener {
    public final ChoiceAdapter selection;

    public final DeviceItemHolder holder;

    public ScanDelayClickListener(ChoiceAdapter selection, DeviceItemHolder deviceItemHolder) {
        this.selection = selection;
        this.holder = deviceItemHolder;
    }

    @Override
    public final void onClick(View view) {
        ChoiceAdapter selection = this.selection;
        selection.getClass();
        DeviceItemHolder deviceItemHolder = this.holder;
        // getAdapterPosition returns -1 (NO_POSITION) when the row no longer has a position, and
        // that value is stored as it is.
        selection.selectedPosition = deviceItemHolder.getAdapterPosition();
        selection.notifyDataSetChanged();
        deviceItemHolder.nameView.postDelayed(new DelayedTask(20, selection), 100L);
    }
}
