/*
 * Renders the ref's array with toHex behind "[SED-NXDOMAIN] "; element is read at invoke time, not
 * at construction.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex

import kotlin.jvm.internal.Ref

internal class NXDOMAINResponseHexLog(
    private val bytes: Ref.ObjectRef<ByteArray>,
) : () -> String {
    override fun invoke() = "[SED-NXDOMAIN] ${bytes.element.toHex()}"
}
