/*
 * Holds one option row's radio button, title and divider for a RecyclerView; the constructor
 * leaves all three fields null.
 */
package app.util;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class OptionViewHolder extends RecyclerView.ViewHolder {
    public RadioButton radioButton;
    public TextView titleView;
    public View divider;

    public OptionViewHolder(View view) {
        super(view);
    }
}
