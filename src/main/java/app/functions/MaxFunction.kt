/*
 * A function reference object that acts as a two-argument max, truncating each Number to Int
 * first.
 */
package app.functions

import kotlin.jvm.internal.FunctionReferenceImpl
import math.IntMath

@Suppress(
    "UNCHECKED_CAST", "UNUSED_PARAMETER", "RemoveRedundantQualifierName",
    "FunctionName", "ClassName"
)
class MaxFunction(arity: Int, owner: Class<*>, name: String, signature: String,
    flags: Int) : FunctionReferenceImpl(arity, owner, name, signature, flags),
    Function2<Number, Number, Int> {

    override fun invoke(p1: Number, p2: Number): Int {
        // Both arguments go through toInt first, so 2.9 and 2 compare as 2 and 2, giving 2.
        return Math.max(p1.toInt(), p2.toInt())
    }

    companion object {
        @JvmField
        val instance = MaxFunction(2, IntMath::class.java, "max", "max(II)I", 1)
    }
}
