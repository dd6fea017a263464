/*
 * Holds one shared BLE connection: a Ble4Manager wired with its GATT callback, runnables, handlers
 * and the service and characteristic UUIDs, plus the connected and autoReconnect flags and the
 * current DeviceInfo. getInstance creates the instance lazily under the class lock. disconnect
 * asks the manager's BluetoothGatt to disconnect and then clears connected. Other code reads these
 * public fields directly to decide whether the BLE link is usable.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ble.Ble4Manager;
import ble.BleCallback;
import ble.BleRunnable;
import ble.GattCallback;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * 蓝牙连接管理器 单例
 */
public final class BluetoothConnectionManager {
    //单例
    public static BluetoothConnectionManager instance;
    public BluetoothConnectionManager(){
        Ble4Manager manager = new Ble4Manager();
        manager.scanning = false;
        // new Handler() with no arguments binds to the calling thread's Looper, so the first
        // getInstance call must come from a thread that has one, or this constructor throws.
        manager.handler = new Handler();
        manager.timeoutHandler = new Handler();
        manager.gattCallback = new GattCallback(manager);
        manager.scanStopRunnable = new BleRunnable(manager, 0);
        // Both service fields name the same service. Writes, notifications and reads use three
        // different characteristics in it.
        manager.serviceUuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
        manager.writeUuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
        manager.notifyUuid = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
        manager.readServiceUuid = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
        manager.readUuid = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
        manager.bleCallback = new BleCallback(0, manager);
        manager.connectRunnable = new BleRunnable(manager, 1);
        manager.timeoutRunnable = new BleRunnable(manager, 2);
        manager.retryRunnable = new BleRunnable(manager, 3);
        new ArrayList<>();
        // bleClient is final, so this single assignment in the constructor is the only place it
        // can be set.
        bleClient = manager;
        Executors.newFixedThreadPool(3);
        new Handler(Looper.getMainLooper());
    }

    //是否已连接
    public boolean connected = false;
    //是否需要重连
    public boolean autoReconnect = true;

    /**
     * 连接上下文
     */
    public DeviceInfo connectInfo;
    public final Ble4Manager bleClient;
    public Context context;

    /**
     * 断开连接
     */
    public final void disconnect(){
        try {
            // This does nothing unless connected is true, so calling disconnect twice is harmless.
            if(connected&&bleClient!=null){
                BluetoothGatt gatt = bleClient.bluetoothGatt;
                if (gatt == null) {
                    Log.e("BLEManager", "disConnectDevice-->bluetoothGatt == null");
                } else {
                    gatt.disconnect();
                }
                // connected is cleared even when bluetoothGatt was null and no disconnect request
                // was sent.
                connected=false;
            }
        } catch (Exception e) {
            String msg = e.getMessage();
        }
    }
    /**
     * Synchronized on the class, so two threads racing on first use still share one instance.
     */
    public synchronized static BluetoothConnectionManager getInstance() {
        if (instance == null) {
            instance = new BluetoothConnectionManager();
        }
        return instance;
    }
}
