package params;

import java.io.Serializable;

/**
 * Stand-in for the configure params of Espressif's BluFi client library (not served): what
 * ConfigureOptionsActivity fills in and BlufiClient.configure sends to the board.
 */
public final class BlufiConfigureParams implements Serializable {

    /** Op mode: 0 NULL, 1 Station, 2 SoftAP, 3 Station/SoftAP. */
    public int opMode;

    /** Station SSID as raw bytes (the scan result's octets or the typed text in UTF-8). */
    public byte[] staSsid;
    public String staPassword;

    /** SoftAP security: 0 OPEN, 1 WEP, 2 WPA, 3 WPA2, 4 WPA/WPA2. */
    public int softApSecurity;
    public String softApSsid;
    public String softApPassword;
    public int softApChannel;
    public int softApMaxConnection;
}
