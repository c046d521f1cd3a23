package common

/** Whether this process installed the crash handler already. */
object CrashHandlerState {
    @Volatile
    var installed = false
}
