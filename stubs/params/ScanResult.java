package params;

/**
 * Stand-in for the Wi-Fi scan entry of Espressif's BluFi client library (not served): one access
 * point the board found, as BlufiClient parses it from the board's Wi-Fi list answer.
 */
public final class ScanResult {

    public String ssid;
    public int rssi;

    @Override
    public String toString() {
        return "ssid: " + ssid + ", rssi: " + rssi;
    }
}
