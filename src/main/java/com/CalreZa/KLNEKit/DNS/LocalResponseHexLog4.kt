/*
 * Renders bytes with toHex behind "[SED-LOCAL]" plus the fromService value in its own brackets.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex

internal class LocalResponseHexLog4(
    private val fromService: String,
    private val bytes: ByteArray,
) : () -> String {
    override fun invoke() = "[SED-LOCAL][$fromService] ${bytes.toHex()}"
}
