package app.chute.core

/** Whether the engine is running a configuration. */
enum class ChuteState { STOPPED, RUNNING, FAILED }
