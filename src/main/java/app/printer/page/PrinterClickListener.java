package app.printer.page;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelterio.tool.printer.R;
import com.pelterio.tool.printer.ui.page.SearchBlePrinterActivity;

import command.CommandLogger;
import app.util.AbstractHelper;
import app.util.ActivityResultHandler;

/**
 * One listener type serves several buttons, and action chooses the behaviour. Actions 0 and 1 both
 * open the BLE search screen with request code 24577.
 */
public final class PrinterClickListener implements View.OnClickListener
{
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
                fragment.S(new Intent(fragment.deviceStatus.getContext(),
                        SearchBlePrinterActivity.class), 24577);
                return;
            }
            case 1: {
                BluetoothPrinterFragment fragment = this.fragment;
                fragment.S(new Intent(fragment.deviceStatus.getContext(),
                        SearchBlePrinterActivity.class), 24577);
                return;
            }
            case 2: {
                BluetoothPrinterFragment fragment = this.fragment;
                String btName = fragment.btNameInput.getText().toString();
                String bleName = fragment.bleNameInput.getText().toString();
                Context context;
                int messageId;
                // The BT name is checked first, so a blank BT name gets its own message even when
                // the BLE name is also blank.
                if (AbstractHelper.isBlank(btName)) {
                    context = fragment.btNameInput.getContext();
                    messageId = 2131755392;
                } else {
                    if (!AbstractHelper.isBlank(bleName)) {
                        CommandLogger logger = CommandLogger.INSTANCE;
                        String charsetName = AbstractHelper.getCharsetName();
                        // Both names are hex-encoded in the device charset and each ends with a
                        // 0x00 terminator in the command.
                        String command = CommandLogger.formatCommand("0x1F 0x1B 0x78 0x99 "
                                + AbstractHelper.stringToHex(btName, charsetName) + " 0x00 "
                                + AbstractHelper.stringToHex(bleName, charsetName) + " 0x00");
                        logger.log("蓝牙名称设置, BT: " + btName + ", BLE: " + bleName, command);
                        Context fragmentContext = fragment.i();
                        AbstractHelper.showToast(fragmentContext, fragmentContext.getString(R.string.msg_cmd_sent));
                        return;
                    }
                    context = fragment.btNameInput.getContext();
                    messageId = 2131755391;
                }

                AbstractHelper.showToast(context, fragment.m(messageId));
                return;
            }
            case 3: {
                BluetoothPrinterFragment fragment = this.fragment;
                int selectedPosition = fragment.modeSpinner.getSelectedItemPosition();
                CommandLogger logger = CommandLogger.INSTANCE;
                boolean consistent = selectedPosition == 0;
                // Spinner position 0 gives a final byte of 0x00; any other position gives 0x01.
                String command = CommandLogger.formatCommand("0x1F 0x1B 0x07 0x50 0x0".concat(consistent ? "0" : "1"));
                logger.log("BLE与SPP".concat(consistent ? "一致" : "不一致"), command);
                Context context = fragment.i();
                AbstractHelper.showToast(context, context.getString(R.string.msg_cmd_sent));
                return;
            }
            default: {
                BluetoothPrinterFragment fragment = this.fragment;
                // The same PrintCallbacks type fills all three callback slots. The fragment keeps
                // the handler in dialog so permission and activity results can be sent back to it.
                ActivityResultHandler handler = new ActivityResultHandler(fragment.i());
                handler.hostActivity = fragment.g();
                handler.activityLauncher = new PrintCallbacks(fragment);
                handler.permissionCallback = new PrintCallbacks(fragment);
                handler.fileChooserCallback = new PrintCallbacks(fragment);
                fragment.dialog = handler;
                handler.show();
                return;
            }
        }
    }

}
