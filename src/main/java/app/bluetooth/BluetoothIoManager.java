/*
 * Holds the state for classic Bluetooth (SPP over RFCOMM): the adapter, the socket and its
 * streams, the connected and discovering flags, and the listener that receives results.
 * getInstance builds the singleton and its executors. Connect and discovery tasks run on the
 * worker pool, and writes run on the single-thread writer. Tasks post their outcomes to the
 * main-looper handler, which forwards them to the listener. Tasks such as ConnectTask and
 * WriteTask read and write these public fields directly.
 */
package app.bluetooth;

import task.DiscoveryTask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import permission.UsbPermissionHolder;

import app.printer.page.PrinterStatusNotifier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import printer.ui.callback.BluetoothScanCallback;

import ui.compat.BluetoothDeviceHolder;

public final class BluetoothIoManager {
    // 单例模式
    public static BluetoothIoManager instance;
    // 蓝牙适配器
    public BluetoothAdapter adapter;
    // 蓝牙SOCKET
    public BluetoothSocket socket;
    // 连接状态
    public boolean connected;
    // 输入流
    public InputStream inputStream;
    // 输出流，用于发送数据
    public OutputStream outputStream;
    // 监听器
    public PrinterStatusNotifier listener;
    public BluetoothIoManager(){}
    // 传统蓝牙UUID
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public Context context;
    public boolean discovering;
    public ExecutorService workers;
    public ExecutorService writer;
    public Handler handler;

    /**
     * 获取单例实例，同步安全
     * @return 单例实例
     */
    public synchronized static BluetoothIoManager getInstance() {
        if (instance == null) {
            instance = new BluetoothIoManager();
            instance.connected = false; // 初始状态为未连接
            instance.discovering=false;
            //使用线程池
            instance.workers = Executors.newFixedThreadPool(10);
            // Using a single thread means queued writes reach the output stream one at a time, in
            // the order they were submitted.
            instance.writer = Executors.newFixedThreadPool(1);
            // Bound to the main looper, so results posted by connect and write tasks run on the UI
            // thread.
            instance.handler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    public BluetoothScanCallback bleHelper;
    public UsbPermissionHolder gattCallbackHolder;
    public BluetoothStateReceiver stateReceiver;
    public DataCallback dataCallback;

    /**
     * 在工作线程池中执行任务
     * @param enable 传给任务的开关参数
     */
    public final void startDiscovery(boolean enable){
        DiscoveryTask task = new DiscoveryTask(this, enable);
        // This returns at once, and the discovery work runs on one of the ten worker threads.
        workers.execute(task);
    }
    /**
     * 停止设备发现
     */
    public final void stopDiscovery(){
        final BluetoothIoManager bluetoothIoManager = this;
        // This is a no-op when there is no adapter or no discovery is marked as running.
        if(bluetoothIoManager.adapter!=null&&bluetoothIoManager.discovering){
            try {
                //没有扫描权限时直接返回
                Context context = bluetoothIoManager.context;
                // If the scan permission is missing, this returns with discovering still true.
                if (!BluetoothDeviceHolder.hasBluetoothScanPermission(context)) {
                    return;
                }
                BluetoothAdapter adapter = bluetoothIoManager.adapter;
                adapter.cancelDiscovery();
                // The flag is cleared only after cancelDiscovery returns. If it throws, the
                // exception is swallowed and discovering stays true.
                bluetoothIoManager.discovering=false;
            } catch (Exception e) {
                String msg = e.getMessage();
            }

        }
    }
}
