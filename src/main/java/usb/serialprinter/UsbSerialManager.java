/*
 * Lists the USB serial ports found by the usb-serial-for-android prober as strings of the form COM
 * n (VVVV-PPPP). It parses such strings back into a port index and vendor and product ids, checks
 * or requests USB permission for the matching device, and closes the open port. listPorts and
 * parsePortPath form the two ends of that string format. checkPermission and findDevice resolve a
 * device by vendor and product id alone, taking the first driver that matches. usbManager must be
 * assigned before any lookup, and permissionReceiver is shared with UsbPermissionReceiver, which
 * clears it when the answer arrives.
 */
package usb.serialprinter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import usbinfo.UsbDeviceInfo;
import app.util.AbstractHelper;
import androidx.fragment.app.FragmentActivity;
import ui.compat.BluetoothDeviceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * USB串口管理器
 * 功能：封装USB串口操作，提供串口列举、权限检查与请求、关闭等操作
 */
public final class UsbSerialManager {
    // ==================== 实例 ====================
    /** 单例实例 */
    public static final UsbSerialManager instance = new UsbSerialManager();

    // ==================== USB设备相关 ====================
    /** USB串口设备驱动实例 */
    public UsbSerialPort port;
    /** USB管理器，用于操作USB设备 */
    public UsbManager usbManager;
    /** USB串口路径，格式：COM x (VendorId-ProductId) */
    public String portPath;

    /**
     * Set by requestPermission while an answer is pending; cleared by UsbPermissionReceiver when
     * it arrives, or by requestPermission if registration fails.
     */
    public UsbPermissionReceiver permissionReceiver = null;

