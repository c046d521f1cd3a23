/*
 * Renders the whole response array with toHex behind a "[SED-LOCAL] " tag.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex

internal class LocalResponseHexLog2(private val response: ByteArray) : () -> String {
    override fun invoke() = "[SED-LOCAL] ${response.toHex()}"
}
