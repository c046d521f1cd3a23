/*
 * Builds a one-line explanation of the rule that matched a tunnel and the policy it selected; the
 * text is formatted only when invoke is called.
 */
package com.CalreZa.KLNEKit.Tunnel

class KLTunnelApplyRuleExplanationLogDeveloper1(
    private val tunnelId: Int,
    private val matchSource: String,
    private val matchedRuleType: String,
    private val matchedRuleString: String,
    private val selectedPolicyName: String,
    private val dnsSource: String?,
    private val dnsCacheHit: Boolean
) : () -> String {

    /**
     * A null dnsSource prints as unknown, and the cache flag prints as true or false.
     */
    override fun invoke(): String =
        "Tunnel rule explanation id=$tunnelId source=$matchSource type=$matchedRuleType" +
            " rule=$matchedRuleString policy=$selectedPolicyName" +
            " dns=${dnsSource ?: "unknown"} cache=$dnsCacheHit"
}
