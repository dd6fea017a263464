/*
 * Handles the buttons of the device IP page. Mode 0 closes the page. Any other mode reads the IP,
 * mask, gateway and MAC fields and compares them with the device being edited. When they differ
 * and are well formed, it broadcasts one hex settings command on a background thread, logs it and
 * hands the new values back as the activity result.
 */
package printer.ui.callback;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.util.AbstractHelper;
import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.log.CommandLogger;
import com.pelterio.tool.printer.ui.page.SettingDeviceIpActivity;

import app.net.BroadcastSender;
import app.net.NetDevice;

public final class IpSettingClickListener implements View.OnClickListener {
    public final int mode;

    public final SettingDeviceIpActivity activity;

    public IpSettingClickListener(SettingDeviceIpActivity settingDeviceIpActivity, int mode) {
        this.mode = mode;
        activity = settingDeviceIpActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                activity.finish();
                return;
            }
            default: {
                SettingDeviceIpActivity ipActivity = activity;
                String ip = SettingDeviceIpActivity.readFields(ipActivity, ipActivity.ipFieldIds);
                String mask = SettingDeviceIpActivity.readFields(ipActivity, ipActivity.maskFieldIds);
                String gate = SettingDeviceIpActivity.readFields(ipActivity, ipActivity.gatewayFieldIds);
                int[] macIds = ipActivity.macFieldIds;
                String macText = "";
                // Each MAC part is trimmed and followed by a colon, for example AA, BB and CC give
                // "AA:BB:CC:", and the substring below drops the final colon.
                for (int fieldId : macIds) {
                    macText = macText + ((EditText) ipActivity.findViewById(fieldId)).getText().toString().trim() + ":";
                }
                // Needs at least one MAC field: with none, macText is empty and substring(0, -1)
                // throws StringIndexOutOfBoundsException.
                String macAddress = macText.substring(0, macText.length() - 1);
                NetDevice device = ipActivity.netDevice;
                // Only IP, mask and gateway decide whether anything changed; the MAC the user
                // typed plays no part, and with no netDevice changed stays false.
                boolean changed = false;
                if (device != null) {
                    changed = !ip.equalsIgnoreCase(device.ipAddress);
                    if (!mask.equalsIgnoreCase(ipActivity.netDevice.subnetMask)) {
                        changed = true;
                    }
                    if (!gate.equalsIgnoreCase(ipActivity.netDevice.gateway)) {
                        changed = true;
                    }
                }
                // A malformed field (empty, not a number, an octet over 255, a MAC part over FF)
                // is refused: nothing is sent or returned.
                if (changed && (AbstractHelper.formatIpv4String(ip).length() != 11
                        || AbstractHelper.formatIpv4String(mask).length() != 11
                        || AbstractHelper.formatIpv4String(gate).length() != 11
                        || AbstractHelper.formatMacString(macAddress).length() != 17)) {
                    AbstractHelper.showToast(ipActivity, ipActivity.getString(R.string.ip_setting_invalid));
                    return;
                }
                if (changed) {
                    CommandLogger logger = CommandLogger.INSTANCE;
                    NetDevice target = ipActivity.netDevice;
                    // The command's two MAC values come from the stored device, its macAddress and
                    // then its deviceName, and not from the MAC the user entered.
                    String deviceMac = target.macAddress;
                    String hostMac = target.deviceName;
                    // The command string is 0x5A, then the IP, the mask, six zero bytes, the
                    // gateway and the two MAC values, joined by spaces before hexStringToBytes
                    // converts it.
                    byte[] command = AbstractHelper.hexStringToBytes("0x5A " + AbstractHelper.formatIpv4String(ip) + " "
                            + AbstractHelper.formatIpv4String(mask) + " 0x00 0x00 0x00 0x00 0x00 0x00 "
                            + AbstractHelper.formatIpv4String(gate) + " " + AbstractHelper.formatMacString(deviceMac) + " "
                            + AbstractHelper.formatMacString(hostMac));
                    // The broadcast runs on its own thread; 3000 is passed to BroadcastSender with
                    // the command.
                    new Thread(new BroadcastSender(command, 3000)).start();
                    logger.sendCommand("广播设置IP，ip: " + ip + ", mask: " + mask + ", gate: " + gate + ", mac: " + deviceMac, AbstractHelper.toHexString(command));
                    Intent intent = new Intent();
                    intent.putExtra("new_ip", ip);
                    intent.putExtra("new_mask", mask);
                    intent.putExtra("new_gate", gate);
                    intent.putExtra("new_mac", macAddress);
                    // The new values go back in the result Intent; the page is not finished here,
                    // so it stays open after sending.
                    ipActivity.setResult(25687, intent);
                    return;
                }
                // Reached when nothing changed, or when there is no netDevice.
                AbstractHelper.showToast(ipActivity, ipActivity.getString(R.string.ip_setting_no_change));
                return;
            }
        }
    }
}
