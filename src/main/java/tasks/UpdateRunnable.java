package tasks;

import com.pelterio.tool.printer.R;

import app.device.ActiveComponent;
import app.net.StatusEvent;
import app.printer.page.DeviceState;
import app.printer.page.NetPrinterFragment;
import app.util.ConnStatus;
import events.ActivityTracker;
import ui.compat.BluetoothDeviceHolder;

/**
 * Shows a network connection change on the network page, on its UI thread. Status 1 is connected
 * (reason is the host), 2 a failed connect, 3 a closed connection.
 */
public final class UpdateRunnable implements Runnable {
    public final BluetoothDeviceHolder holder;
    public final int status;
    public final String reason;

    public UpdateRunnable(BluetoothDeviceHolder holder, int status, String reason) {
        this.holder = holder;
        this.status = status;
        this.reason = reason;
    }

    @Override
    public final void run() {
        NetPrinterFragment fragment = (NetPrinterFragment) this.holder.target;
        // A page that is not ready changes nothing, not even the shared DeviceState, so that state
        // keeps its old status.
        if (!fragment.isReadyToShow()) {
            return;
        }
        if (this.status == 1) {
            // The network connection becomes the current one, so the main send box and the
            // command buttons write to it.
            ActivityTracker.INSTANCE.post(new StatusEvent(0));
            fragment.statusView.setConnStatus(ConnStatus.CONN);
            // For status 1, reason is the host, so the page and the shared state both show the
            // host as the device name.
            fragment.statusView.setDeviceText(this.reason);
            DeviceState.DEFAULT.connStatus = ConnStatus.CONN;
            DeviceState.DEFAULT.deviceName = this.reason;
            fragment.setButtonsVisible(true);
            return;
        }
        fragment.statusView.setConnStatus(ConnStatus.DISCONN);
        String text = fragment.getString(R.string.status_disconn);
        // Only a failed connect replaces the device line. A closed connection (status 3) leaves
        // it, and the shared name becomes the plain "disconnected" text.
        if (this.status == 2) {
            text = fragment.getString(R.string.net_connect_failed);
            fragment.statusView.setDeviceText(text);
        }
        fragment.setButtonsVisible(false);
        // The shared state is left alone while another page's connection is still up.
        ActiveComponent current = ActivityTracker.INSTANCE.component;
        // With no current component, or one that is down, the shared state follows this page. A
        // live connection elsewhere keeps it.
        if (current == null || !current.isConnected()) {
            DeviceState.DEFAULT.connStatus = ConnStatus.DISCONN;
            DeviceState.DEFAULT.deviceName = text;
        }
    }
}
