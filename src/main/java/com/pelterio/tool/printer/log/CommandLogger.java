package com.pelterio.tool.printer.log;

import android.util.Log;

import app.device.ActiveComponent;
import app.util.AbstractHelper;
import app.util.TabSelectedListener;
import events.ActivityTracker;

/**
 * Sends printer commands to the current connection and reports each one to the command log.
 */
public final class CommandLogger {

    /**
     * A single shared instance, so the listener set on it reaches every sender.
     */
    public static final CommandLogger INSTANCE = new CommandLogger();

    /** The command-log panel of the main screen; null while the panel is off. */
    public TabSelectedListener tipsCallback;

    public void setListener(TabSelectedListener listener) {
        this.tipsCallback = listener;
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Normalises a command written as "0x1F 0x1B,0x6A 02" (with or without 0x, comma or space
     * separated) to "1F 1B 6A 02".
     */
    public static String hexToCommand(String command) {
        StringBuilder hex = new StringBuilder();
        // Trimming first keeps a leading separator from producing an empty token. An empty command
        // still yields one empty token, which is skipped below.
        for (String token : command.trim().split("[\\s,]+")) {
            if (token.isEmpty()) {
                continue;
            }
            String digits = token.regionMatches(true, 0, "0x", 0, 2) ? token.substring(2) : token;
            // Each token is read as one hex number, so "0x6A" becomes "6A" and "2" becomes "02".
            // Non-hex text throws NumberFormatException.
            hex.append(String.format("%02X ", Integer.parseInt(digits, 16)));
        }
        return hex.toString().trim();
    }

    /**
     * Checks hex typed by the user ("1b40", "1B 40", "0x1B,0x40", and the other separators
     * AbstractHelper.hexStringToBytes skips) and returns it as "1B 40".
     * Throws IllegalArgumentException when it is not whole bytes of hex digits.
     */
    public String formatHex(String text) {
        // Removes "0x" and the ASCII and full-width separators, so "0x1B，0x40" leaves "1B40".
        String digits = text.replaceAll("0[xX]|[\\s,，;；.]", "");
        // An odd count is not whole bytes. For example, "1B4" is rejected.
        if (digits.isEmpty() || digits.length() % 2 != 0 || !digits.matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException("Not hex: " + text);
        }
        return AbstractHelper.toHexString(AbstractHelper.hexStringToBytes(digits));
    }

    /**
     * Writes the command's bytes to the current connection when it is connected, and reports the
     * command to the log either way.
     */
    public void sendCommand(String label, String hex) {
        byte[] data = AbstractHelper.hexStringToBytes(hex);
        ActiveComponent component = ActivityTracker.INSTANCE.component;
        // The command is not written when there is no connection, but it is still reported below.
        if (component != null && component.isConnected()) {
            component.write(data, data.length);
        }
        // Read once into a local variable, so a listener cleared in between cannot be called as
        // null.
        TabSelectedListener listener = this.tipsCallback;
        if (listener != null) {
            listener.onCommand(label, hex);
        }
    }

    private void sendSwitch(String label, int code, boolean on) {
        // For example, code 0x73 switched on becomes "1F 1B 73 01".
        sendCommand(label + (on ? " 开" : " 关"),
                hexToCommand(String.format("0x1F 0x1B 0x%02X 0x%02X", code, on ? 1 : 0)));
    }

    public void setSoundSwitch(boolean on) {
        sendSwitch("声音", 0x73, on);
    }

    public void setLightSwitch(boolean on) {
        sendSwitch("指示灯", 0x74, on);
    }

    public void setOthersSwitch(boolean on) {
        sendSwitch("其他开关1", 0x84, on);
    }

    public void setOthersSecondSwitch(boolean on) {
        sendSwitch("其他开关2", 0x85, on);
    }

    public void setGeneralSwitch(boolean on) {
        sendSwitch("通用开关1", 0x86, on);
    }

    public void setGeneralSecondSwitch(boolean on) {
        sendSwitch("通用开关2", 0x87, on);
    }

    /**
     * Sends the Wi-Fi network for the printer to join: SSID and password in the device charset,
     * each ending with 0x00, as the Bluetooth names are sent.
     */
    public void connectWifi(String ssid, String password) {
        String charsetName = AbstractHelper.getCharsetName();
        // hexToCommand reads each whitespace- or comma-separated token as one number. The 0x00
        // after each field ends that field.
        sendCommand("WiFi设置, SSID: " + ssid, hexToCommand("0x1F 0x1B 0x77 "
                + AbstractHelper.stringToHex(ssid, charsetName) + " 0x00 "
                + AbstractHelper.stringToHex(password, charsetName) + " 0x00"));
    }
}
