package common

/** What the Trojan-TLS migration plans for one configuration file. */
abstract class MigrationResult {
    /** Nothing to change: no Trojan text, or no policy line to rewrite. */
    object Unchanged : MigrationResult()

    /** Left alone on purpose: a managed configuration. */
    object Skipped : MigrationResult()
}
