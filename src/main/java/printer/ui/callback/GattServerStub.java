package printer.ui.callback;

import android.bluetooth.BluetoothGattServerCallback;

// 空的 GATT 服务端回调，不处理任何事件
public final class GattServerStub extends BluetoothGattServerCallback {
}
