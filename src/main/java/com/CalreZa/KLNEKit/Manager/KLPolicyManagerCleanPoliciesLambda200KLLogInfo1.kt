/*
 * Builds the info line logged when a policy generation unloads, reporting the unique dangling
 * reference count; for example, 3 yields "3 unique dangling policy reference(s)".
 */
package com.CalreZa.KLNEKit.Manager

class KLPolicyManagerCleanPoliciesLambda200KLLogInfo1(private val danglingReferenceCount: Int) : () -> String {
    override fun invoke(): String {
        return "Policy generation unloaded: $danglingReferenceCount" +
            " unique dangling policy reference(s) detected this generation (traffic was failing closed with REJECT)."
    }
}
