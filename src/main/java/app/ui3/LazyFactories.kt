/*
 * Builds a lazy holder for an initializer by mode ordinal, and rejects a null among the first size
 * array elements.
 */
package app.ui3

import app.serial.ValueWrapper

fun createLazy(mode: oh.g_2, initializer: () -> Any?): oh.f_2 {
    val modeToUse = mode
    val off = oh.v_2.a
    // Ordinal 0 passes the initializer to the constructor; 1 and 2 set it on a new holder together
    // with oh.v_2.a.
    return when (modeToUse.ordinal) {
        0 -> oh.n_2(initializer)
        1 -> oh.m_2().apply {
            a = initializer
            b = off
        }
        2 -> ValueWrapper(2).apply {
            subject = initializer
            payload = off
        }
        else -> throw NoWhenBranchMatchedException()
    }
}

fun createUnsafeLazy(initializer: () -> Any?): oh.n_2 = oh.n_2(initializer)

fun checkNotNullElements(size: Int, elements: Array<Any?>) {
    repeat(size) {
        if (elements[it] == null) {
            throw NullPointerException("at index $it")
        }
    }
}
