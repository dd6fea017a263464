/*
 * Holds a value computed on first request by the stored initializer. A sentinel marks "not yet
 * computed", and double-checked locking on the instance itself makes concurrent callers run the
 * initializer once.
 */
package util.core;

import java.io.Serializable;

import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * 表示惰性初始化的值。
 * 默认情况下，惰性性质是线程安全的。
 */
public final class Lazy<T> implements Serializable {
    public Function0<? extends T> initializer;
    public volatile Object value;
    public final Object lock;

    public Lazy(Function0<? extends T> initializer) {
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        this.lock = this;
    }

    /**
     * 获取延迟值，首次调用时进行初始化
     */
    public final T getValue() {
        // Fast path: the volatile read skips locking once a value is stored.
        T t2 = (T) this.value;
        if (t2 != UNINITIALIZED_VALUE.INSTANCE) {
            return t2;
        }
        T t;
        synchronized (this.lock) {
            t = (T) this.value;
            if (t == UNINITIALIZED_VALUE.INSTANCE) {
                Function0<? extends T> initializer = this.initializer;
                Intrinsics.checkNotNull(initializer);
                t = initializer.invoke();
                this.value = t;
                // Dropping the initializer releases whatever it captured. If invoke throws, the
                // sentinel and the initializer both stay, so the next call retries.
                this.initializer = null;
            }
        }
        return t;
    }

    public final String toString() {
        T value = (T) this.value;
        if (!(value != UNINITIALIZED_VALUE.INSTANCE)) {
            return "Lazy value not initialized yet.";
        }
        return String.valueOf(getValue());
    }
}
