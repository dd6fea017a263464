/*
 * Row holder for a device list; the constructor only passes the view to the base class, so
 * nameView and radioButton stay null until the row is bound.
 */
package printer.ui.callback;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * <code>nameView</code> : 显示设备名字的TextView。<br>
 *
 * <code>radioButton</code> : 用于选择设备的单选按钮（RadioButton）。
 */
public final class DeviceItemHolder extends RecyclerView.ViewHolder {

    public TextView nameView;

    public RadioButton radioButton;

    public DeviceItemHolder(View view) {
        super(view);
    }

}
