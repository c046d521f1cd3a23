/*
 * Produces a warning naming a global policy selection that vanished after reload; the text is
 * built only when invoked.
 */
package com.CalreZa.KLNEKit.Manager

internal class GlobalPolicySelectionMissingLog(
    private val previousSelectPolicyName: String,
) : () -> String {
    override fun invoke(): String =
        "Global policy selection \"$previousSelectPolicyName\" no longer exists after reload; " +
            "using the registered default."
}
