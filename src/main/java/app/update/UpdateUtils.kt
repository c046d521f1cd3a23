/*
 * Helpers for fetching manifest text off the main thread, reusing resolved style snapshots and
 * starting named daemon threads.
 */
package app.update

import app.density.Direction
import app.density.FixedDensity
import app.density.FontScaleDensity
import app.layout.StyleSnapshot
import app.style.FlushThreadFactory
import app.style.StyleDefaults
import app.style.StyleResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateUtils {
    suspend fun fetchManifestText(url: String): String =
        withContext(Dispatchers.IO) {
            // Blocks an IO thread on UpdateTask case 0 and casts its result to String.
            UpdateTask(url, 0).run() as String
        }

    // Reuses the given or the last created snapshot when all inputs still match.
    fun resolveCachedStyle(
        cached: StyleSnapshot?,
        direction: Direction,
        style: FlushThreadFactory,
        densitySource: FontScaleDensity,
        resolver: StyleResolver,
    ): StyleSnapshot {
        // Direction and resolver must be the same instances; style is compared after resolving it
        // for the direction, and density only by its density value.
        if (cached != null && direction === cached.direction && StyleDefaults.resolve(style, direction) == cached.style && densitySource.density == cached.density.density && resolver === cached.resolver) {
            return cached
        }
        val companionCache = StyleSnapshot.last
        if (companionCache != null && direction === companionCache.direction && StyleDefaults.resolve(style, direction) == companionCache.style && densitySource.density == companionCache.density.density && resolver === companionCache.resolver) {
            return companionCache
        }
        // A new snapshot replaces StyleSnapshot.last, so the next call with the same inputs
        // returns it even without a cached argument.
        return StyleSnapshot(
            direction,
            StyleDefaults.resolve(style, direction),
            FixedDensity(densitySource.density, densitySource.fontScale),
            resolver,
        ).also { StyleSnapshot.last = it }
    }

    fun startDaemonThread(name: String, block: () -> Unit) {
        val thread =
            object : Thread() {
                override fun run() {
                    block()
                }
            }
        // Daemon status lets the process exit while the block still runs; it must be set before
        // start.
        thread.isDaemon = true
        thread.name = name
        thread.start()
    }
}
