/*
 * Reports consecutive download failures and the retry delay; toLong truncates toward zero, so a
 * delay of 12.9 prints as 12s.
 */
package com.CalreZa.KLNEKit.Manager

class RefreshFailureNotice(private val contentKey: String, private val failures: Int, private val delay: Double) : Function0<String> {
    override fun invoke() =
        "Rule-set ${KLLogManager.urlSummary(contentKey, 160)} download failed $failures time(s) in a row; retry in ${delay.toLong()}s"
}
