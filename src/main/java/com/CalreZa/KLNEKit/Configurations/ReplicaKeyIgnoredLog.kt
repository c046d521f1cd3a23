/*
 * On invoke, trims the first element of tmpArr with StringUtils.trim and passes it with 64 to
 * KLLogManager.redactedString. The result is joined to a fixed Replica prefix. An empty tmpArr
 * throws IndexOutOfBoundsException.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import hashing.HashCombiner
import text.StringUtils

class ReplicaKeyIgnoredLog(private val tmpArr: List<String>) : Thunk {
    override fun invoke(): String {
        return HashCombiner.concatPair(
            "Replica ignored unsupported key: ",
            KLLogManager.redactedString(
                StringUtils.trim(tmpArr[0]).toString(),
                64
            )
        )
    }
}
