/*
 * Supplies the current wall-clock time in milliseconds as a Function0.
 */
package app.license

import kotlin.jvm.functions.Function0

data object CurrentTimeMillisRef : Function0<Long> {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
