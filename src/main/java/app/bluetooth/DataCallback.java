package app.bluetooth;

/**
 * Receiver of data read from the classic link (BluetoothIoManager.dataCallback). The app only
 * writes to the printer, so nothing is read and the interface has no member yet.
 */
public interface DataCallback {
}
