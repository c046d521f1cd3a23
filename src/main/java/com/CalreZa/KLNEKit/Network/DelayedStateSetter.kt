/*
 * Defers one of two actions behind a zero-argument function. Variant 0 forwards its stored probe
 * values to KLAddressFamilyHealth.onProbeResult, and variant 1 resets the code sheet state and
 * publishes a new CodeRequest. Each constructor fixes the variant and reuses the same untyped
 * fields with different meanings.
 */
package com.CalreZa.KLNEKit.Network

import app.util2.ResetTarget
import app.binding.setSheetVisible
import kotlin.jvm.internal.u_2
import kotlin.jvm.internal.x_2
import app.license.LicenseResetMode
import u0.v0_2
import app.ui5.CodeRequest

class DelayedStateSetter : () -> Any? {

    val variant: Int
    val target: Any?
    val timeoutSeconds: Long
    /**
     * flag, writer, callback and sink swap roles between the constructors; for example, flag holds
     * the preferred Boolean in variant 0 but the pending code holder in variant 1.
     */
    val flag: Any?
    val writer: Any?
    val callback: Any?
    val sink: Any?

    constructor(
        probeState: u_2,
        timeoutSeconds: Long,
        onResult: Function1<*, *>,
        resultState: u_2,
        completed: x_2,
        preferred: Boolean?,
    ) {
        this.variant = 0
        this.target = probeState
        this.timeoutSeconds = timeoutSeconds
        this.flag = preferred
        this.writer = onResult
        this.callback = resultState
        this.sink = completed
    }

    constructor(
        mode: LicenseResetMode,
        secondsFromNow: Long,
        resetTarget: ResetTarget,
        pendingCode: v0_2<String?>,
        isCodeSheetVisible: v0_2<Boolean>,
        pendingCodeRequest: v0_2<CodeRequest?>,
    ) {
        this.variant = 1
        this.target = mode
        this.timeoutSeconds = secondsFromNow
        this.callback = resetTarget
        this.flag = pendingCode
        this.writer = isCodeSheetVisible
        this.sink = pendingCodeRequest
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (variant) {
            0 -> {
                KLAddressFamilyHealth.onProbeResult(
                    target as u_2,
                    timeoutSeconds,
                    writer as Function1<*, *>,
                    callback as u_2,
                    sink as x_2,
                    flag as Boolean?,
                )
            }
            else -> {
                // These casts mirror the second constructor's field assignments, so changing one
                // side means changing the other.
                val mode = target as LicenseResetMode
                val resetTarget = callback as ResetTarget
                val pendingCode = flag as v0_2<String?>
                val isCodeSheetVisible = writer as v0_2<Boolean>
                val pendingCodeRequest = sink as v0_2<CodeRequest?>

                pendingCode.value = null
                isCodeSheetVisible.setSheetVisible(false)
                // timeoutSeconds becomes an absolute deadline in milliseconds; invoking at
                // 1,000,000 ms with 30 seconds gives 1,030,000.
                val endAtMillis = System.currentTimeMillis() + timeoutSeconds * 1000L
                pendingCodeRequest.value = CodeRequest(mode, "", endAtMillis, resetTarget)
                Unit
            }
        }
    }
}
