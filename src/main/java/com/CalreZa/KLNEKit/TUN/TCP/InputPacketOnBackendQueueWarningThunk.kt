/*
 * Builds, only when invoked, the warning for a failed lwIP packet input. It combines the numeric
 * result and its text description with a summary of the offending packet. It then adds every input
 * counter from the diagnostics object and an optional invocation error.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Utils.KLLwIPDiagnostics
import com.CalreZa.KLNEKit.Utils.KLLwIPInputResult

class InputPacketOnBackendQueueWarningThunk(
    private val result: Int,
    private val backend: KLLwIPTUNBackend,
    private val packet: ByteArray,
    private val diagnostics: KLLwIPDiagnostics,
    private val invocationError: String?,
) : () -> String {
    override fun invoke(): String {
        // The reason text comes from KLLwIPInputResult.description(result). invocationError is
        // appended with no separator, directly after the jnaFailed count.
        return "lwIP input failed code=$result reason=${KLLwIPInputResult.INSTANCE.description(result)} " +
                "${backend.lwipInputSummary(packet)} inputOk=${diagnostics.inputPacketsOk} " +
                "notRunning=${diagnostics.inputNotRunning} invalid=${diagnostics.inputInvalidPackets} " +
                "unsupported=${diagnostics.inputUnsupportedPackets} " +
                "allocFailed=${diagnostics.inputAllocationFailures} " +
                "copyFailed=${diagnostics.inputCopyFailures} " +
                "stackErrors=${diagnostics.inputStackErrors} " +
                "jnaFailed=${diagnostics.inputJnaFailures}" +
                "$invocationError"
    }
}
