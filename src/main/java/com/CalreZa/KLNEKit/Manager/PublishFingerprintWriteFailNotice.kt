/*
 * Builds, when invoked, the notice that writing the source fingerprint failed; it accepts any
 * Throwable.
 */
package com.CalreZa.KLNEKit.Manager

class PublishFingerprintWriteFailNotice(private val error: Throwable) : Function0<String> {
    override fun invoke() =
        "Rule-set source fingerprint write fail: ${KLLogManager.errorSummary(error, 160)}"
}
