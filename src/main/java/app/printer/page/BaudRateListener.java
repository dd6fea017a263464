/*
 * Reacts to selection changes on the two spinners of the USB-serial page, with the branch fixed by
 * the mode given at construction. UsbSerialFragment attaches mode 0 to the port spinner and mode 1
 * to the baud spinner. In either mode, an open port is closed, the page is shown as disconnected
 * and a DelayedTask is posted 100 ms later. Mode 1 first stores the chosen baud position in
 * preferences, and onCreateView reads it back the next time the view is created.
 */
package app.printer.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import usb.serialprinter.UsbSerialManager;
import task.DelayedTask;

// 串口选择监听器
public final class BaudRateListener implements AdapterView.OnItemSelectedListener {
    public final UsbSerialFragment owner;
    /**
     * Picks the branch in both callbacks: 0 for the port spinner and 1 for the baud spinner. Any
     * other value makes both callbacks do nothing, because neither switch has a default.
     */
    public final int mode;



    public BaudRateListener(UsbSerialFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { switch (mode){
        case 0:{
            ignoreFirst(parent);
            break;
        }
        case 1:{
            ignoreSecond(parent);
            break;
        }
    }}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mode){
        case 0:{
            UsbSerialManager manager = UsbSerialManager.instance;
            // When no port is open, a selection only changes the spinner and nothing is closed or
            // posted.
            if (manager.isOpen()) {
                manager.closePort();
                owner.showDisconnected();
                // The follow-up gets this listener and runs 100 ms after the port has been closed
                // and the disconnected view is shown.
                new Handler().postDelayed(new DelayedTask(22, this), 100L);
            }

            break;
        }
        case 1:{
            // 保存波特率选择到SharedPreferences
            if (owner.getContext() != null) {
                SharedPreferences prefs = owner.getContext().getSharedPreferences("PrinterToolPrefs",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The stored value is the position, not the rate text. onCreateView restores it
                // with setSelection, so it matches only while the order of R.array.baud_rate_array
                // stays the same.
                editor.putInt("selected_baud_rate", position);
                editor.apply();
            }
            UsbSerialManager manager = UsbSerialManager.instance;
            if (manager.isOpen()) {
                // 断开当前连接
                manager.closePort();
                owner.showDisconnected();
                new Handler().postDelayed(new DelayedTask(23, this), 100L);
            }
            break;
        }
        }
    }

    private void ignoreFirst(AdapterView<?> parent) {
        // 未选择任何串口
    }

    private void ignoreSecond(AdapterView<?> parent) {
        // 未选择任何串口
    }
}
