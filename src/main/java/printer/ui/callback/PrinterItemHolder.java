/*
 * Row holder for a printer list; the constructor leaves nameView, addressView and radioButton null
 * until the row is bound.
 */
package printer.ui.callback;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PrinterItemHolder extends RecyclerView.ViewHolder {

    public TextView nameView;

    public TextView addressView;

    public RadioButton radioButton;

    public PrinterItemHolder(View view) {
        super(view);
    }

}
