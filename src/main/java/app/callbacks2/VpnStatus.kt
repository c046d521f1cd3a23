package app.callbacks2

/** Run state of the tunnel service, in either proxy mode. */
enum class VpnStatus { STOPPED, STARTING, RUNNING, STOPPING, FAILED }
