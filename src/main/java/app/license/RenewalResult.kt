package app.license

/** How a licence renewal ended. */
enum class RenewalResult { RENEWED, UNCHANGED, SKIPPED, RETRY, REFUSED, WITHDRAWN }
