/*
 * Ignores the string it receives and returns null; PRIMARY and SECONDARY differ only in kind.
 */
package app.settings

class StringConsumer(val kind: Int) : Function1<String, Any?> {
    override fun invoke(dns: String): Any? {
        return null
    }

    companion object {
        @JvmField
        val PRIMARY = StringConsumer(0)

        @JvmField
        val SECONDARY = StringConsumer(1)
    }
}
