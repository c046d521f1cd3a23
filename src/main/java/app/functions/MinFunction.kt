/*
 * A function reference object that acts as a two-argument min, truncating each Number to Int
 * first.
 */
package app.functions

import kotlin.jvm.internal.FunctionReferenceImpl
import math.IntMath

@Suppress(
    "UNCHECKED_CAST", "UNUSED_PARAMETER", "RemoveRedundantQualifierName",
    "FunctionName", "ClassName"
)
class MinFunction(arity: Int, owner: Class<*>, name: String, signature: String,
    flags: Int) : FunctionReferenceImpl(arity, owner, name, signature, flags),
    Function2<Number, Number, Int> {

    override fun invoke(p1: Number, p2: Number): Int {
        // Both arguments go through toInt first, so 1.9 and 3 compare as 1 and 3, giving 1.
        return Math.min(p1.toInt(), p2.toInt())
    }

    companion object {
        @JvmField
        val instance = MinFunction(2, IntMath::class.java, "min", "min(II)I", 1)
    }
}
