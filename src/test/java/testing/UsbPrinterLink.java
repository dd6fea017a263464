package testing;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pelterio.tool.printer.MainActivity;
import com.pelterio.tool.printer.R;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import app.printer.page.UsbPrinterFragment;
import events.ActivityTracker;
import printer.handlers.MainPagerAdapter;
import usb.glprinter.UsbDeviceScanner;

/**
 * The printer the settings and print tests talk to: a USB printer (Robolectric's USB shadows) connected
 * from the main screen's USB tab, which posts the connection to ActivityTracker as the app does.
 */
public final class UsbPrinterLink {

    /**
     * Clears the app's singletons so each test starts with no USB connection and no active
     * component.
     */
    public static void reset() {
        UsbDeviceScanner.INSTANCE.connection = null;
        UsbDeviceScanner.INSTANCE.target = null;
        UsbDeviceScanner.INSTANCE.usbManager = null;
        ActivityTracker.INSTANCE.component = null;
    }

    /** Starts the app, plugs in a printer (permission given) and connects it on the USB tab. */
    public static MainActivity startConnected() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Interface class 7 is the USB printer class, subclass 1 printer.
        UsbInterface printerClass = new UsbInterface(0, 0, null, 7, 1, 0);
        // Endpoint address 0x01 has bit 7 clear, so this is a bulk OUT endpoint, from host to
        // printer.
        printerClass.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new UsbInterface[]{printerClass});
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5011, 0, 0, 0,
                "Maker", "TP80", "1.0", new UsbConfiguration[]{config}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // true grants the app permission for the device, so no permission request intervenes.
        shadowOf(main.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(printer, true);
        // tab3 is the USB tab, the pager's third page (fragments[2]).
        main.findViewById(R.id.tab3).performClick();
        // Runs 1.1 s of posted work after the tab switch before Connect is pressed.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ((UsbPrinterFragment) ((MainPagerAdapter) main.viewPager.getAdapter()).fragments[2])
                .connectBtn.performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The bytes that reached the printer since the last call, as hex ("1F 1B 6C 03"). */
    public static String received() throws Exception {
        // Reading drains the stream, so each call returns only the bytes written since the
        // previous one, or "" when there are none.
        ShadowUsbDeviceConnection connection = Shadow.extract(UsbDeviceScanner.INSTANCE.connection);
        InputStream in = connection.getOutgoingDataStream();
        StringBuilder hex = new StringBuilder();
        while (in.available() > 0) {
            hex.append(String.format("%02X ", in.read()));
        }
        return hex.toString().trim();
    }

    private UsbPrinterLink() {
    }
}
