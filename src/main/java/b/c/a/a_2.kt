@file:JvmName("a_2")

package b.c.a

import java.util.Arrays

private val a = arrayOfNulls<Any>(0)

fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // An empty collection gets the shared zero-length array, so nothing is allocated.
    if (size == 0) return a
    val iterator = collection.iterator()
    // The size may be stale, so an iterator with nothing to return also yields the shared empty
    // array.
    if (!iterator.hasNext()) return a
    var result = arrayOfNulls<Any>(size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            // The collection has more elements than its size reported: grow by about half
            var newSize = (index * 3 + 1).ushr(1)
            // If index * 3 + 1 overflows, newSize is no larger than index, so it is capped at
            // Int.MAX_VALUE - 2; an array already that large throws instead.
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            // When there are fewer elements than the reported size, the copy is trimmed to the
            // number actually read.
            return Arrays.copyOf(result, index)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun a(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.size > 0) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    // Reuses the given array when it is large enough, else allocates one of the same component type
    var result = if (size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext()) return result
            // The collection has more elements than its size reported: grow by about half
            var newSize = (index * 3 + 1).ushr(1)
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else if (!iterator.hasNext()) {
            if (result === array) {
                // Marks the end of the elements in the reused array
                array[index] = null
                return array
            }
            return Arrays.copyOf(result, index)
        }
    }
}
