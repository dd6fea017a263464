package app.util;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import recycler.ItemHolder;

/**
 * Holds one selectable language row; its fields are assigned after construction.
 */
public final class OptionViewHolder extends ItemHolder {
    public RadioButton radioButton;
    public TextView titleView;
    public View itemView;

    public OptionViewHolder(View view) {
        super(view);
    }
}
