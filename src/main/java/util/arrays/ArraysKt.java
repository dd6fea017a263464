/*
 * Copies a slice of one object array into another.
 */
package util.arrays;

import kotlin.jvm.internal.Intrinsics;
import collections.CollectionsBase;

public abstract class ArraysKt extends CollectionsBase {

	// 将当前数组中指定范围的数据copy到目标数组
    public static final void copyInto(Object[] objArr, Object[] objArr2, int i2, int i5, int i6) {
        Intrinsics.checkNotNullParameter(objArr, "<this>");
        Intrinsics.checkNotNullParameter(objArr2, "destination");
        // Copies the source range [i5, i6) to the destination from i2; i5=2, i6=5 moves three
        // elements.
        System.arraycopy(objArr, i5, objArr2, i2, i6 - i5);
    }
}
