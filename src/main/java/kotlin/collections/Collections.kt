package kotlin.collections

import kotlin.ranges.IntRange
import kotlin.sequences.Sequence

/**
 * Returns true only if the collection changed.
 */
public fun <T> MutableCollection<in T>.addAll(elements: Iterable<T>): Boolean {
    return CollectionsKt__MutableCollectionsKt.addAll(this, elements)
}

public fun <T> MutableCollection<in T>.addAll(elements: Sequence<T>): Boolean {
    return CollectionsKt__MutableCollectionsKt.addAll(this, elements)
}

public fun <T> MutableCollection<in T>.addAll(elements: Array<out T>): Boolean {
    return CollectionsKt__MutableCollectionsKt.addAll(this, elements)
}

public fun <T> arrayListOf(vararg elements: T): ArrayList<T> {
    return CollectionsKt__CollectionsKt.arrayListOf(*elements)
}

public fun <T> Iterable<T>.asSequence(): Sequence<T> {
    return CollectionsKt___CollectionsKt.asSequence(this)
}

/**
 * Gives the size for a Collection and default otherwise, for presizing results.
 */
@PublishedApi
internal fun <T> Iterable<T>.collectionSizeOrDefault(default: Int): Int {
    return CollectionsKt__IterablesKt.collectionSizeOrDefault(this, default)
}

internal fun <T> Iterable<T>.convertToSetForSetOperation(): Collection<T> {
    return CollectionsKt__IterablesKt.convertToSetForSetOperation(this)
}

/**
 * Throws IllegalArgumentException for a negative n.
 */
public fun <T> Iterable<T>.drop(n: Int): List<T> {
    return CollectionsKt___CollectionsKt.drop(this, n)
}

public fun <T> emptyList(): List<T> {
    return CollectionsKt__CollectionsKt.emptyList()
}

public val Collection<*>.indices: IntRange
    get() {
        return CollectionsKt__CollectionsKt.getIndices(this)
    }

/**
 * Is -1 for an empty list.
 */
public val <T> List<T>.lastIndex: Int
    get() {
        return CollectionsKt__CollectionsKt.getLastIndex(this)
    }

/**
 * Appends to buffer and returns that same buffer.
 */
public fun <T> Iterable<T>.joinTo(buffer: Appendable, separator: CharSequence = ", ", prefix: CharSequence = "", postfix: CharSequence = "", limit: Int = -1, truncated: CharSequence = "...", transform: ((T) -> CharSequence)? = null): Appendable {
    return CollectionsKt___CollectionsKt.joinTo(this, buffer, separator, prefix, postfix, limit, truncated, transform)
}

public fun <T> Iterable<T>.joinToString(separator: CharSequence = ", ", prefix: CharSequence = "", postfix: CharSequence = "", limit: Int = -1, truncated: CharSequence = "...", transform: ((T) -> CharSequence)? = null): String {
    return CollectionsKt___CollectionsKt.joinToString(this, separator, prefix, postfix, limit, truncated, transform)
}

/**
 * Throws NoSuchElementException on an empty list.
 */
public fun <T> List<T>.last(): T {
    return CollectionsKt___CollectionsKt.last(this)
}

public fun <T> listOf(element: T): List<T> {
    return CollectionsKt__CollectionsJVMKt.listOf(element)
}

public fun <T> listOf(vararg elements: T): List<T> {
    return CollectionsKt__CollectionsKt.listOf(*elements)
}

/**
 * Returns null for an empty iterable.
 */
public fun <T : Comparable<T>> Iterable<T>.min(): T? {
    return CollectionsKt___CollectionsKt.min(this)
}

/**
 * An empty list becomes emptyList() and a single element becomes listOf(element).
 */
internal fun <T> List<T>.optimizeReadOnlyList(): List<T> {
    return CollectionsKt__CollectionsKt.optimizeReadOnlyList(this)
}

public fun <T> MutableIterable<T>.retainAll(predicate: (T) -> Boolean): Boolean {
    return CollectionsKt__MutableCollectionsKt.retainAll(this, predicate)
}

/**
 * Throws if there are zero elements or more than one.
 */
public fun <T> Iterable<T>.single(): T {
    return CollectionsKt___CollectionsKt.single(this)
}

/**
 * Returns null both when empty and when there is more than one element.
 */
public fun <T> List<T>.singleOrNull(): T? {
    return CollectionsKt___CollectionsKt.singleOrNull(this)
}

public fun <T : Comparable<T>> MutableList<T>.sort() {
    CollectionsKt__MutableCollectionsJVMKt.sort(this)
}

/**
 * Sorts in place, and equal elements keep their order.
 */
public fun <T> MutableList<T>.sortWith(comparator: Comparator<in T>) {
    CollectionsKt__MutableCollectionsJVMKt.sortWith(this, comparator)
}

public fun <T> Iterable<T>.sortedWith(comparator: Comparator<in T>): List<T> {
    return CollectionsKt___CollectionsKt.sortedWith(this, comparator)
}

/**
 * Throws IllegalArgumentException for a negative n; an n beyond the size returns everything.
 */
public fun <T> Iterable<T>.take(n: Int): List<T> {
    return CollectionsKt___CollectionsKt.take(this, n)
}

@PublishedApi
@SinceKotlin("1.3")
internal fun throwCountOverflow() {
    CollectionsKt__CollectionsKt.throwCountOverflow()
}

@PublishedApi
@SinceKotlin("1.3")
internal fun throwIndexOverflow() {
    CollectionsKt__CollectionsKt.throwIndexOverflow()
}

public fun <T> Iterable<T>.toList(): List<T> {
    return CollectionsKt___CollectionsKt.toList(this)
}
