/*
 * Builds the invalid module URL message, with the URL passed through redactedString at limit 160.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ModuleUrlInvalidLog(private val moduleUrl: String) : Thunk<String> {
    override fun invoke(): String = "Invalid module URL: ${KLLogManager.redactedString(moduleUrl, 160)}"
}
