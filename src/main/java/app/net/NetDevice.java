/*
 * Decodes a device reply datagram into a firmware version plus MAC, IPv4 address, mask and gateway
 * strings, and keeps the whole array as rawData.
 */
package app.net;

import app.util.AbstractHelper;

public final class NetDevice {
    public int firmwareVersion;
    public String macAddress;
    public String ipAddress;
    public String subnetMask;
    public String gateway;
    public String deviceName;
    public byte[] rawData;

    public static NetDevice parse(byte[] data) {
        // Replies under 26 bytes, which is where the gateway field ends, yield empty strings, a
        // null rawData and firmwareVersion 0.
        if (data.length < 26) {
            NetDevice emptyDevice = new NetDevice();
            emptyDevice.macAddress = "";
            emptyDevice.deviceName = "";
            emptyDevice.ipAddress = "";
            emptyDevice.subnetMask = "";
            emptyDevice.gateway = "";
            emptyDevice.rawData = null;
            return emptyDevice;
        }

        // This is a big-endian 16-bit value: bytes 0x01, 0x02 give 258.
        int firmwareVer = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        String macAddr = AbstractHelper.formatMacAt(data, 2);
        // The three IPv4 fields are four bytes each, at offsets 14, 18 and 22.
        String ipAddr = AbstractHelper.formatIpv4At(data, 14);
        String subnetMask = AbstractHelper.formatIpv4At(data, 18);
        String gateway = AbstractHelper.formatIpv4At(data, 22);
        
        NetDevice device = new NetDevice();
        device.deviceName = "";
        device.rawData = null;
        device.firmwareVersion = firmwareVer;
        device.macAddress = macAddr;
        device.ipAddress = ipAddr;
        device.subnetMask = subnetMask;
        device.gateway = gateway;
        // The MAC formatter applied at offset 8 replaces the empty default set above.
        device.deviceName = AbstractHelper.formatMacAt(data, 8);
        // The caller's array itself is kept, not a copy.
        device.rawData = data;
        
        return device;
    }

    @Override
    public final String toString() {
        return "NetDeviceInfo{firmwareVersion=" + this.firmwareVersion + ", macAddress='" + this.macAddress + "', ipAddress='" + this.ipAddress + "', subnetMask='" + this.subnetMask + "', gateway='" + this.gateway + "'}";
    }
}
