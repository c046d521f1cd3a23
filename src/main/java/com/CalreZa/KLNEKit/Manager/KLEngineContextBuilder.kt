/*
 * Turns a possibly null configuration into a preparation result by running checks in order: the
 * configuration is present, it has a readable non-empty SHA1 identity, and it has no error lines.
 * The first failing check returns a rejection with its reason and messages. Only when every check
 * passes is a new context built, with a random operation ID, and wrapped as valid.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import java.util.UUID

internal object KLEngineContextBuilder {
    /** Builds a staged candidate after synchronous validation. */
    fun prepareCandidate(
        configuration: KLConfiguration?,
        generation: Long,
        reason: String
    ): KLEngineContextPreparation {
        if (configuration == null) {
            return KLEngineContextPreparation.rejection(
                KLEngineContextRejectReason.MissingConfiguration,
                listOf("no configuration")
            )
        }
        // Any exception from SHA1Value becomes an empty string, so an identity that throws and one
        // that is empty are both rejected as unreadable.
        val sha1 = runCatching { configuration.SHA1Value() }.getOrDefault("")
        if (sha1.isEmpty()) {
            return KLEngineContextPreparation.rejection(
                KLEngineContextRejectReason.UnreadableConfiguration,
                listOf("configuration has no identity")
            )
        }
        val problems = problemsInConfiguration(configuration)
        if (problems.isNotEmpty()) {
            return KLEngineContextPreparation.rejection(KLEngineContextRejectReason.SectionInvalid, problems)
        }
        val context = KLEngineContext(
            generation = generation,
            configuration = configuration,
            configurationSHA1 = sha1,
            operationID = UUID.randomUUID().toString(),
            reason = reason
        )
        return KLEngineContextPreparation.valid(context)
    }

    /**
     * Messages of the configuration's error lines, at most 8. Empty means nothing was rejected.
     */
    private fun problemsInConfiguration(configuration: KLConfiguration): List<String> {
        val out = mutableListOf<String>()
        for (line in configuration.errorLines) {
            // A null or empty error message is replaced by a generic text, so each error line
            // yields exactly one entry.
            out.add(line.error?.takeIf { it.isNotEmpty() } ?: "invalid configuration line")
            if (out.size >= 8) break
        }
        return out
    }
}
