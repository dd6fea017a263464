/*
 * USB printer page: inflates its layout and sends both connect and disconnect clicks to one
 * ScanClickListener. Each time its view is created, it gives the UsbDeviceScanner singleton a
 * BluetoothDeviceHolder for this fragment as callback and an ItemProvider(26) as listener,
 * replacing any earlier ones.
 */
package app.printer.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.common.DeviceStatusView;

import usb.glprinter.UsbDeviceScanner;
import ui.compat.BluetoothDeviceHolder;
import items.ItemProvider;
import printer.ui.callback.GeneralClickListener;

public class UsbPrinterFragment extends BasePrinterFragment {
    public DeviceStatusView statusView;
    public Button connectBtn;
    public Button disconnectBtn;

    /**
     * Created with the fragment rather than the view, so the connect throttle time survives
     * repeated onCreateView calls.
     */
    public final ScanClickListener clickListener = new ScanClickListener(this);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usb_printer, container, false);

        statusView = (DeviceStatusView) view.findViewById(R.id.device_status);

        connectBtn = (Button) view.findViewById(R.id.btn_conn);
        disconnectBtn = (Button) view.findViewById(R.id.btn_disconn);
        connectBtn.setOnClickListener(clickListener);
        // 设置断开按钮事件
        disconnectBtn.setOnClickListener(clickListener);

        view.setOnClickListener(new GeneralClickListener(5));

        UsbDeviceScanner scanner = UsbDeviceScanner.INSTANCE;
        scanner.callback = new BluetoothDeviceHolder(UsbPrinterFragment.this);
        scanner.listener = new ItemProvider(26);

        return view;
    }
}
