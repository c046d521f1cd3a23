/*
 * Prefixes a given problem description with the configuration reload problem label.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ReloadProblemLog(private val it: String) : Thunk<String> { override fun invoke() = "Configuration reload problem: $it" }
