/*
 * Two flags, connecting and isConnected, decide through updateButtons which buttons are usable.
 * connect() sets connecting, a successful onGattReady sets isConnected, and onGattConnection
 * clears both on a drop. Requests go through a single BlufiClient, which is replaced on each
 * connect and closed in onDestroy. Results come back on the main thread via BlufiResultHandler,
 * and showMessage shows each one as a coloured line. Configure params go out to
 * ConfigureOptionsActivity with startActivityForResult and come back as a Serializable extra.
 */
package com.espressif.espblufi.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelterio.tool.printer.R;

import blufi.BlufiClient;
import blufi.BlufiLog;
import blufi.BlufiResultHandler;
import params.BlufiConfigureParams;

/**
 * BluFi device screen: connects to the board given as {@link #KEY_BLE_DEVICE}, sends the configure
 * params chosen in {@link ConfigureOptionsActivity}, asks for the device Wi-Fi list, status and
 * version, posts custom data, and shows every result as a line of text. The request buttons are
 * enabled only while the link is up.
 */
public class BlufiActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The extra must hold a BluetoothDevice, since onCreate reads it and calls getName on it
     * without a null check.
     */
    public static final String KEY_BLE_DEVICE = "key_ble_device";
    public static final String KEY_CONFIGURE_PARAM = "key_configure_param";
    /**
     * Matched in onActivityResult to pick out the configure form's answer.
     */
    private static final int REQUEST_CONFIGURE = 17;

    public final BlufiLog log = new BlufiLog(BlufiActivity.class);
    public Binding binding;
    /**
     * True from a successful onGattReady until onGattConnection reports a drop.
     */
    public boolean isConnected;
    /**
     * True from connect() until the link is ready or dropped; it keeps the connect button disabled
     * meanwhile.
     */
    private boolean connecting;
    private BluetoothDevice device;
    private BlufiClient blufiClient;
    private BlufiResultHandler resultHandler;

    /** The views of activity_blufi. */
    public static final class Binding {
        public final TextView titleText;
        public final Button connectButton;
        public final Button disconnectButton;
        public final Button configureButton;
        public final Button scanButton;
        public final Button statusButton;
        public final Button versionButton;
        public final EditText customDataInput;
        public final Button customDataButton;
        public final ScrollView messageScroll;
        public final LinearLayout messageList;

        Binding(Activity activity) {
            titleText = activity.findViewById(R.id.blufi_device_title);
            connectButton = activity.findViewById(R.id.blufi_connect_btn);
            disconnectButton = activity.findViewById(R.id.blufi_disconnect_btn);
            configureButton = activity.findViewById(R.id.blufi_configure_btn);
            scanButton = activity.findViewById(R.id.blufi_scan_btn);
            statusButton = activity.findViewById(R.id.blufi_status_btn);
            versionButton = activity.findViewById(R.id.blufi_version_btn);
            customDataInput = activity.findViewById(R.id.blufi_custom_data_input);
            customDataButton = activity.findViewById(R.id.blufi_custom_data_btn);
            messageScroll = activity.findViewById(R.id.blufi_message_scroll);
            messageList = activity.findViewById(R.id.blufi_message_list);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blufi);
        binding = new Binding(this);
        device = getIntent().getParcelableExtra(KEY_BLE_DEVICE);
        // A null or empty name falls back to the unknown-device text above the address.
        String name = device.getName();
        binding.titleText.setText((TextUtils.isEmpty(name) ? getString(R.string.blufi_device_unknown) : name)
                + "\n" + device.getAddress());
        // One handler for the activity's lifetime; each client made in connect() gets this same
        // instance.
        resultHandler = new BlufiResultHandler(this);
        binding.connectButton.setOnClickListener(this);
        binding.disconnectButton.setOnClickListener(this);
        binding.configureButton.setOnClickListener(this);
        binding.scanButton.setOnClickListener(this);
        binding.statusButton.setOnClickListener(this);
        binding.versionButton.setOnClickListener(this);
        binding.customDataButton.setOnClickListener(this);
        // Both flags start false, so only the connect button is enabled at first.
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the reference cleared, any result still queued on the main thread skips this
        // destroyed screen.
        resultHandler.activityRef = null;
        if (blufiClient != null) {
            blufiClient.close();
            blufiClient = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == binding.connectButton) {
            connect();
        } else if (v == binding.disconnectButton) {
            // This only closes the client. The flags and buttons are changed by onGattConnection,
            // not by this click.
            blufiClient.close();
        } else if (v == binding.configureButton) {
            startActivityForResult(new Intent(this, ConfigureOptionsActivity.class), REQUEST_CONFIGURE);
        } else if (v == binding.scanButton) {
            // Enabled again when the answer arrives (ModeRunnable case 4)
            binding.scanButton.setEnabled(false);
            blufiClient.requestDeviceWifiScan();
        } else if (v == binding.statusButton) {
            binding.statusButton.setEnabled(false);
            blufiClient.requestDeviceStatus();
        } else if (v == binding.versionButton) {
            binding.versionButton.setEnabled(false);
            blufiClient.requestDeviceVersion();
        } else if (v == binding.customDataButton) {
            String text = binding.customDataInput.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                // Encodes with the platform default charset; an empty field sends nothing.
                blufiClient.postCustomData(text.getBytes());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isConnected is checked when the form returns, so params that come back after the link
        // dropped are discarded.
        if (requestCode == REQUEST_CONFIGURE && resultCode == RESULT_OK && data != null && isConnected) {
            BlufiConfigureParams params = (BlufiConfigureParams) data.getSerializableExtra(KEY_CONFIGURE_PARAM);
            // Disabled until onConfigureResult enables it again, and then only if the link is
            // still up.
            binding.configureButton.setEnabled(false);
            showMessage(this, "Post configure params", false);
            blufiClient.configure(params);
        }
    }

    private void connect() {
        // Closing the previous client first keeps a single client open before a new one is made.
        if (blufiClient != null) {
            blufiClient.close();
        }
        connecting = true;
        // The buttons update before the connect call, so the connect button is already disabled
        // while the attempt runs.
        updateButtons();
        showMessage(this, "Connecting " + device.getAddress(), false);
        blufiClient = new BlufiClient(this, device);
        blufiClient.setBlufiCallback(resultHandler);
        blufiClient.connect();
    }

    /** Connect while idle; every request only while connected. */
    private void updateButtons() {
        binding.connectButton.setEnabled(!isConnected && !connecting);
        binding.disconnectButton.setEnabled(isConnected);
        binding.configureButton.setEnabled(isConnected);
        binding.scanButton.setEnabled(isConnected);
        binding.statusButton.setEnabled(isConnected);
        binding.versionButton.setEnabled(isConnected);
        binding.customDataButton.setEnabled(isConnected);
    }

    public void onGattConnection(int status, boolean connected) {
        // A connect event changes no flag. Requests stay disabled until onGattReady confirms the
        // services.
        if (connected) {
            showMessage(this, "Connected " + device.getAddress(), false);
            return;
        }
        isConnected = false;
        connecting = false;
        // Status 0 gives the plain text. Any other code is appended, e.g. status 8 gives
        // "Disconnected <address>, status=8".
        showMessage(this, status == 0 ? "Disconnected " + device.getAddress()
                : "Disconnected " + device.getAddress() + ", status=" + status, false);
        updateButtons();
    }

    public void onGattReady(boolean ready) {
        // connecting ends either way. On failure the client is closed and isConnected is left as
        // it was.
        connecting = false;
        if (ready) {
            isConnected = true;
            showMessage(this, "Discover service and characteristics success", false);
        } else {
            showMessage(this, "Discover service and characteristics failed", false);
            blufiClient.close();
        }
        updateButtons();
    }

    public void onConfigureResult(int status) {
        showMessage(this, status == 0 ? "Post configure params complete"
                : "Post configure params failed, code=" + status, status == 0);
        binding.configureButton.setEnabled(isConnected);
    }

    public void onCustomDataReceived(int status, byte[] data) {
        if (status == 0) {
            // Decoded with the platform default charset, the same charset onClick uses to encode
            // posted text.
            showMessage(this, "Receive custom data:\n" + new String(data), true);
        } else {
            showMessage(this, "Receive custom data error, code=" + status, false);
        }
    }

    /** Adds a line to the message list; notices (answers of the board) stand out in colour. */
    public static void showMessage(BlufiActivity activity, String text, boolean isNotice) {
        activity.log.info(text);
        TextView line = new TextView(activity);
        line.setText(text);
        line.setTextColor(ContextCompat.getColor(activity, isNotice ? R.color.blufi_notice : R.color.blufi_info));
        activity.binding.messageList.addView(line);
        ScrollView scroll = activity.binding.messageScroll;
        // Scrolling is posted so it runs after the new line is laid out; scrolling at once would
        // stop short of it.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }
}
