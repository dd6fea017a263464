package sequence

import pool.ObjectPool

/**
 * A sequence in the manner of Kotlin's generateSequence(seed) { next }: its first element is the
 * instance taken from [pool], each further one is [next] applied to the one before, and the first
 * null ends it. [PoolSequenceIterator] walks it.
 */
class PoolSequence(val pool: ObjectPool, val next: (Any) -> Any?) : Sequence<Any?> {

    /** The element after [value]. */
    fun step(value: Any): Any? = next(value)

    /**
     * Each call returns a new iterator, so separate walks do not share a position.
     */
    override fun iterator(): Iterator<Any?> = PoolSequenceIterator(this)
}
