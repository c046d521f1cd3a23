/*
 * Sized collection helpers: mapCapacity turns an expected entry count into a hash table capacity,
 * and the set builders and set operators pass it to LinkedHashSet so the result keeps insertion
 * order and does not rehash while filling. The Set extensions never change their receiver; each
 * one copies it into a new LinkedHashSet. The singleton helpers wrap the JDK's immutable
 * single-element collections.
 */
package app.collections

// Hash capacity that holds the given number of entries without rehashing.
public fun mapCapacity(expectedSize: Int): Int = when {
  // A negative count is returned unchanged rather than rejected.
  expectedSize < 0 -> expectedSize
  expectedSize < 3 -> expectedSize + 1
  // Gives room at the default 0.75 load factor, e.g. 10 gives 10 / 0.75 + 1 = 14.33, truncated to
  // 14.
  expectedSize < (1 shl 30) -> (expectedSize / 0.75F + 1.0F).toInt()
  else -> Int.MAX_VALUE
}

public fun <K, V> singletonMapOf(pair: Pair<K, V>): Map<K, V> {
  return java.util.Collections.singletonMap(pair.component1(), pair.component2())
}

public fun <T> setOfAll(vararg elements: T): Set<T> = when (elements.size) {
  0 -> emptySet<T>()
  1 -> singletonSet(elements[0])
  else -> elements.toCollection(LinkedHashSet(mapCapacity(elements.size)))
}

public fun <T> linkedSetOfAll(vararg elements: T): Set<T> =
  elements.toCollection(LinkedHashSet(mapCapacity(elements.size)))

public fun <T> singletonSet(element: T): Set<T> = java.util.Collections.singleton(element)

public operator fun <T> Set<T>.plus(element: T): LinkedHashSet<T> {
  val result = LinkedHashSet<T>(mapCapacity(size + 1))
  result.addAll(this)
  result.add(element)
  return result
}

public fun <K, V> Map<K, V>.firstEntryAsMap(): Map<K, V> {
  val iterator = entries.iterator()
  // Throws NoSuchElementException on an empty map; only the entry that iteration yields first is
  // kept.
  val first = iterator.next()
  return java.util.Collections.singletonMap(first.component1(), first.component2())
}

public fun <T> Set<T>.minusElement(element: T): LinkedHashSet<T> {
    val result = LinkedHashSet<T>(mapCapacity(size))
    // The flag stops matching after one removal, and equal items later in the order are still
    // copied.
    var removed = false
    for (item in this) {
        if (!removed && item == element) {
            removed = true
            continue
        }
        result.add(item)
    }
    return result
}


public fun <T> Set<T>.plusElements(elements: Iterable<T>): LinkedHashSet<T> {
    // An Iterable that is not a Collection has no known size, so twice the receiver's size is the
    // guess.
    val capacity = (elements as? Collection<*>)?.size?.let { size + it } ?: (size * 2)
    val result = LinkedHashSet<T>(mapCapacity(capacity))
    result.addAll(this)
    result.addAll(elements)
    return result
}
