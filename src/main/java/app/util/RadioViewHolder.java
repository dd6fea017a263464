/*
 * Holds a mode 0 row's radio button and label; ChoiceAdapter assigns both right after
 * construction.
 */
package app.util;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class RadioViewHolder extends RecyclerView.ViewHolder {
    public RadioButton radioButton;
    public TextView label;

    public RadioViewHolder(View view) {
        super(view);
    }
}
