/*
 * Renders the array held in the ref with toHex behind a "[SED-LOCAL] " tag.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Utils.toHex

import kotlin.jvm.internal.Ref

/**
 * element is read at invoke time, so an array assigned to the ref later is the one logged.
 */
internal class LocalResponseHexLog3(private val bytes: Ref.ObjectRef<ByteArray>) : () -> String {
    override fun invoke() = "[SED-LOCAL] ${bytes.element.toHex()}"
}
