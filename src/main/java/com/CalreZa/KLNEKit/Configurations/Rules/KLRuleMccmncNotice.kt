/*
 * Supplies fixed notice text saying that MCCMNC subnet selectors are unsupported and never match.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

class KLRuleMccmncNotice : () -> String {
    override fun invoke(): String =
        "SUBNET rule selector MCCMNC: is not supported and never matches"
}
