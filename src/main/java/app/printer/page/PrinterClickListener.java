/*
 * Answers button clicks on BluetoothPrinterFragment by opening screens or sending configuration
 * commands built from its text inputs and mode spinner. Commands are written as hex text,
 * converted by CommandLogger.hexToCommand and sent with a log label through
 * CommandLogger.INSTANCE, after which a toast confirms the send. The default branch builds the
 * ActivityResultHandler dialog and stores it on the fragment so later permission and activity
 * results reach it.
 */
package app.printer.page;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

import app.bluetooth.BluetoothConnectionManager;
import app.bluetooth.BluetoothIoManager;
import com.pelterio.tool.printer.log.CommandLogger;
import app.util.AbstractHelper;
import app.util.ActivityResultHandler;

/**
 * One listener type serves several buttons, and action chooses the behaviour. Action 0 closes the
 * Bluetooth links and shows disconnected; action 1 opens the BLE search screen with request code
 * 24577.
 */
public final class PrinterClickListener implements View.OnClickListener
{
    /**
     * Besides 0 and 1, value 2 sends the Bluetooth names, 3 sends the BLE/SPP mode, and any other
     * value opens the settings dialog.
     */
    public final int action;
    public final BluetoothPrinterFragment fragment;

    public PrinterClickListener(BluetoothPrinterFragment fragment, int action)
    {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                BluetoothPrinterFragment fragment = this.fragment;
                // 断开蓝牙连接
                BluetoothConnectionManager.getInstance().disconnect();
                BluetoothIoManager.getInstance().startDiscovery(true);
                fragment.updateConnectionState(false, null);
                return;
            }
            case 1: {
                BluetoothPrinterFragment fragment = this.fragment;
                // The result goes to the fragment's onActivityResult, which acts on result code
                // 24833, not on this request code.
                fragment.startActivityForResult(new Intent(fragment.deviceStatus.getContext(),
                        SearchBlePrinterActivity.class), 24577);
                return;
            }
            case 2: {
                BluetoothPrinterFragment fragment = this.fragment;
                String btName = fragment.btNameInput.getText().toString();
                String bleName = fragment.bleNameInput.getText().toString();
                Context context;
                int messageId;
                // Checks run in order. A blank BT name shows message 2131755392. A filled BT name
                // with a blank BLE name shows 2131755391. A command is sent only when both are
                // filled.
                if (AbstractHelper.isBlank(btName)) {
                    context = fragment.btNameInput.getContext();
                    messageId = 2131755392;
                } else {
                    if (!AbstractHelper.isBlank(bleName)) {
                        CommandLogger logger = CommandLogger.INSTANCE;
                        String charsetName = AbstractHelper.getCharsetName();
                        // After the fixed four-byte prefix, each name is turned into hex in the
                        // charset from getCharsetName and ended with a 0x00 byte.
                        String command = CommandLogger.hexToCommand("0x1F 0x1B 0x78 0x99 "
                                + AbstractHelper.stringToHex(btName, charsetName) + " 0x00 "
                                + AbstractHelper.stringToHex(bleName, charsetName) + " 0x00");
                        logger.sendCommand("蓝牙名称设置, BT: " + btName + ", BLE: " + bleName, command);
                        Context fragmentContext = fragment.getContext();
                        AbstractHelper.showToast(fragmentContext, fragmentContext.getString(R.string.msg_cmd_sent));
                        return;
                    }
                    context = fragment.btNameInput.getContext();
                    messageId = 2131755391;
                }

                AbstractHelper.showToast(context, fragment.getString(messageId));
                return;
            }
            case 3: {
                BluetoothPrinterFragment fragment = this.fragment;
                int selectedPosition = fragment.modeSpinner.getSelectedItemPosition();
                CommandLogger logger = CommandLogger.INSTANCE;
                // Position 0 adds "0" to make the last byte 0x00, and any other position gives
                // 0x01. The log label reads 一致 or 不一致 to match.
                boolean consistent = selectedPosition == 0;
                String command = CommandLogger.hexToCommand("0x1F 0x1B 0x07 0x50 0x0".concat(consistent ? "0" : "1"));
                logger.sendCommand("BLE与SPP".concat(consistent ? "一致" : "不一致"), command);
                Context context = fragment.getContext();
                AbstractHelper.showToast(context, context.getString(R.string.msg_cmd_sent));
                return;
            }
            default: {
                BluetoothPrinterFragment fragment = this.fragment;
                // Each of the three roles gets its own PrintCallbacks instance, all wrapping this
                // fragment.
                ActivityResultHandler handler = new ActivityResultHandler(fragment.getContext());
                handler.activity = fragment.getActivity();
                handler.callback = new PrintCallbacks(fragment);
                handler.permissionRequester = new PrintCallbacks(fragment);
                handler.launcher = new PrintCallbacks(fragment);
                // Stored before show() so the fragment's result callbacks can forward to it. A
                // second press replaces the earlier handler.
                fragment.dialog = handler;
                handler.show();
                return;
            }
        }
    }

}
