package app.license

/** Clock returning the current wall-clock time in milliseconds. */
internal object CurrentTimeMillisFunction : () -> Long {
    /**
     * This is wall-clock time, so it can jump backwards when the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
