/*
 * A compound view that shows a device name, a status label and an action button. It inflates
 * device_status into itself. Callers set the texts directly, or pass a ConnStatus to switch the
 * button and the status labels together.
 */
package com.pelterio.tool.printer.ui.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelterio.tool.printer.R;

import app.util.ConnStatus;

public class DeviceStatusView extends ConstraintLayout {
    public final TextView deviceText;
    public final TextView actionButton;
    public final TextView statusText;

    public DeviceStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.device_status, this, true);
        this.deviceText = findViewById(R.id.deviceText);
        this.actionButton = findViewById(R.id.actionButton);
        this.statusText = findViewById(R.id.statusText);
    }

    public void setDeviceText(int stringResId) {
        // The colour is reset on every text update, so any earlier colour change does not carry
        // over.
        deviceText.setText(stringResId);
        // 强制恢复文字颜色
        deviceText.setTextColor(Color.BLACK);
    }

    public void setDeviceText(String text) {
        deviceText.setText(text);
        deviceText.setTextColor(Color.BLACK);
    }

    public void setStatusText(String text) {
        statusText.setText(text);
    }

    /**
     * Only ConnStatus.CONN enables the button. Every other value disables it and replaces the
     * device text with the disconnected string, without touching its colour.
     */
    public void setConnStatus(ConnStatus status) {
        // 根据状态更新UI（文字、按钮可用性）

        if (status == ConnStatus.CONN) {
            this.actionButton.setEnabled(true);
            statusText.setText(R.string.enable);
        } else {
            this.actionButton.setEnabled(false);
            statusText.setText(R.string.disable);
            deviceText.setText(R.string.status_disconn);
        }
    }
}
