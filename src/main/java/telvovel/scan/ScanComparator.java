/*
 * Orders scan results or byte arrays, picked by the sortMode fixed at construction: mode 0 casts
 * both arguments to ScanResult and every other mode to byte[], so callers must pass the matching
 * type.
 */
package telvovel.scan;

import android.bluetooth.le.ScanResult;

import com.espressif.espblufi.ui.SearchBleActivity;

import java.util.Comparator;

public final class ScanComparator implements Comparator {
    public final int sortMode;

    public ScanComparator(int i) {
        this.sortMode = i;
    }

    public final int compare(Object obj, Object obj2) {
        switch (this.sortMode) {
            case 0:
                ScanResult scanResult = (ScanResult) obj;
                ScanResult scanResult2 = (ScanResult) obj2;
                int i = SearchBleActivity.INIT_FLAG;
                // 按信号强度降序
                return Integer.valueOf(scanResult2.getRssi()).compareTo(scanResult.getRssi());
            default:
                // 先比较长度，长度相同时逐字节比较
                byte[] bArr = (byte[]) obj;
                byte[] bArr2 = (byte[]) obj2;
                // Shorter arrays sort first; equal lengths compare signed bytes in order, so {1,
                // 2} against {1, 5} returns -3.
                if (bArr.length == bArr2.length) {
                    for (int i2 = 0; i2 < bArr.length; i2++) {
                        byte b = bArr[i2];
                        byte b2 = bArr2[i2];
                        if (b != b2) {
                            return b - b2;
                        }
                    }
                    return 0;
                }
                return bArr.length - bArr2.length;
        }
    }
}
