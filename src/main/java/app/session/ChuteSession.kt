/*
 * Holds one run's identity, timing, outcome, and where and how its connection records were stored.
 */
package app.session

data class ChuteSession(
    val runId: String,
    val configurationName: String?,
    val startedAt: Long,
    val endedAt: Long?,
    val status: String?,
    val error: String?,
    val recordBackend: String?,
    val recordPath: String?,
    val recordPersistent: Boolean,
)
