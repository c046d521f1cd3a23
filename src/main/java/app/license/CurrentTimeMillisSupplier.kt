/*
 * A function object returning System.currentTimeMillis(), just as CurrentTimeMillisClock does, for
 * callers wanting a Long supplier.
 */
package app.license

object CurrentTimeMillisSupplier : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
