package collections;

/**
 * Common base of the collection helper facades (util.arrays.ArraysKt, MapUtils), the way Kotlin's
 * kotlin.collections facade classes sit on one chain of non-public base classes. It holds no
 * members of its own.
 */
public abstract class CollectionsBase {
}
