/*
 * Keeps released objects in a fixed array used as a stack: release stores at index size and
 * acquire takes the top slot, so the last object released is handed out first. Capacity is 256 or
 * maxSize, and a release into a full pool is dropped.
 */
package pool

class ObjectPool {

    val items: Array<Any?>
    var size: Int = 0

    constructor() {
        this.items = Array<Any?>(256) { null }
    }

    constructor(maxSize: Int) {
        if (maxSize <= 0) throw IllegalArgumentException("The max pool size must be > 0")
        this.items = Array<Any?>(maxSize) { null }
    }

    fun acquire(): Any? {
        if (size > 0) {
            val n = size - 1
            val result = items[n] as Any
            items[n] = null
            size--
            return result
        }
        return null
    }

    fun release(instance: Any?) {
        if (size < items.size) {
            items[size] = instance
            size++
        }
    }

    /**
     * Checks every held item by identity first, so a duplicate release throws; a full pool returns
     * false instead.
     */
    fun releaseChecked(instance: Any): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) error("Already in the pool!")
        }
        if (size < items.size) {
            items[size] = instance
            size++
            return true
        }
        return false
    }
}
