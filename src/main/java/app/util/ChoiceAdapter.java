/*
 * RecyclerView adapter serving four single-choice lists, its mode fixed by whichever constructor
 * built it. Mode 0 shows a ChoiceDialog's strings, mode 1 a SingleChoiceListRecyclerView over
 * LocaleHelper.DISPLAY_NAMES_Str, mode 2 DeviceInfo entries for SearchBlePrinterActivity, and mode
 * 3 NetDevice entries for SearchNetPrinterActivity. The mode picks the layout, the holder type,
 * the casts of host and items, and the click listener. selectedPosition is the single row drawn
 * checked; listeners change it and call notifyDataSetChanged so that every row rebinds.
 */
package app.util;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import app.bluetooth.DeviceInfo;
import app.net.NetDevice;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.common.SingleChoiceListRecyclerView;
import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;
import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import printer.ui.callback.DeviceItemHolder;
import printer.ui.callback.PrinterItemHolder;
import printer.ui.callback.ScanDelayClickListener;
import printer.ui.callback.SelectionClickListener;

import androidx.recyclerview.widget.RecyclerView;

public final class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final int mode;

    /**
     * -1 leaves every radio unchecked, since no position matches it.
     */
    public int selectedPosition;
    /**
     * Typed only as KeyEvent.Callback; each mode casts it to its own host class.
     */
    public final KeyEvent.Callback host;

    /**
     * Modes 2 and 3 start it as a new empty ArrayList; modes 0 and 1 use the list they are given
     * as is.
     */
    public final List items;

    public ChoiceAdapter(final ChoiceDialog choiceDialog, final List list) {
        this.mode = 0;
        this.host = choiceDialog;
        this.items = list;
        // The row drawn checked first is the dialog's selectedIndex at construction; later changes
        // to that field are not seen.
        this.selectedPosition = choiceDialog.selectedIndex;
    }

    @Override
    public final int getItemCount() {
        // Every mode returns the item count; modes 2 and 3 cast items to ArrayList first.
        int size;
        switch (this.mode) {
            case 0:
                size = this.items.size();
                break;
            case 1:
                size = this.items.size();
                break;
            case 2:
                size = ((ArrayList) this.items).size();
                break;
            default:
                size = ((ArrayList) this.items).size();
                break;
        }
        return size;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder baseViewHolder, final int i) {
        // Each bind sets the checked state anew and attaches fresh listeners tied to this row, so
        // a reused holder keeps nothing from its previous row.
        switch (this.mode) {
            case 0:
                RadioViewHolder radioViewHolder = (RadioViewHolder) baseViewHolder;
                radioViewHolder.label.setText((CharSequence) this.items.get(i));
                radioViewHolder.radioButton.setChecked(i == this.selectedPosition);
                ItemClickListener clickListener = new ItemClickListener(this, radioViewHolder, i, 0);
                radioViewHolder.itemView.setOnClickListener(clickListener);
                radioViewHolder.radioButton.setOnClickListener(clickListener);
                break;
            case 1:
                OptionViewHolder optionViewHolder = (OptionViewHolder) baseViewHolder;
                optionViewHolder.titleView.setText((CharSequence) this.items.get(i));
                optionViewHolder.radioButton.setChecked(i == this.selectedPosition);
                // 4 is INVISIBLE and 0 is VISIBLE, so the last row hides its divider but keeps its
                // space. For example, with 3 items only position 2 hides it.
                optionViewHolder.divider.setVisibility(i == this.items.size() + (-1) ? 4 : 0);
                ItemClickListener clickListener2 = new ItemClickListener(this, optionViewHolder, i, 1);
                optionViewHolder.itemView.setOnClickListener(clickListener2);
                optionViewHolder.radioButton.setOnClickListener(clickListener2);
                break;
            case 2:
                PrinterItemHolder printerItemHolder = (PrinterItemHolder) baseViewHolder;
                DeviceInfo deviceInfo = (DeviceInfo) ((ArrayList) this.items).get(i);
                // TextUtils.isEmpty is true for null too, so a missing or empty name shows the
                // unnamed string from the host activity.
                String string = TextUtils.isEmpty(deviceInfo.name) ? ((SearchBlePrinterActivity) this.host).getString(R.string.unnamed) : deviceInfo.name;
                printerItemHolder.nameView.setText(string);
                // A missing or empty address shows the literal text unknown.
                String str = TextUtils.isEmpty(deviceInfo.address) ? "unknown" : deviceInfo.address;
                printerItemHolder.addressView.setVisibility(View.VISIBLE);
                printerItemHolder.addressView.setText(str);
                printerItemHolder.radioButton.setChecked(i == this.selectedPosition);
                // This click listener gets the holder rather than a bound position.
                SelectionClickListener selectionClickListener = new SelectionClickListener(this, printerItemHolder);
                printerItemHolder.itemView.setOnClickListener(selectionClickListener);
                printerItemHolder.radioButton.setOnClickListener(selectionClickListener);
                break;
            default:
                // Mode 3 shows only the IP address and leaves the shared layout's address view
                // untouched.
                DeviceItemHolder deviceItemHolder = (DeviceItemHolder) baseViewHolder;
                deviceItemHolder.nameView.setText(((NetDevice) ((ArrayList) this.items).get(i)).ipAddress);
                deviceItemHolder.radioButton.setChecked(i == this.selectedPosition);
                ScanDelayClickListener scanDelayClickListener = new ScanDelayClickListener(this, deviceItemHolder);
                deviceItemHolder.itemView.setOnClickListener(scanDelayClickListener);
                deviceItemHolder.radioButton.setOnClickListener(scanDelayClickListener);
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        // viewType is ignored; the layout depends only on mode, and modes 2 and 3 share
        // printer_list_item.
        switch (this.mode) {
            case 0:
                View viewInflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_list_item, viewGroup, false);
                RadioViewHolder radioViewHolder = new RadioViewHolder(viewInflate);
                radioViewHolder.radioButton = (RadioButton) viewInflate.findViewById(R.id.radio_button);
                radioViewHolder.label = (TextView) viewInflate.findViewById(R.id.label);
                return radioViewHolder;
            case 1:
                View viewInflate2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_list_item, viewGroup, false);
                OptionViewHolder optionViewHolder = new OptionViewHolder(viewInflate2);
                optionViewHolder.radioButton = (RadioButton) viewInflate2.findViewById(R.id.radio_button);
                optionViewHolder.titleView = (TextView) viewInflate2.findViewById(R.id.label);
                optionViewHolder.divider = viewInflate2.findViewById(R.id.divider);
                return optionViewHolder;
            case 2:
                View viewInflate3 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.printer_list_item, viewGroup, false);
                PrinterItemHolder printerItemHolder = new PrinterItemHolder(viewInflate3);
                // The name view is found by a numeric id, the same one mode 3 uses.
                printerItemHolder.nameView = (TextView) viewInflate3.findViewById(2131296591);
                printerItemHolder.addressView = (TextView) viewInflate3.findViewById(R.id.address);
                printerItemHolder.radioButton = (RadioButton) viewInflate3.findViewById(R.id.radio_button);
                return printerItemHolder;
            default:
                View viewInflate4 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.printer_list_item, viewGroup, false);
                DeviceItemHolder deviceItemHolder = new DeviceItemHolder(viewInflate4);
                deviceItemHolder.nameView = (TextView) viewInflate4.findViewById(2131296591);
                deviceItemHolder.radioButton = (RadioButton) viewInflate4.findViewById(R.id.radio_button);
                return deviceItemHolder;
        }
    }

    /**
     * Items are the shared LocaleHelper.DISPLAY_NAMES_Str list. The initial -1 is replaced by the
     * view's own selectedPosition.
     */
    public ChoiceAdapter(final SingleChoiceListRecyclerView singleChoiceListRecyclerView) {
        this.mode = 1;
        this.items = LocaleHelper.DISPLAY_NAMES_Str;
        this.host = singleChoiceListRecyclerView;
        this.selectedPosition = -1;
        this.selectedPosition = singleChoiceListRecyclerView.selectedPosition;
    }

    /**
     * Appends a device unless another entry already has an equal address. A device with a null
     * address is always appended, and an existing entry with a null address never blocks one. For
     * example, adding an entry whose address equals a listed one leaves the list unchanged and
     * skips notifyDataSetChanged. Items are cast to DeviceInfo, which matches mode 2.
     */
    public void addItem(DeviceInfo deviceInfo) {
        if (deviceInfo.address == null) {
            ((ArrayList) this.items).add(deviceInfo);
            notifyDataSetChanged();
            return;
        }
        Iterator it = ((ArrayList) this.items).iterator();
        while (it.hasNext()) {
            if (deviceInfo.address.equals(((DeviceInfo) it.next()).address)) {
                return;
            }
        }
        ((ArrayList) this.items).add(deviceInfo);
        notifyDataSetChanged();
    }

    public ChoiceAdapter(SearchBlePrinterActivity searchBlePrinterActivity) {
        this.mode = 2;
        this.host = searchBlePrinterActivity;
        this.items = new ArrayList();
        // Starts empty, with no row checked until a click sets one.
        this.selectedPosition = -1;
    }

    /**
     * Same as mode 2: an empty list with nothing checked.
     */
    public ChoiceAdapter(SearchNetPrinterActivity searchNetPrinterActivity) {
        this.mode = 3;
        this.host = searchNetPrinterActivity;
        this.items = new ArrayList();
        this.selectedPosition = -1;
    }
}
