/*
 * Reads POOL_SIZE once from a system property; absence, parse or access failure yields 2,097,152.
 */
package app.serial

public abstract class JsonPool {
    public companion object {
        @JvmField
        public val POOL_SIZE: Int = try {
            System.getProperty("kotlinx.serialization.json.pool.size").toIntOrNull()
        } catch (e: Throwable) {
            null
        } ?: 1024 * 1024 * 2
    }
}
