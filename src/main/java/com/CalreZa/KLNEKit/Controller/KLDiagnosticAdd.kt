/*
 * Wraps two name-and-text callbacks: calling the object uses the first, tail uses the second.
 */
package com.CalreZa.KLNEKit.Controller

internal class KLDiagnosticAdd(private val whole: (String, String) -> Boolean, private val tailFn: (String, String) -> Boolean) {
    operator fun invoke(name: String, text: String): Boolean = whole(name, text)
    fun tail(name: String, text: String): Boolean = tailFn(name, text)
}