    /**
     * 解析USB串口路径，提取端口信息
     * @param portPath 端口路径，格式：COM x (VendorId-ProductId)
     * @return 解析成功返回UsbDeviceInfo对象，失败返回null
     */
    public static UsbDeviceInfo parsePortPath(String portPath) {
        // Trace: "COM 2 (00AB-0C01)" gives the number text "2", so portIndex 1, and the id text
        // "00AB-0C01", so vendorId 171 and productId 3073. Any exception, including a null path or
        // non-numeric text, is logged and yields null.
        try {
            if (!portPath.startsWith("COM ")) {
                AbstractHelper.logError("无效的USB串口路径格式: " + portPath);
                return null;
            }

            int vendorProductStart = portPath.indexOf(" (");
            if (vendorProductStart == -1) {
                AbstractHelper.logError("无效的USB串口路径格式: " + portPath);
                return null;
            }

            // 提取COM端口号
            int portIndex = Integer.parseInt(portPath.substring(4, vendorProductStart).trim()) - 1;
            // The number is 1-based in the text and stored 0-based, so "COM 0" ends up here and is
            // rejected.
            if (portIndex < 0) {
                AbstractHelper.logError("无效的COM端口号: " + (portIndex + 1));
                return null;
            }

            // 提取Vendor ID和Product ID
            String vendorProductStr = portPath.substring(vendorProductStart + 2, portPath.length() - 1);
            int hyphenIndex = vendorProductStr.indexOf("-");
            if (hyphenIndex == -1) {
                AbstractHelper.logError("无效的USB串口路径格式: " + portPath);
                return null;
            }

            String vendorIdStr = vendorProductStr.substring(0, hyphenIndex);
            String productIdStr = vendorProductStr.substring(hyphenIndex + 1);

            // Both ids are read as hexadecimal, the same base listPorts writes with %04X.
            int vendorId = Integer.parseInt(vendorIdStr, 16);
            int productId = Integer.parseInt(productIdStr, 16);

            UsbDeviceInfo deviceInfo = new UsbDeviceInfo();
            deviceInfo.portIndex = portIndex;
            deviceInfo.vendorId = vendorId;
            deviceInfo.productId = productId;
            return deviceInfo;

        } catch (Exception e) {
            AbstractHelper.logError("解析串口路径失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 检查USB设备权限
     * @param portPath 串口路径
     * @return 有权限返回true，无权限返回false
     */
    public final boolean checkPermission(String portPath) {
        // Returns false rather than throwing when usbManager is unset, the path cannot be parsed,
        // no driver matches or the lookup throws.
        if(usbManager==null){
            AbstractHelper.logError("UsbManager未初始化，请先调用init方法");
            return false;
        }

        try {
            // 解析串口路径，提取VendorId和ProductId
            UsbDeviceInfo deviceInfo = parsePortPath(portPath);
            if (deviceInfo == null) {
                return false;
            }

            int productId = deviceInfo.productId;
            int vendorId = deviceInfo.vendorId;

            // 通过Vendor ID和Product ID查找USB设备
            UsbSerialProber prober = UsbSerialProber.getDefaultProber();
            List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

            // The first driver whose device has the same vendor and product id decides the answer;
            // portIndex plays no part.
            for (UsbSerialDriver driver : drivers) {
                UsbDevice device = driver.getDevice();

                if (device.getVendorId() == vendorId &&
                        device.getProductId() == productId) {
                    return usbManager.hasPermission(device);
                }
            }
            AbstractHelper.logError("未找到匹配的USB设备: VendorId=" + vendorId + ", ProductId=" + productId);

        } catch (Exception e) {
            AbstractHelper.logError("检查USB设备权限失败: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }


    /**
     * 关闭串口
     */
    public final void closePort() {
        // Does nothing when no port is open; otherwise both fields are cleared even if close
        // throws.
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                AbstractHelper.logError("关闭USB串口失败: " + e.getMessage());
                e.printStackTrace();
            }
            port = null;
            portPath = null;
        }
    }

    /**
     * 查找USB设备
     * @param deviceInfo 设备信息
     * @return USB设备实例，未找到返回null
     */
    public final UsbDevice findDevice(UsbDeviceInfo deviceInfo) {
        // Requires usbManager to be set and deviceInfo to be non-null; returns the device of the
        // first driver matching both ids, ignoring portIndex.
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

        for (UsbSerialDriver driver : drivers) {
            UsbDevice device = driver.getDevice();
            if (device.getVendorId() == deviceInfo.vendorId &&
                    device.getProductId() == deviceInfo.productId) {
                return device;
            }
        }

        return null;
    }


    /**
     * 列出所有可用的USB串口
     * @return 可用串口列表
     */
    public final ArrayList<String> listPorts() {
        // The result is empty, never null, when usbManager is unset or the prober finds no
        // drivers.
        ArrayList<String> portList = new ArrayList<>();

        if(usbManager==null){
            AbstractHelper.logError("UsbManager未初始化，请先调用init方法");
            return portList;
        }


        usbManager.getDeviceList().size();

        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            return portList;
        }
        for (UsbSerialDriver driver : drivers) {
            UsbDevice device = driver.getDevice();
            int portCount = driver.getPorts().size();
            for (int i = 0; i < portCount; i++) {
                // 端口号在每个驱动内从1开始编号
                String vendorProductInfo = String.format("COM %d (%04X-%04X)", i + 1, device.getVendorId(), device.getProductId());
                portList.add(vendorProductInfo);

            }
        }
        return portList;
    }


    /**
     * 检查串口是否打开
     * @return 串口已打开返回true，否则返回false
     */
    public final boolean isOpen() {
        return port != null;
    }

    /**
     * The result reaches callback through the registered UsbPermissionReceiver, or directly as
     * (null, false) when the PendingIntent cannot be created.
     */
    public final void requestPermission(FragmentActivity activity, UsbDevice usbDevice, BluetoothDeviceHolder callback) {

        UsbPermissionReceiver permissionReceiver = new UsbPermissionReceiver(this, usbDevice, callback);
        // Stored so the receiver can find and unregister it through this field when the answer
        // arrives.
        this.permissionReceiver = permissionReceiver;

        IntentFilter filter = new IntentFilter("com.example.tool.printer.USB_PERMISSION");

        try {
            if (Build.VERSION.SDK_INT >= 31) {
                activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(permissionReceiver, filter);
            }
        } catch (Exception e) {
            AbstractHelper.logError("注册USB权限广播接收器失败: " + e.getMessage());
            e.printStackTrace();
            this.permissionReceiver = null;
        }

        PendingIntent pendingIntent = null;
        try {
            Intent permissionIntent = new Intent("com.example.tool.printer.USB_PERMISSION");
            // Naming the package keeps the broadcast inside this app; from API 31 the
            // PendingIntent is made mutable so the system can add the device and grant extras that
            // the receiver reads.
            permissionIntent.setPackage(activity.getPackageName());

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }

            pendingIntent = PendingIntent.getBroadcast(activity, 0, permissionIntent, flags);
        } catch (Exception e) {
            AbstractHelper.logError("创建权限PendingIntent失败: " + e.getMessage());
        }

        if (pendingIntent != null) {
            usbManager.requestPermission(usbDevice, pendingIntent);
        } else {
            // callback is called directly here, so it must be non-null on this path.
            callback.onUsbDeviceChanged(null, false);
        }
    }
}
