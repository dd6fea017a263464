/*
 * Stand-in for UsbSerialProber of usb-serial-for-android (com.hoho.android.usbserial.driver),
 * which is not served to this build. Written from the app's calls: getDefaultProber() and
 * findAllDrivers(UsbManager). It recognises CDC-ACM devices only.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached serial devices. A CDC-ACM port is a communication interface (class 2,
 * subclass 2 = abstract control model) followed by a data interface (class 10) with a bulk OUT
 * endpoint; a device gives one driver holding one port per such pair.
 */
public final class UsbSerialProber {

    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    private static final int SUBCLASS_ACM = 2;

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /**
     * One driver for each attached device that has at least one CDC-ACM port.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /**
     * Only the CDC-ACM interface layout is checked here; the library's default prober also matches
     * FTDI, CP21xx, CH34x and Prolific chips by vendor and product ID.
     */
    private static UsbSerialDriver probeDevice(UsbDevice device) {
        UsbSerialDriver driver = new UsbSerialDriver(device);
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    && intf.getInterfaceSubclass() == SUBCLASS_ACM) {
                control = intf;
            } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && control != null) {
                UsbEndpoint writeEndpoint = null;
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = intf.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        writeEndpoint = endpoint;
                        break;
                    }
                }
                if (writeEndpoint != null) {
                    driver.ports.add(new UsbSerialPort(device, control, intf, writeEndpoint));
                    control = null;
                }
            }
        }
        return driver.ports.isEmpty() ? null : driver;
    }
}
