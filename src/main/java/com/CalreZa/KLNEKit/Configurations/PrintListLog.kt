/*
 * On invoke, HashCombiner.concatPair prefixes line with "[L] ", and line gets no redaction.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import hashing.HashCombiner

class PrintListLog(private val line: String) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair("[L] ", line)
    }
}
