/*
 * Click handler shared by the connect and disconnect buttons of UsbPrinterFragment, told apart by
 * view id. Disconnect goes straight to UsbDeviceScanner.disconnect. Connect is throttled to one
 * handled click per second. It points the scanner singleton at the fragment's context, lists the
 * attached USB devices and filters them with UsbDeviceScanner.findPrinters. With no match it shows
 * a toast, with one match it connects directly, and with several it opens a dialog whose
 * DeviceSelectListener handles the choice.
 */
package app.printer.page;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelterio.tool.printer.R;

import java.util.ArrayList;

import app.util.AbstractHelper;

import usb.glprinter.UsbDeviceScanner;
import usb.glprinter.UsbDeviceEntry;
import host.DeviceSelectListener;

public final class ScanClickListener implements View.OnClickListener {
    public final UsbPrinterFragment owner;

    /**
     * Time of the last handled connect click, in milliseconds since the epoch. It starts at 0, so
     * the first click always passes the throttle.
     */
    public long lastClickTime;

    public ScanClickListener(UsbPrinterFragment owner) {
        this.owner = owner;
        this.lastClickTime = 0;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId != R.id.btn_conn) {
            if (viewId == R.id.btn_disconn) {
                UsbDeviceScanner.INSTANCE.disconnect("click_disconn");
                return;
            }
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Clicks within 1000 ms of the last handled one are dropped and do not move lastClickTime.
        // For example, with clicks at 5000 and 5800, only the first runs; a third at 6100 runs,
        // since 1100 > 1000. A gap of exactly 1000 ms is also dropped.
        if (currentTime - lastClickTime > 1000) {
            Fragment fragment = owner;
            // 初始化UsbDeviceScanner
            UsbDeviceScanner.INSTANCE.context = fragment.getContext();

            // 获取所有USB设备
            if (UsbDeviceScanner.INSTANCE.usbManager == null) {
                UsbDeviceScanner.INSTANCE.usbManager = (UsbManager) UsbDeviceScanner.INSTANCE.context.getSystemService(Context.USB_SERVICE);
            }

            ArrayList<UsbDevice> usbDevicesList;
            if (UsbDeviceScanner.INSTANCE.usbManager != null) {
                // The values of getDeviceList are copied into a list. An unavailable USB service
                // gives an empty list, which ends in the no-devices toast.
                usbDevicesList = new ArrayList<>(UsbDeviceScanner.INSTANCE.usbManager.getDeviceList().values());
            } else {
                usbDevicesList = new ArrayList<>();
            }

            ArrayList<UsbDeviceEntry> deviceEntries = UsbDeviceScanner.findPrinters(usbDevicesList);

            // 按设备数量处理
            if (deviceEntries.isEmpty()) {
                AbstractHelper.showToast(fragment.getContext(), "没有连接的USB设备");
            } else if (deviceEntries.size() == 1) {
                UsbDeviceScanner.INSTANCE.connect(deviceEntries.get(0));
            } else if (deviceEntries.size() > 1) {
                // 多个设备，显示选择对话框
                String[] deviceNames = new String[deviceEntries.size()];
                for (int i = 0; i < deviceEntries.size(); i++) {
                    UsbDeviceEntry device = deviceEntries.get(i);
                    String productName = device.device.getProductName();
                    String manufacturerName = device.device.getManufacturerName();
                    // The system device path is shown by default. The product name, or the
                    // unknown-device text, with the manufacturer in parentheses is used only when
                    // that path is empty.
                    String displayName = device.device.getDeviceName();

                    StringBuilder nameBuilder = new StringBuilder();
                    nameBuilder.append(productName != null ? productName : "未知设备");
                    if (manufacturerName != null) {
                        nameBuilder.append(" (").append(manufacturerName).append(")");
                    }
                    // 设备名为空时使用产品名和厂商名
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = nameBuilder.toString();
                    }
                    deviceNames[i] = displayName;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setTitle("请选择USB设备");
                View dialogView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.dialog_usb_device_list, null);
                ListView listView = (ListView) dialogView.findViewById(R.id.lv_device_list);
                // Labels are built in deviceEntries order, the same list that is handed to
                // DeviceSelectListener with the dialog.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(fragment.getContext(), R.layout.usb_device_item, R.id.tv_device_name, deviceNames);
                listView.setAdapter(adapter);

                builder.setView(dialogView);
                builder.setNegativeButton("取消", null);

                AlertDialog dialog = builder.create();
                // The listener needs the dialog it belongs to, so it is attached only after
                // create().
                listView.setOnItemClickListener(new DeviceSelectListener(deviceEntries, dialog));

                dialog.show();
            }

            // 更新最后点击时间
            lastClickTime = currentTime;
        }
    }
}
