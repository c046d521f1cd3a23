/*
 * Builds a coroutine dispatcher from one of four Executor components so it can be registered as a
 * Firebase component factory. The executorKind given to the constructor picks which qualifier
 * class is looked up in the ComponentContainer. The companion holds one shared instance for each
 * kind.
 */
package net.elrara

import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher

class ExecutorProvider(
    val executorKind: Int,
) : ComponentFactory<Any> {
    override fun create(container: ComponentContainer): Any {
        // Any kind outside 0..2 falls through to the za.d qualifier, not only DEFAULT.
        return when (executorKind) {
            BACKGROUND -> {
                val executor = container.get(Qualified(za.a_2::class.java, Executor::class.java)) as Executor
                executor.asCoroutineDispatcher()
            }
            IO -> {
                val executor = container.get(Qualified(za.c_2::class.java, Executor::class.java)) as Executor
                executor.asCoroutineDispatcher()
            }
            UI -> {
                val executor = container.get(Qualified(za.b_2::class.java, Executor::class.java)) as Executor
                executor.asCoroutineDispatcher()
            }
            else -> {
                val executor = container.get(Qualified(za.d::class.java, Executor::class.java)) as Executor
                executor.asCoroutineDispatcher()
            }
        }
    }

    companion object {
        private const val BACKGROUND = 0
        private const val IO = 1
        private const val UI = 2
        private const val DEFAULT = 3

        /**
         * These factories are shared, and each create call wraps the executor that the container
         * returns in a new dispatcher.
         */
        val backgroundExecutor: ComponentFactory<Any> = ExecutorProvider(BACKGROUND)
        val ioExecutor: ComponentFactory<Any> = ExecutorProvider(IO)
        val uiExecutor: ComponentFactory<Any> = ExecutorProvider(UI)
        val defaultExecutor: ComponentFactory<Any> = ExecutorProvider(DEFAULT)
    }
}
