package usbinfo;

/**
 * A serial port parsed from its label "COM n (VVVV-PPPP)": the zero-based port index within its
 * device, and the device's vendor and product ids.
 */
public final class UsbDeviceInfo {
    public int portIndex;
    /**
     * Taken from the VVVV and PPPP parts of the label.
     */
    public int vendorId;
    public int productId;
}
