package update

import androidx.compose.runtime.Composable
import androidx.lifecycle.e0_2
import app.background.Tracer
import app.background.TracerTask
import app.ui2.DialogComponents
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.TaskLauncher
import java.util.concurrent.Executor

/**
 * Keeps the blocking HTTP read off the caller's thread. Exceptions from fetchManifest reach the
 * caller unchanged.
 */
suspend fun fetchManifestText(manifestUrl: String): String =
    withContext(Dispatchers.IO) { fetchManifest(manifestUrl) }

object UpdateUtils {
    /**
     * Launches a [TracerTask] for [callback] on [executor] and returns a new [Tracer].
     */
    fun wrapWithTracer(
        tracer: Tracer,
        label: String,
        executor: Executor,
        callback: () -> Unit,
    ): Tracer {
        val state = e0_2(0)
        // The task is launched but not awaited, so callback runs later on executor.
        TaskLauncher.launch(TracerTask(executor, tracer, label, callback, state, 0))
        return Tracer(0)
    }

    /**
     * Must be called from composition because resources come from the current composition.
     */
    @Composable
    fun getStringRes(id: Int): String {
        return DialogComponents.getLocalResources().getString(id)
    }

    @Composable
    fun getStringResWithArgs(id: Int, args: Array<Any>): String {
        return DialogComponents.getLocalResources().getString(id, *args)
    }
}
