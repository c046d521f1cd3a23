package app.license

/** What started a licence renewal. */
enum class RenewalTrigger { PERIODIC, APP_START, LAUNCH, FOREGROUND, NETWORK, MANUAL }
