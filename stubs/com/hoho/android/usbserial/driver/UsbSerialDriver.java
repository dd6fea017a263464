/*
 * Stand-in for UsbSerialDriver of usb-serial-for-android (com.hoho.android.usbserial.driver),
 * which is not served to this build. Written from the app's calls: getDevice() and getPorts().
 * Built by UsbSerialProber for a CDC-ACM device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * One attached serial device and its ports, in interface order.
 */
public final class UsbSerialDriver {

    private final UsbDevice device;
    final List<UsbSerialPort> ports = new ArrayList<>();

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
