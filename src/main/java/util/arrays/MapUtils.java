/*
 * Builds maps from lists of Pair, sizing hash maps so the given count fits without rehashing.
 */
package util.arrays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import collections.CollectionsBase;
import util.core.Pair;

/**
 * 仅包含字典的一些方法
 */
public abstract class MapUtils extends CollectionsBase {

    /**
     * Negative counts come back unchanged and small ones get one extra slot. Otherwise dividing by
     * the 0.75 load factor lets n entries fit without a resize, so 6 gives 9. From 2^30 up, the
     * result saturates at Integer.MAX_VALUE.
     */
    public static int calculateCapacity(int i) {
        if (i >= 0) {
            if (i < 3) {
                return i + 1;
            }
            if (i < 1073741824) {
                return (int) ((i / 0.75f) + 1.0f);
            }
            return Integer.MAX_VALUE;
        }
        return i;
    }

    public static Map toMap(ArrayList arrayList) {
        Map map = MapsKt.emptyMap();
        int size = arrayList.size();
        if (size != 0) {
            if (size != 1) {
                // Insertion order is kept, and a repeated key keeps its latest value.
                LinkedHashMap linkedHashMap = new LinkedHashMap(calculateCapacity(arrayList.size()));
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Pair pair = (Pair) it.next();
                    linkedHashMap.put(pair.first, pair.second);
                }
                return linkedHashMap;
            }
            // A single pair becomes an immutable singleton map, and an empty list returns the
            // shared empty map.
            Pair pair2 = (Pair) arrayList.get(0);
            Intrinsics.checkNotNullParameter(pair2, "pair");
            Map singletonMap = Collections.singletonMap(pair2.first, pair2.second);
            Intrinsics.checkNotNullExpressionValue(singletonMap, "singletonMap(pair.first, pair.second)");
            return singletonMap;
        }
        return map;
    }
}
