package app.ui3

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.math.min
import app.executors.DirectExecutor
import app.executors.ExecutorsHelper
import app.session.SessionsComponent
import app.session.SharedSessionRepository
import app.ui.ComposeUiNode2
import app.editor.TestResumeCallback

object SessionLoader {

    lateinit var sharedSessionRepository: SharedSessionRepository

    /**
     * An already-complete task is resolved without suspending. Otherwise the coroutine suspends
     * until the completion listener, run on DirectExecutor, resumes it.
     */
    suspend fun <T> awaitTask(task: Task<T>): T {
        if (task.isComplete) {
            // Failure is checked before cancellation, so a failed task rethrows its own exception.
            task.exception?.let { throw it }
            if (task.isCanceled) {
                throw CancellationException("Task $task was cancelled normally.")
            }
            return task.result
        }
        return suspendCancellableCoroutine { cont ->
            task.addOnCompleteListener(DirectExecutor, TestResumeCallback(cont))
        }
    }

    fun packBufferSizes(
        extraBufferCapacity: Int,
        maxExtraBufferCapacity: Int,
        replay: Int,
        maxReplay: Int,
    ): Long {
        // Replay values are capped at 0x3FFFE. Int.MAX_VALUE for maxReplay is kept as is rather
        // than capped.
        val minReplay = min(replay, 0x3FFFE)
        val cappedMaxReplay = if (maxReplay == Int.MAX_VALUE) {
            Int.MAX_VALUE
        } else {
            min(maxReplay, 0x3FFFE)
        }
        val size = if (cappedMaxReplay == Int.MAX_VALUE) minReplay else cappedMaxReplay
        // The limit for the other pair shrinks as this size grows
        val limit = when {
            // For example, a size of 0x2000 gives a limit of 0xFFFE, 0x8000 gives 0x7FFE, and
            // 0x10000 gives 0x1FFE. Anything below 0x1FFF keeps 0x3FFFE.
            size >= 0x1FFF -> {
                when {
                    size < 0x7FFF -> 0xFFFE
                    size < 0xFFFF -> 0x7FFE
                    size < 0x3FFFF -> 0x1FFE
                    else -> UnitConstraints.throwTooLarge(size)
                }
            }

            else -> 0x3FFFE
        }
        val cappedMaxExtra = if (maxExtraBufferCapacity != Int.MAX_VALUE) {
            min(limit, maxExtraBufferCapacity)
        } else {
            Int.MAX_VALUE
        }
        return UnitConstraints.pack(
            min(limit, extraBufferCapacity),
            cappedMaxExtra,
            minReplay,
            cappedMaxReplay,
        )
    }

    /**
     * Same limits as packBufferSizes, but the replay pair is packed before the extra-buffer pair.
     */
    fun packBufferSizesAlt(
        replay: Int,
        maxReplay: Int,
        extraBufferCapacity: Int,
        maxExtraBufferCapacity: Int,
    ): Long {
        val minReplay = min(replay, 0x3FFFE)
        val cappedMaxReplay =
            if (maxReplay == Int.MAX_VALUE) Int.MAX_VALUE else min(maxReplay, 0x3FFFE)
        val size = if (cappedMaxReplay == Int.MAX_VALUE) minReplay else cappedMaxReplay
        val limit = when {
            size >= 0x1FFF -> {
                when {
                    size < 0x7FFF -> 0xFFFE
                    size < 0xFFFF -> 0x7FFE
                    size < 0x3FFFF -> 0x1FFE
                    else -> UnitConstraints.throwTooLarge(size)
                }
            }

            else -> 0x3FFFE
        }
        return UnitConstraints.pack(
            minReplay,
            cappedMaxReplay,
            min(limit, extraBufferCapacity),
            if (maxExtraBufferCapacity != Int.MAX_VALUE) {
                min(limit, maxExtraBufferCapacity)
            } else {
                Int.MAX_VALUE
            },
        )
    }

    /**
     * Resolves the repository lazily, then refreshes it if it is initialized. Every Exception is
     * swallowed, so a failed lookup leaves the field unset and the next call retries it.
     */
    fun loadSharedSession() {
        try {
            if (!::sharedSessionRepository.isInitialized) {
                val app = ExecutorsHelper.getInstance()
                app.checkNotDeleted()
                val component = app.components.get(SessionsComponent::class.java)
                // A component of another type throws ClassCastException here, which the catch
                // below ignores.
                val appComponent = component as ComposeUiNode2
                sharedSessionRepository = appComponent.repositoryProvider.get()
            }
            if (sharedSessionRepository.initialized) {
                sharedSessionRepository.refresh()
            }

        } catch (ex: Exception) {
            // Failures are ignored.
        }

    }



}
