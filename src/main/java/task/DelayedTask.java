package task;

/**
 * The posted steps of several screens in one Runnable; mode picks the step and the type of target.
 */
public final class DelayedTask implements Runnable {

    public final int mode;
    public final Object target;

    public DelayedTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 21: {
                // Fills the USB serial page's port list (target = UsbSerialFragment).
                app.printer.page.UsbSerialFragment.refreshPortList((app.printer.page.UsbSerialFragment) this.target);
                break;
            }
            // 22 falls through to 23. Both call openPort with whatever port and rate are now
            // chosen.
            case 22:
                // The port changed while a port was open (target = the port spinner's
                // BaudRateListener): open the newly chosen port.
            case 23: {
                // The baud rate changed while a port was open (target = the baud spinner's
                // BaudRateListener): reopen the port at the new rate.
                ((app.printer.page.BaudRateListener) this.target).owner.openPort();
                break;
            }
            case 18: {
                // Closes the choice sheet after a row was picked (target = its ChoiceAdapter).
                ((app.util.ChoiceDialog) ((app.util.ChoiceAdapter) this.target).host).dismiss();
                break;
            }
            case 17: {
                // Connects to the printer picked on the network search screen (target = NetDevice):
                // the socket work, TCP port 9100, runs on its own thread.
                app.net.NetDevice device = (app.net.NetDevice) this.target;
                // Network calls are not allowed on the main thread, so the connect gets its own
                // thread.
                new Thread(new androidx.activity.ModeRunnable(app.net.NetDeviceManager.getInstance(), device.ipAddress)).start();
                break;
            }
            case 19: {
                // Network discovery tick (target = SearchNetPrinterActivity): broadcasts the ask to
                // port 9000 once a second; after the fifth ask the scan stops. The ask is one
                // byte, 0x59 (the printers answer it with their 26-byte record on port 8999).
                com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity activity =
                        (com.pelterio.tool.printer.ui.page.SearchNetPrinterActivity) this.target;
                // Checked before counting. With the first tick at 0 s, asks go out at 0, 1, 2, 3
                // and 4 s, and the tick at 5 s stops the scan.
                if (activity.scanCount >= 5) {
                    activity.stopScan();
                    break;
                }
                activity.scanCount++;
                // A fresh thread each tick keeps the socket send off the main thread.
                new Thread(new app.net.BroadcastSender(new byte[] {0x59}, 1000)).start();
                // Reposts this same instance. The count lives on the activity, so it is reset only
                // by code that resets scanCount.
                activity.handler.postDelayed(this, 1000);
                break;
            }
            case 20: {
                // Returns the printer picked on the network search screen (target = its
                // ChoiceAdapter) as its raw record, extra "net_deivce", and closes the screen.
                app.util.ChoiceAdapter adapter = (app.util.ChoiceAdapter) this.target;
                android.app.Activity activity = (android.app.Activity) adapter.host;
                // selectedPosition must point at a listed row, or get throws.
                app.net.NetDevice device = (app.net.NetDevice) adapter.items.get(adapter.selectedPosition);
                activity.setResult(android.app.Activity.RESULT_OK,
                        new android.content.Intent().putExtra("net_deivce", device.rawData));
                activity.finish();
                break;
            }
            case 14: {
                // Starting one copy of the photo print failed (target = PrintImageTask2).
                printer.ui.callback.PrintImageTask2 printTask = (printer.ui.callback.PrintImageTask2) this.target;
                app.util.AbstractHelper.showToast(printTask.activity, printTask.activity.getString(
                        com.pelterio.tool.printer.R.string.failed_processing_print_data));
                break;
            }
            default:
                throw new IllegalStateException("DelayedTask mode " + this.mode);
        }
    }
}
