/*
 * Builds a fixed message refusing a FINAL rule set by the user.
 */
package com.CalreZa.KLNEKit.Manager

class ChangeUserRulesRefused : () -> String {
    override fun invoke(): String = "User rule refused: FINAL is the profile's to set"
}
