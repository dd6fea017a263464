/*
 * Row click handler for ChoiceAdapter: mode 0 serves ChoiceDialog rows and any other mode serves
 * SingleChoiceListRecyclerView rows. It moves the adapter's checked row to the holder's current
 * adapter position and rebinds all rows. It then tells the host's listener the position captured
 * at bind time.
 */
package app.util;

import android.view.View;

import com.pelterio.tool.printer.ui.common.SingleChoiceListRecyclerView;

import androidx.recyclerview.widget.RecyclerView;

import task.DelayedTask;

public final class ItemClickListener implements View.OnClickListener {
    public final RecyclerView.Adapter target;
    public final RecyclerView.ViewHolder holder;
    /**
     * Position at bind time; it can differ from getAdapterPosition if the list has changed since.
     */
    public final int position;
    public final int mode;

    public ItemClickListener(RecyclerView.Adapter recyclerAdapter, RecyclerView.ViewHolder baseViewHolder, int i, int i2) {
        this.mode = i2;
        this.target = recyclerAdapter;
        this.holder = baseViewHolder;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.mode;
        if (i == 0) {
            ChoiceAdapter choiceAdapter = (ChoiceAdapter) this.target;
            choiceAdapter.getClass();
            RadioViewHolder radioViewHolder = (RadioViewHolder) this.holder;
            // getAdapterPosition is -1 when the holder is no longer bound, which then unchecks
            // every row.
            choiceAdapter.selectedPosition = radioViewHolder.getAdapterPosition();
            choiceAdapter.notifyDataSetChanged();
            // A null listener only skips the notification; the selection still moves.
            SelectionListener selectionListener = ((ChoiceDialog) choiceAdapter.host).listener;
            if (selectionListener != null) {
                int i2 = this.position;
                String str = (String) choiceAdapter.items.get(i2);
                selectionListener.onSelected(i2);
            }
            // Mode 0 also posts DelayedTask mode 18 for the adapter on the label, to run 200 ms
            // later.
            radioViewHolder.label.postDelayed(new DelayedTask(18, choiceAdapter), 200L);
            return;
        }
        ChoiceAdapter choiceAdapter2 = (ChoiceAdapter) this.target;
        choiceAdapter2.getClass();
        OptionViewHolder optionViewHolder = (OptionViewHolder) this.holder;
        choiceAdapter2.selectedPosition = optionViewHolder.getAdapterPosition();
        choiceAdapter2.notifyDataSetChanged();
        SelectionListener selectionListener2 = ((SingleChoiceListRecyclerView) choiceAdapter2.host).itemListener;
        if (selectionListener2 != null) {
            int i3 = this.position;
            String str2 = (String) choiceAdapter2.items.get(i3);
            selectionListener2.onSelected(i3);
        }
    }
}
