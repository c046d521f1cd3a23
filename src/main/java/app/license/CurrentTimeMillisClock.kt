/*
 * Returns the current wall-clock time in epoch milliseconds each time it is invoked.
 */
package app.license

object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
