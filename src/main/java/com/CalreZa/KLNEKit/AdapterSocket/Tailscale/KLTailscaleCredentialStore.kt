/*
 * Defines storage, per control server, of key pairs by key type, an old node key hex and a pinned
 * server key hex. wipeCredentials deletes every key type and both hex values, carrying on past
 * failures and returning false if any delete threw an exception.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

interface KLTailscaleCredentialStore {
    fun load(type: KLTailscaleKeyType, controlServer: String): KLTailscaleKeyPair?

    fun save(keyPair: KLTailscaleKeyPair, type: KLTailscaleKeyType, controlServer: String): Boolean

    fun delete(type: KLTailscaleKeyType, controlServer: String)

    fun wipeCredentials(controlServer: String): Boolean {
        var wipedAll = true
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (_: Exception) {
                wipedAll = false
            }
        }
        for (type in KLTailscaleKeyType.entries) {
            attempt { delete(type, controlServer) }
        }
        attempt { deleteOldNodeKeyHex(controlServer) }
        attempt { deletePinnedServerKeyHex(controlServer) }
        return wipedAll
    }

    fun loadOldNodeKeyHex(controlServer: String): String?

    fun saveOldNodeKeyHex(hex: String, controlServer: String): Boolean

    fun deleteOldNodeKeyHex(controlServer: String)

    /**
     * Unless overridden, nothing is pinned: load gives null, save reports false and delete does
     * nothing.
     */
    fun loadPinnedServerKeyHex(controlServer: String): String? = null

    fun savePinnedServerKeyHex(hex: String, controlServer: String): Boolean = false

    fun deletePinnedServerKeyHex(controlServer: String) {}
}
