/*
 * Implements a string callback that ignores its argument and returns null, with two shared
 * instances.
 */
package app.proxy.editor

class NoOpStringConsumer private constructor() : (String) -> Nothing? {

    override fun invoke(it: String): Nothing? = null

    companion object {

        @JvmField
        val DefaultInstance: NoOpStringConsumer = NoOpStringConsumer()

        @JvmField
        val AlternateInstance: NoOpStringConsumer = NoOpStringConsumer()
    }
}
