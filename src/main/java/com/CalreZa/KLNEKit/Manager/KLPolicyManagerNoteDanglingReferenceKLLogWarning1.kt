/*
 * Builds a warning that a referenced policy name does not exist and traffic fails closed with
 * REJECT.
 */
package com.CalreZa.KLNEKit.Manager

class KLPolicyManagerNoteDanglingReferenceKLLogWarning1(
    private val policyName: String,
    private val referrer: String?,
) : () -> String {
    override fun invoke(): String {
        // A null referrer prints as "unknown referrer", so the message always names some source.
        return "Policy '$policyName' referenced by ${referrer ?: "unknown referrer"} does not exist - failing closed with REJECT"
    }
}
