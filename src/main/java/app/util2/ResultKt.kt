package app.util2

import java.io.Serializable

/**
 * An exception from e is passed to future.b.m instead of propagating, so callers always get the
 * future back.
 */
fun g3.j.execute(): g3.l_2 {
    val eid = g3.i()
    eid.c = g3.n_2()
    val future = g3.l_2(eid)
    eid.b = future
    // The callback's class tags the completer unless the callback returns its own tag
    eid.a = this.javaClass
    try {
        val result = this.e(eid)
        if (result != null) {
            eid.a = result
        }
    } catch (e: Exception) {
        future.b.m(e)
    }
    return future
}

fun r4.b_2.getOrDefault(key: r4.d, defaultValue: Serializable?): Any? {
    var value = a[key]
    // Byte arrays are handed out as copies so the stored value cannot be changed
    if (value is ByteArray) {
        value = value.copyOf()
    }
    // A stored null gives defaultValue.
    if (value == null) {
        return defaultValue
    }
    return value
}
