package app.license

/** Why the licence server blocked an operation, from its error body's code. */
enum class BlockReason { NONE, OTP, OTP_RESET, BIND_REQUIRED }
