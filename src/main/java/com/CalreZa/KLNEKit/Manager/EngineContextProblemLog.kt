/*
 * Prefixes a given problem description with the engine context problem label.
 */
package com.CalreZa.KLNEKit.Manager

class EngineContextProblemLog(private val it: String) : () -> String {
    override fun invoke() = "Engine context problem: $it"
}
