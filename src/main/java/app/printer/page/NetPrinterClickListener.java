/*
 * Handles clicks on the network printer screen, with action choosing what happens. It can open the
 * network printer search, open the IP settings screen, or close the network connection. Results
 * come back to NetPrinterFragment under request codes 33121 and 32769.
 */
package app.printer.page;

import android.content.Intent;
import android.view.View;

import com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity;
import com.pelterio.tool.printer.ui.page.SettingDeviceIpActivity;
import app.net.NetDevice;
import app.net.StatusEvent;
import app.util.KeyboardHider;

public final class NetPrinterClickListener implements View.OnClickListener
{

    public final int action;
    public final NetPrinterFragment fragment;

    public NetPrinterClickListener(NetPrinterFragment fragment, int action)
    {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        switch (this.action) {
            // Action 0 and every value without its own case, including 2, open the same search
            // screen with code 33121.
            case 0: {
                NetPrinterFragment fragment = this.fragment;
                fragment.startActivityForResult(new Intent(fragment.getContext(), SearchNetPrinterActivity.class),
                        33121);
                KeyboardHider.INSTANCE.hideKeyboard();
                return;
            }
            // The keyboard is hidden before the settings screen opens. The current device's raw
            // data is sent under the extra key "net_deivce" only when a device is known, and the
            // receiving screen must read that exact spelling.
            case 1: {
                KeyboardHider.INSTANCE.hideKeyboard();
                NetPrinterFragment fragment = this.fragment;
                Intent intent = new Intent(fragment.getContext(), SettingDeviceIpActivity.class);
                NetDevice device = fragment.device;
                if (device != null) {
                    intent.putExtra("net_deivce", device.rawData);
                }
                fragment.startActivityForResult(intent, 32769);
                return;
            }
            case 3: {
                // Closes the network connection; the manager's callback then shows it closed.
                new StatusEvent(0).disconnect();
                return;
            }
            default: {
                NetPrinterFragment fragment = this.fragment;
                fragment.startActivityForResult(new Intent(fragment.getContext(), SearchNetPrinterActivity.class), 33121);
                KeyboardHider.INSTANCE.hideKeyboard();
                return;
            }
        }

    }

}
