/*
 * Immutable two-value holder whose equality, hash and text form all come from both components,
 * with nulls allowed in either.
 */
package util.core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * 表示一个普通的包含两个共享值的键值对。
 * @param <First> 第一个值的类型
 * @param <Second> 第二个值的类型
 */
public final class Pair<First, Second> implements Serializable {
    /**
     * 返回第一个值。
     */
    public final First first;

    /**
     * 返回第二个值。
     */
    public final Second second;

    public Pair(First first, Second second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> supposedPair = (Pair<?, ?>) other;
        // areEqual treats two nulls as equal and otherwise uses equals.
        if (!Intrinsics.areEqual(this.first, supposedPair.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.second, supposedPair.second)) {
            return false;
        }

        return true;
    }

    public final int hashCode() {
        First first = this.first;
        // Nulls hash to 0, so for ("a", null) the result is 97 * 31 = 3007; both fields take part,
        // which keeps the hash consistent with equals.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        Second second = this.second;
        result += second == null ? 0 : second.hashCode();

        return result;
    }

    public final String toString() {
        // Null components print as null, for example (a, null).
        return "(" + this.first + ", " + this.second + ")";
    }
}
