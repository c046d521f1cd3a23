/*
 * Loads a native library at most once per configured directory and caches the outcome, success or
 * failure, as a Result. lastError, isAvailable and library share that cached load, and changing
 * the directory clears it so the next call loads again.
 */
package com.CalreZa.KLNEKit.Utils

internal class KLLwIPNativeLibraryLoader<T>(
    private val libraryPathProvider: (String?) -> String?,
    private val libraryLoader: (String?) -> T,
) {

    @Volatile
    private var configuredAndroidNativeLibraryDir: String? = null

    @Volatile
    private var cachedDirectory: String? = null

    @Volatile
    private var cachedResult: Result<T>? = null

    fun configureAndroidNativeLibraryDir(dir: String?) {
        // Blank input becomes null, so it counts as no directory and matches an earlier null.
        val normalized = dir?.takeIf { it.isNotBlank() }
        if (configuredAndroidNativeLibraryDir == normalized) {
            return
        }
        configuredAndroidNativeLibraryDir = normalized
        cachedResult = null
        cachedDirectory = null
    }

    val lastError: String?
        get() = load().exceptionOrNull()?.message

    fun isAvailable(): Boolean {
        return load().isSuccess
    }

    fun library(): T {
        return load().getOrThrow()
    }

    private fun load(): Result<T> {
        val targetDir = configuredAndroidNativeLibraryDir
        val existing = cachedResult
        if (existing != null && cachedDirectory == targetDir) {
            return existing
        }
        synchronized(this) {
            val lockedTargetDir = configuredAndroidNativeLibraryDir
            val lockedExisting = cachedResult
            // Checked again under the lock so that threads which missed together do not both run
            // the loader.
            if (lockedExisting != null && cachedDirectory == lockedTargetDir) {
                return lockedExisting
            }
            val loaded = try {
                Result.success(libraryLoader(libraryPathProvider(lockedTargetDir)))
            } catch (t: Throwable) {
                Result.failure<T>(t)
            }
            cachedDirectory = lockedTargetDir
            cachedResult = loaded
            return loaded
        }
    }
}
