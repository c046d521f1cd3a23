/*
 * Turns a string message into a warning or error record, chosen by kind, with the stored context
 * passed along. Kinds 0 and 1 go to KLMonoLiteAdapterFactory, 2 goes to
 * KLWireGuardAdapterFactory's warning recorder, and any other kind goes to its error recorder.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

class ContextDispatchFunction(
    val context: kotlin.jvm.internal.z_2,
    val kind: Int
) : Function1<Any?, Any?> {

    override fun invoke(message: Any?): Any? {
        val msg = message as String
        return when (kind) {
            0 -> KLMonoLiteAdapterFactory.appendWarning(context, msg)
            1 -> KLMonoLiteAdapterFactory.appendError(context, msg)
            2 -> KLWireGuardAdapterFactory.recordAmneziaWarning(context, msg)
            else -> KLWireGuardAdapterFactory.recordAmneziaError(context, msg)
        }
    }
}
