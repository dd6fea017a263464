package host;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import usb.glprinter.UsbDeviceEntry;
import usb.glprinter.UsbDeviceScanner;

/**
 * Row click in the chooser shown when several USB printers are attached: closes the dialog and
 * connects the printer at that position (rows are in the order of the entries).
 */
public final class DeviceSelectListener implements AdapterView.OnItemClickListener {
    public final ArrayList<UsbDeviceEntry> entries;
    public final AlertDialog dialog;

    public DeviceSelectListener(ArrayList<UsbDeviceEntry> entries, AlertDialog dialog) {
        this.entries = entries;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        // position indexes entries directly, so the rows must match this list in order and count.
        // A mismatch picks another printer or throws.
        UsbDeviceScanner.INSTANCE.connect(entries.get(position));
    }
}
