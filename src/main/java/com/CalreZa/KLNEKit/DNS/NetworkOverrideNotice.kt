/*
 * Lazily builds a notice that a network DNS override is active, showing the plain and encrypted
 * server lists.
 */
package com.CalreZa.KLNEKit.DNS

internal class NetworkOverrideNotice(
    private val plain: List<String>?,
    private val encryptedOff: Boolean,
    private val encrypted: List<String>?
) : (() -> String) {
    override fun invoke(): String {
        // A null or empty plain list both print <configured>; a list of a and b prints "a, b".
        val plainText = plain?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "<configured>"
        // encryptedOff takes priority, so off is printed even when an encrypted list is also
        // given.
        val encryptedText = when {
            encryptedOff -> "off"
            encrypted != null -> encrypted.takeIf { it.isNotEmpty() }
                ?.joinToString(", ") ?: "<configured>"
            else -> "<configured>"
        }
        return "Network DNS override active: plain=$plainText encrypted=$encryptedText"
    }
}
