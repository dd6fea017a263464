/*
 * Removes duplicate SSIDs from Wi-Fi scan results against one shared list. test rejects a result
 * whose SSID is empty or already present, and accept appends one. CallbackDispatcher pairs one
 * instance of each role over the same LinkedList, so each kept result is added before the next one
 * is tested.
 */
package telvovel.scan;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

/**
 * Filter and accumulator for Wi-Fi scan results.
 *
 *  - {@code test(Object)}: passes a ScanResult with a non-empty SSID that
 *    {@link #list} does not hold yet.
 *  - {@code accept(Object)}: appends a ScanResult to {@link #list}.
 */
public final class ScanResultFilter implements Predicate, Consumer {

    /**
     * Every kind runs the same test, and accept never reads kind.
     */
    private static final int DECLINE_SSID = 0;

    public final int kind;
    public final List list;

    public ScanResultFilter(LinkedList list, int kind) {
        this.kind = kind;
        this.list = list;
    }

    @Override
    public void accept(Object value) {
        list.add((ScanResult) value);
    }

    @Override
    public boolean test(Object v) {
        List list0 = this.list;
        ScanResult scanResult = (ScanResult) v;
        // Starts false so a null or empty SSID is rejected.
        boolean result = false;
        switch (kind) {
            case DECLINE_SSID:
                if (!TextUtils.isEmpty(scanResult.SSID)) {
                    for (ScanResult scanResult2 : (List<ScanResult>) list0) {
                        if (scanResult2.SSID.equals(scanResult.SSID)) {
                            result = true;
                            break;
                        }
                    }
                    // Example: with A in the list, a second A finds a match and returns false,
                    // while B finds none and returns true.
                    result = !result;
                }
                break;

            default:
                if (!TextUtils.isEmpty(scanResult.SSID)) {
                    for (ScanResult scanResult3 : (List<ScanResult>) list0) {
                        if (scanResult3.SSID.equals(scanResult.SSID)) {
                            result = true;
                            break;
                        }
                    }
                    result = !result;
                }
                break;
        }
        return result;
    }
}
