/*
 * Walks a chain that starts from an object taken from the sequence's pool and follows
 * sequence.step from each value until a null ends it; state records whether a value is waiting to
 * be returned.
 */
package sequence

class PoolSequenceIterator(val sequence: PoolSequence) : Iterator<Any?> {

    var state = -2 // -2 = seed, -1 = need next, 0 = done, 1 = ready

    var value: Any? = null

    fun computeNext() {
        // The first computation draws from the pool, so an empty pool gives an empty iteration.
        value = if (state == -2) sequence.pool.acquire() else sequence.step(value!!)
        state = if (value != null) 1 else 0
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): Any? {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = value
        state = -1
        return result
    }
}
