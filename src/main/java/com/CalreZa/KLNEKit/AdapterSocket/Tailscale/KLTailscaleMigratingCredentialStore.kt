/*
 * Routes credential reads through a primary store first and falls back to a legacy store, copying
 * any legacy hit into the primary store. The legacy copy is removed only once that copy succeeds.
 * Writes touch only the primary store, while each delete and wipe is applied to both stores so a
 * stale legacy value cannot reappear on a later read. Deletes report the primary store's failure
 * before the legacy store's, and wipes report failure as false rather than throwing.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Migrates credentials from the legacy store to the primary store. On read, if the
 * primary store is empty and the legacy store has data, it imports the legacy value
 * into the primary and, if that save succeeds, removes the legacy copy.
 * Writes always go to the primary store only.
 */
internal class KLTailscaleMigratingCredentialStore(
    private val primary: KLTailscaleCredentialStore,
    private val legacy: KLTailscaleCredentialStore
) : KLTailscaleCredentialStore {

    /**
     * If the primary save fails, the legacy entry is kept and still returned, so the next load
     * tries the migration again.
     */
    override fun load(type: KLTailscaleKeyType, controlServer: String): KLTailscaleKeyPair? {
        primary.load(type, controlServer)?.let { return it }
        val legacyPair = legacy.load(type, controlServer) ?: return null
        if (primary.save(legacyPair, type, controlServer)) {
            // Runs only after the primary copy is confirmed, so a failed save never loses the only
            // stored copy.
            legacy.delete(type, controlServer)
        }
        return legacyPair
    }

    override fun save(pair: KLTailscaleKeyPair, type: KLTailscaleKeyType, controlServer: String): Boolean =
        primary.save(pair, type, controlServer)

    /**
     * Both stores are always attempted: a throwing primary delete does not stop the legacy delete.
     */
    override fun delete(type: KLTailscaleKeyType, controlServer: String) =
        deleteFromBoth(
            { primary.delete(type, controlServer) },
            { legacy.delete(type, controlServer) }
        )

    /**
     * Follows the same pattern as load: primary first, legacy fallback, and the legacy entry is
     * removed only after a successful copy.
     */
    override fun loadOldNodeKeyHex(controlServer: String): String? {
        primary.loadOldNodeKeyHex(controlServer)?.let { return it }
        val legacyHex = legacy.loadOldNodeKeyHex(controlServer) ?: return null
        if (primary.saveOldNodeKeyHex(legacyHex, controlServer)) {
            legacy.deleteOldNodeKeyHex(controlServer)
        }
        return legacyHex
    }

    override fun saveOldNodeKeyHex(hex: String, controlServer: String): Boolean =
        primary.saveOldNodeKeyHex(hex, controlServer)

    override fun deleteOldNodeKeyHex(controlServer: String) =
        deleteFromBoth(
            { primary.deleteOldNodeKeyHex(controlServer) },
            { legacy.deleteOldNodeKeyHex(controlServer) }
        )

    /**
     * Follows the same migrate-on-read pattern for the pinned server key, keyed only by control
     * server.
     */
    override fun loadPinnedServerKeyHex(controlServer: String): String? {
        primary.loadPinnedServerKeyHex(controlServer)?.let { return it }
        val legacyHex = legacy.loadPinnedServerKeyHex(controlServer) ?: return null
        if (primary.savePinnedServerKeyHex(legacyHex, controlServer)) {
            legacy.deletePinnedServerKeyHex(controlServer)
        }
        return legacyHex
    }

    override fun savePinnedServerKeyHex(hex: String, controlServer: String): Boolean =
        primary.savePinnedServerKeyHex(hex, controlServer)

    override fun deletePinnedServerKeyHex(controlServer: String) =
        deleteFromBoth(
            { primary.deletePinnedServerKeyHex(controlServer) },
            { legacy.deletePinnedServerKeyHex(controlServer) }
        )

    /**
     * Each wipe is isolated in its own try, so the legacy wipe still runs if the primary throws.
     * Returns true only when both stores report success.
     */
    override fun wipeCredentials(controlServer: String): Boolean {
        val primarySuccess = try {
            primary.wipeCredentials(controlServer)
        } catch (e: Exception) {
            false
        }
        val legacySuccess = try {
            legacy.wipeCredentials(controlServer)
        } catch (e: Exception) {
            false
        }
        return primarySuccess && legacySuccess
    }

    /** Runs both deletions, then rethrows the first failure, if any. */
    private fun deleteFromBoth(first: () -> Unit, second: () -> Unit) {
        // runCatching captures each failure instead of throwing, which lets the second deletion
        // run even when the first fails.
        val first = runCatching(first).exceptionOrNull()
        val second = runCatching(second).exceptionOrNull()
        // If both deletions fail, only the first exception propagates and the second is dropped.
        first?.let { throw it }
        second?.let { throw it }
    }
}
