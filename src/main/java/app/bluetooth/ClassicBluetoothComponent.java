/*
 * Puts three transports behind the ActiveComponent interface, selected by mode: 0 uses the BLE
 * singleton, 1 uses the classic SPP singleton, and any other value uses the USB scanner. write
 * returns -1 on failure. BLE returns the requested length after all chunks are sent. Classic
 * returns it as soon as the data is queued. USB returns the count reported by bulkTransfer.
 */
package app.bluetooth;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.device.ActiveComponent;

import usb.glprinter.UsbDeviceEntry;
import usb.glprinter.UsbDeviceScanner;

/**
 * 按模式（0：BLE，1：经典蓝牙，其他：USB）提供连接状态、断开和写入操作
 */
public final class ClassicBluetoothComponent extends ActiveComponent {
    public ClassicBluetoothComponent(int mode){
        super(21);
        this.mode = mode;
    }
    public final int mode;
    @Override
    public boolean isConnected() {
        switch (mode){
            case 0:{
                BluetoothConnectionManager instance = BluetoothConnectionManager.getInstance();
                // BLE counts as connected only when all of these hold: auto-reconnect is enabled,
                // the link is up, and a non-busy device with a profile is recorded.
                return instance.autoReconnect
                        &&
                        instance.connected
                        &&
                        instance.connectInfo != null && !instance.connectInfo.busy && instance.connectInfo.profile != null;
            }
            case 1: {
                BluetoothIoManager instance = BluetoothIoManager.getInstance();
                return instance.connected;
            }
            default: {
                UsbDeviceScanner instance = UsbDeviceScanner.INSTANCE;
                return
                        instance.connection != null
                                &&
                                instance.target != null;
            }
        }
    }
    @Override
    public void disconnect() {
        switch (mode){
            case 0:{
                BluetoothConnectionManager instance = BluetoothConnectionManager.getInstance();
                instance.disconnect();
                break;
            }
            case 1: {
                try {
                    BluetoothIoManager instance = BluetoothIoManager.getInstance();
                    // For classic mode this submits a DiscoveryTask with true to the worker pool.
                    // Any exception is swallowed.
                    instance.startDiscovery(true);
                } catch (Exception e) {
                    String msg = e.getMessage();
                }
                break;
            }
            default:
                UsbDeviceScanner.INSTANCE.disconnect("");
                break;
        }
    }
    @Override
    public int write(byte[] bytes, int length) {
        switch (mode){
            case 0:{
                BluetoothConnectionManager instance = BluetoothConnectionManager.getInstance();
                //根据length截取byte数组
                if(length<bytes.length){
                    byte[] croppedData = new byte[length];
                    System.arraycopy(bytes, 0, croppedData, 0, length);
                    bytes = croppedData;
                }
                // Payloads over 100 bytes are sent in 100-byte chunks. For example, 250 bytes go
                // out as 100, 100 and 50 from offsets 0, 100 and 200, and the loop ends when
                // offset reaches 300.
                int LENGTH = 100;
                boolean sendSuccess = true;
                if(bytes.length>LENGTH){
                    int totalLength = bytes.length;//远程传输总长度
                    double lengthDouble = (double)totalLength;
                    double round = Math.ceil(lengthDouble/100);//总循环数
                    int offset = 0;
                    while (offset < totalLength){
                        //每次切割最长不超过100，或者剩余数据长度

                        int length_ = Math.min(LENGTH, totalLength - offset);
                        byte[] data = new byte[length_];
                        System.arraycopy(bytes, offset, data, 0, length_);
                        boolean r = false;
                        int re = 5;
                        // Each chunk gets up to 5 attempts, with a 100 ms sleep after each
                        // failure. This blocks the calling thread, and an interrupt is only
                        // printed.
                        while (!r&&re>0){
                            r = instance.bleClient.write(data);
                            if(!r){
                                re--;

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Once a chunk fails all 5 attempts, sending stops. Earlier chunks have
                        // already gone out.
                        if(!r){
                            sendSuccess = false;
                            break;
                        }
                        // This adds the full chunk size, so after a short last chunk offset passes
                        // totalLength and the loop ends.
                        offset += LENGTH;
                        int d = offset % 1000;
                        try {
                            // Each chunk is followed by a 5 ms pause before the next one.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    // Payloads of 100 bytes or fewer get a single write with no retry.
                    sendSuccess = instance.bleClient.write(bytes);
                }
                if(!sendSuccess){
                    length=-1;
                }
                break;
            }
            case 1: {
                boolean r=true;
                // The classic path only queues the bytes. The real write result arrives later as a
                // listener message, not in this return value.
                if(BluetoothIoManager.getInstance().connected)  {
                    try {
                        BluetoothIoManager instance = BluetoothIoManager.getInstance();
                        //根据length截取byte数组
                        if (length < bytes.length) {
                            bytes = java.util.Arrays.copyOf(bytes, length);
                        }
                        // connected is checked again and outputStream must be set. Otherwise, with
                        // a listener present, a type 0 WriteTask reports the unsent data on the
                        // main thread. With no listener, nothing is sent and length is still
                        // returned.
                        if (instance.connected && instance.outputStream != null) {
                            //在写入线程中写入数据
                            instance.writer.execute(new WriteTask(instance, bytes, 1));
                        } else if (instance.listener != null) {
                            instance.handler.post(new WriteTask(instance, bytes, 0));
                        }
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        r=false;
                    }
                }else {
                    r=false;
                }
                if(!r){
                    length=-1;
                }
                break;
            }
            default:{
                UsbDeviceScanner instance = UsbDeviceScanner.INSTANCE;
                UsbDeviceConnection connection = instance.connection;
                if(connection!=null){
                    UsbDeviceEntry target = instance.target;
                    if(target!=null&&target.device!=null){
                        UsbEndpoint endpoint = target.endpoint;
                        if(endpoint!=null){
                            // A timeout of 0 makes bulkTransfer wait without limit. It returns the
                            // bytes transferred, or a negative value on failure.
                            length = connection.bulkTransfer(endpoint,bytes,length,0);
                        }else {
                            //端点为空
                            length=-1;
                        }
                    }else {
                        //设备不存在
                        length=-1;
                    }
                }else {
                    //连接不存在
                    length=-1;
                }
                break;
            }
        }
        return length;
    }

}
