package params;

/**
 * Stand-in for the status answer of Espressif's BluFi client library (not served), as BlufiClient
 * parses it from the board's status frame. A field the board does not send keeps its default
 * (null, or -1 for the numbers).
 */
public final class DeviceStatus {

    /** 0 NULL, 1 Station, 2 SoftAP, 3 Station/SoftAP. */
    public int opMode = -1;
    /** 0 means the station is connected to its Wi-Fi. */
    public int staNowConnect = -1;
    public String staBssid;
    public String staSsid;
    public String staPassword;

    /** 0 OPEN, 1 WEP, 2 WPA, 3 WPA2, 4 WPA/WPA2. */
    public int softApSecurity = -1;
    public String softApSsid;
    public String softApPassword;
    public int softApChannel = -1;
    public int softApMaxConnections = -1;
    public int softApCurrentConnections = -1;
}
