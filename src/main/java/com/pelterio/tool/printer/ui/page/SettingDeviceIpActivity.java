/*
 * Shows and edits a network printer's address settings. The device arrives as a byte array in the
 * intent extra net_deivce and is decoded by NetDevice.parse. loadDevice splits the dotted IP, mask
 * and gateway into four fields each and the colon-separated MAC into six. readFields joins a group
 * of fields back into a dotted string.
 */
package com.pelterio.tool.printer.ui.page;

import base.BaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.pelterio.tool.printer.R;

import java.util.Objects;

import app.net.NetDevice;

import printer.ui.callback.IpSettingClickListener;
import printer.ui.callback.GeneralClickListener;

public class SettingDeviceIpActivity extends BaseActivity {
    public NetDevice netDevice;
    /**
     * Each array lists the EditTexts of one address in display order; fillFields and readFields
     * index them by position.
     */
    public final int[] ipFieldIds = {R.id.ip_1_et, R.id.ip_2_et, R.id.ip_3_et, R.id.ip_4_et};
    public final int[] maskFieldIds = {R.id.mask_1_et, R.id.mask_2_et, R.id.mask_3_et, R.id.mask_4_et};
    public final int[] gatewayFieldIds = {R.id.gateway_1_et, R.id.gateway_2_et, R.id.gateway_3_et, R.id.gateway_4_et};
    public final int[] macFieldIds = {R.id.mac_1_et, R.id.mac_2_et, R.id.mac_3_et, R.id.mac_4_et, R.id.mac_5_et, R.id.mac_6_et};

    public SettingDeviceIpActivity() {
        super(1);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_printer_ip_page);
        findViewById(R.id.set_btn_fl).setOnClickListener(new IpSettingClickListener(this, 0));
        findViewById(R.id.save_ip_btn).setOnClickListener(new IpSettingClickListener(this, 1));
        GeneralClickListener editTextClick = new GeneralClickListener(0);
        findViewById(R.id.ip_board_ll).setClickable(true);
        findViewById(R.id.ip_board_ll).setOnClickListener(editTextClick);
        findViewById(R.id.net_mask_board_ll).setClickable(true);
        findViewById(R.id.net_mask_board_ll).setOnClickListener(editTextClick);
        loadDevice(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadDevice(intent);
    }

    /**
     * A null intent falls back to getIntent; without the extra, every field keeps its content.
     */
    public final void loadDevice(Intent intent){
        if(intent == null) {
            intent = getIntent();
        }
        byte[] deviceData = intent == null ? null : intent.getByteArrayExtra("net_deivce");
        if(deviceData != null) {
            netDevice = NetDevice.parse(deviceData);
            Objects.toString(netDevice);
            this.fillFields(netDevice.ipAddress, ipFieldIds);
            this.fillFields(netDevice.subnetMask, maskFieldIds);
            this.fillFields(netDevice.gateway, gatewayFieldIds);
            if(netDevice.macAddress != null) {
                String[] macParts = netDevice.macAddress.split(":");
                // A MAC that does not split into exactly six parts leaves the MAC fields
                // unchanged.
                if (macParts.length == 6) {
                    for (int i = 0; i < 6; i++) {
                        ((EditText) findViewById(macFieldIds[i])).setText(macParts[i] == null ? "" : macParts[i]);
                    }
                }
            }
        }
    }
public final void fillFields(String addr, final int[] ids){
    if(addr == null) return ;
    final String[] parts = addr.split("\\.");
    if(parts.length != 4) return ;
    for(int i = 0; i < 4; i++) {
        ((EditText)findViewById(ids[i])).setText(parts[i] == null ? "" : parts[i]);
    }
}
    public static String readFields(SettingDeviceIpActivity act, int[] fieldIds) {
        String ipAddress = "";
        for (int i = 0; i < fieldIds.length; i++) {
            EditText editText = (EditText) act.findViewById(fieldIds[i]);
            ipAddress += editText.getText().toString().trim();
            ipAddress += ".";
        }
        ipAddress = ipAddress.substring(0, ipAddress.length() - 1);
        return ipAddress;
    }
}
