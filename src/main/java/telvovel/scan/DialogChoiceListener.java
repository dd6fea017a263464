package telvovel.scan;

import android.content.DialogInterface;
import android.net.wifi.ScanResult;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.espressif.espblufi.ui.ConfigureOptionsActivity;
import com.pelterio.tool.printer.ui.page.SettingDeviceWifiActivity;

import com.pelterio.tool.printer.log.CommandLogger;
import params.BlufiConfigureParams;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Click-listener for the buttons and rows of several dialogs:
 *
 *  - {@link #FORM_PRESET} (kind == 0): calls
 *    {@link ConfigureOptionsActivity#configure(BlufiConfigureParams)} with the given params.
 *  - {@link #SSID_PICKER} (kind == 1): writes the chosen SSID into the station
 *    SSID field of {@link ConfigureOptionsActivity} and tags the field with the
 *    raw SSID bytes, read via reflection from the hidden
 *    {@code ScanResult.wifiSsid} field.
 *  - {@link #DEVICE_SSID_PICKER} (kind == 2): writes the chosen SSID into the
 *    SSID field of {@link SettingDeviceWifiActivity}.
 *  - otherwise: passes the two strings to {@link CommandLogger#connectWifi}.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    static final int FORM_PRESET = 0;
    static final int SSID_PICKER = 1;
    static final int DEVICE_SSID_PICKER = 2;

    public final int kind;
    public final Object target;
    public final Serializable payload;

    public DialogChoiceListener(Object target, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int pos) {
        Serializable payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case FORM_PRESET:
                ((ConfigureOptionsActivity) target).configure((BlufiConfigureParams) payload);
                break;
            case SSID_PICKER: {
                ConfigureOptionsActivity activity = (ConfigureOptionsActivity) target;
                // pos indexes both ssids and wifiList. They match because TaskRunnable builds
                // items from wifiList in the same order.
                String[] ssids = (String[]) payload;
                ((AppCompatAutoCompleteTextView) (activity.stationForm.ssidInput)).setText(ssids[pos]);
                ScanResult result = (ScanResult) activity.wifiList.get(pos);
                byte[] ssid = null;

                try {
                    // getField sees public fields only. A missing field or method prints a trace
                    // and leaves ssid null.
                    Field wifiSsid = result.getClass().getField("wifiSsid");
                    wifiSsid.setAccessible(true);
                    Object wifiSsidValue = wifiSsid.get(result);
                    // A null wifiSsid also leaves the tag null.
                    if (wifiSsidValue != null) {
                        Method toOctets = wifiSsidValue.getClass().getMethod("getOctets");
                        toOctets.setAccessible(true);
                        byte[] octets = (byte[]) toOctets.invoke(wifiSsidValue);
                        ssid = octets;
                    }
                } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                ((AppCompatAutoCompleteTextView) activity.stationForm.ssidInput).setTag(ssid);
                dialog.dismiss();
                break;
            }
            case DEVICE_SSID_PICKER:
                ((SettingDeviceWifiActivity) target).ssidEdit.setText(((String[]) payload)[pos]);
                dialog.dismiss();
                break;
            default:
                // Both target and payload must be Strings in this role.
                CommandLogger.INSTANCE.connectWifi((String) target, (String) payload);
                break;
        }
    }
}
