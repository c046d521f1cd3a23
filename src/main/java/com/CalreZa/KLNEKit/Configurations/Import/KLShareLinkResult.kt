/*
 * Collects the result of parsing share links: the policies, their policy lines, and any warnings
 * and errors. Every list is empty by default.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.KLPolicy

data class KLShareLinkResult(
    val policies: List<KLPolicy> = emptyList(),
    val policyLines: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
) {
    /**
     * Needs at least one policy and no errors. Warnings alone do not make it fail.
     */
    val isSuccess: Boolean
        get() = policies.isNotEmpty() && errors.isEmpty()
}
