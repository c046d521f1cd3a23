@file:JvmName("KLThreads")

package threading

/** A named thread for a thread factory; [daemon] threads do not keep the process alive. */
fun newThread(runnable: Runnable, name: String, daemon: Boolean): Thread =
    Thread(runnable, name).apply { isDaemon = daemon }
