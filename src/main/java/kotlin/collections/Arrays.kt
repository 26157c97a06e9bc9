package kotlin.collections

import java.io.IOException
import kotlin.sequences.Sequence

/**
 * The list is backed by the array, so writes to the array show through it.
 */
public fun <T> Array<T>.asList(): List<T> {
    return ArraysKt___ArraysJvmKt.asList(this)
}

public fun <T> Array<T>.asSequence(): Sequence<T> {
    return ArraysKt___ArraysKt.asSequence(this)
}

public operator fun ByteArray.contains(element: Byte): Boolean {
    return ArraysKt___ArraysKt.contains(this, element)
}

public operator fun CharArray.contains(element: Char): Boolean {
    return ArraysKt___ArraysKt.contains(this, element)
}

public operator fun IntArray.contains(element: Int): Boolean {
    return ArraysKt___ArraysKt.contains(this, element)
}

public operator fun LongArray.contains(element: Long): Boolean {
    return ArraysKt___ArraysKt.contains(this, element)
}

public operator fun ShortArray.contains(element: Short): Boolean {
    return ArraysKt___ArraysKt.contains(this, element)
}

public fun <T> Array<out T>.indexOf(element: T): Int {
    return ArraysKt___ArraysKt.indexOf(this, element)
}

/**
 * A limit of -1 joins every element; otherwise truncated follows the first limit elements.
 */
@Throws(IOException::class)
public fun <T> Array<out T>.joinToString(separator: CharSequence = ", ", prefix: CharSequence = "", postfix: CharSequence = "", limit: Int = -1, truncated: CharSequence = "...", transform: ((T) -> CharSequence)? = null): String {
    return ArraysKt___ArraysKt.joinToString(this, separator, prefix, postfix, limit, truncated, transform)
}

/**
 * Returns a new array one element longer; the receiver is unchanged.
 */
public operator fun <T> Array<out T>.plus(element: T): Array<T> {
    return ArraysKt___ArraysJvmKt.plus(this, element)
}

/**
 * Throws if the array is empty or holds more than one char.
 */
public fun CharArray.single(): Char {
    return ArraysKt___ArraysKt.single(this)
}

public fun <T> Array<out T>.toHashSet(): HashSet<T> {
    return ArraysKt___ArraysKt.toHashSet(this)
}
