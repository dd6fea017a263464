/*
 * Connection status and writing for one printer link, chosen by kind: 0 routes to the shared
 * NetDeviceManager socket, and any other value to the UsbSerialManager port.
 */
package app.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import app.device.ActiveComponent;
import usb.serialprinter.UsbSerialManager;
import app.util.AbstractHelper;
import androidx.activity.ModeRunnable;

public final class StatusEvent extends ActiveComponent {
    // 连接类型：0 为网络连接，其余为 USB 串口
    public final int kind;

    /**
     * 构造方法：初始化父类和核心字段
     * @param kind 连接类型标识
     */
    public StatusEvent(int kind) {
        // 调用父类ActiveComponent的构造
        super(21);
        this.kind = kind;
    }

    @Override
    public final boolean isConnected() {
        switch (this.kind) {
            case 0:
                NetDeviceManager manager = NetDeviceManager.getInstance();
                Socket socket = (Socket) manager.socket;
                // Connected only while the socket exists, reports connected and is not closed; a
                // closed socket can still report connected.
                return socket != null && socket.isConnected() && !((Socket) manager.socket).isClosed();
            default:
                return UsbSerialManager.instance.isOpen();
        }
    }

    @Override
    public final void disconnect() {
        switch (this.kind) {
            case 0:
                // The close is forced, so the manager's callback gets code 3 with the host.
                NetDeviceManager.getInstance().close(true);
                break;
            default:
                UsbSerialManager.instance.closePort();
                break;
        }
    }

    /**
     * 分发写入操作：根据连接类型执行写入逻辑
     * @param data 待写入的字节数组
     * @param length 写入数据长度
     * @return USB 写入成功时返回写入长度，否则返回 -1
     */
    @Override
    public final int write(byte[] data, int length) {
        switch (this.kind) {
            case 0:
                // 网络设备写入逻辑：在新线程中发送
                NetDeviceManager manager = NetDeviceManager.getInstance();
                // Network sends run on a new thread given length, 2, the manager and data, and -1
                // comes back at once, so callers learn nothing of the outcome.
                new Thread(new ModeRunnable(length, 2, manager, data)).start();
                return -1;

            default:
                // USB串口写入逻辑
                UsbSerialManager usbManager = UsbSerialManager.instance;
                // Without an open port, or when the write throws IOException, the error is logged
                // and -1 returned.
                if (usbManager.port != null) {
                    try {
                        // 长度不同时只写入前 length 个字节
                        byte[] writeData = (length != data.length)
                                ? Arrays.copyOf(data, length) : data;

                        // Arrays.copyOf pads with zeros if length exceeds data.length; 2000 is
                        // passed as the write's second argument.
                        usbManager.port.write(writeData, 2000);
                        return length;
                    } catch (IOException e) {
                        // 写入失败日志
                        AbstractHelper.logError("写入USB串口数据失败: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    AbstractHelper.logError("USB串口未连接，无法写入数据");
                }
                return -1;
        }
    }
}
