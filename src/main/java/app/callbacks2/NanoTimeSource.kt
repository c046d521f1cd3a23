/*
 * Wraps System.nanoTime as a zero-argument Kotlin function reference; NANO_TIME is one shared
 * instance, and each invoke returns a fresh nanosecond reading boxed as a Long.
 */
package app.callbacks2

import kotlin.jvm.internal.FunctionReferenceImpl

class NanoTimeSource(
    arity: Int,
    owner: Class<out Any?>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags),
        Function0<Any?> {
    override fun invoke(): Any? = System.nanoTime()

    companion object {
        @JvmField
        val NANO_TIME = NanoTimeSource(
            0,
            System::class.java,
            "nanoTime",
            "nanoTime()J",
            0
        )
    }
}
