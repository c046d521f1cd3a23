/*
 * Keeps the process-wide list of loaded modules. Each module is paired with a short hash
 * identifier and, once it has been toggled at runtime, with the enabled state it had before the
 * first toggle. Loading parses text, given directly or read from a file or URL, registers the
 * module under the modules lock, applies it, and then refreshes license-inactive items. Unloading,
 * enabling and disabling run the matching reverse steps. All three collections are touched only
 * while holding the modules list's monitor, while apply, unapply and the reapply calls run outside
 * it on a copied snapshot.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLModule
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.IdentityHashMap

object KLModuleManager {
    private val modules = mutableListOf<KLModule>()
    /**
     * Identifier per module, the first 12 hex characters of a SHA-1 digest, assigned at load and
     * dropped on removal; identity keys mean two equal modules still get separate entries.
     */
    private val identifiers = IdentityHashMap<KLModule, String>()
    /**
     * Enabled state each module had before its first setModuleEnabled call; emptied by
     * revertRuntimeEnabledStates.
     */
    private val runtimeOriginalStates = IdentityHashMap<KLModule, Boolean>()
    private const val REMOTE_CONNECT_TIMEOUT_MILLIS = 2_000
    private const val REMOTE_READ_TIMEOUT_MILLIS = 3_000

    @JvmOverloads
    fun loadModuleFromString(content: String, params: MutableMap<String, String>? = null): KLModule {
        val module = KLModule(params)
        module.loadFromString(content)
        synchronized(modules) {
            modules.add(module)
            // The identifier is chosen under the same lock as the add, so two concurrent loads
            // cannot both take the same unused candidate.
            identifiers[module] = unusedIdentifierLocked(module)
        }
        // Apply runs after registration and outside the lock, so the module can already be found
        // by ID while it applies.
        module.apply()
        KLRunManager.refreshLicenseInactiveItems()
        return module
    }

    @JvmOverloads
    fun loadModuleFromURL(url: URL, params: MutableMap<String, String>? = null): KLModule? {
        val moduleString = try {
            // file URLs are read straight from disk; other protocols go through URLConnection with
            // 2 s connect and 3 s read timeouts.
            if (url.protocol.equals("file", ignoreCase = true)) {
                File(url.toURI()).readText(Charsets.UTF_8)
            } else {
                val connection = url.openConnection().apply {
                    connectTimeout = REMOTE_CONNECT_TIMEOUT_MILLIS
                    readTimeout = REMOTE_READ_TIMEOUT_MILLIS
                }
                try {
                    // The finally block disconnects HTTP connections whether or not the read
                    // succeeded.
                    connection.getInputStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }
            }
        } catch (e: Throwable) {
            val level = KLLogLevel.Warning
            // Logs only when Warning passes the file log level and logging is not fully masked
            // off; the message is passed as a lambda.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "KLModuleManager: failed to download module from ${KLLogManager.urlSummary(url.toString(), 160)}: ${KLLogManager.errorSummary(e, 160)}"
                }, level)
            }
            // Any read or network failure, including a malformed file URI, yields null instead of
            // throwing.
            return null
        }
        val module = KLModule(params)
        module.loadFromString(moduleString)
        // Set before the identifier is computed, so modules loaded from a URL hash their URL
        // rather than their text.
        module.sourceURL = url
        synchronized(modules) {
            modules.add(module)
            identifiers[module] = unusedIdentifierLocked(module)
        }
        module.apply()
        KLRunManager.refreshLicenseInactiveItems()
        return module
    }

    private fun removeModule(module: KLModule) {
        // The module is unapplied before it leaves the collections, outside the lock.
        module.unapply()
        synchronized(modules) {
            modules.remove(module)
            identifiers.remove(module)
            runtimeOriginalStates.remove(module)
        }
    }

    private fun sha1(s: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Caller must hold the modules lock.
    private fun unusedIdentifierLocked(module: KLModule): String {
        // Hashes "url:<url>" when a non-empty source URL exists, otherwise "text:<source text>".
        // Example: a second load of the same URL finds its first candidate taken, so i becomes 2
        // and "2#url:<url>" is hashed instead.
        val sourceString = module.sourceURL?.toString()?.takeIf { it.isNotEmpty() }?.let { "url:$it" }
            ?: "text:${module.sourceText ?: ""}"
        val used = identifiers.values.toSet()
        var i = 1
        while (true) {
            val candidate = sha1(if (i == 1) sourceString else "$i#$sourceString").take(12)
            if (candidate !in used) return candidate
            i++
        }
    }

    fun allModules(): List<KLModule> {
        return synchronized(modules) { modules.toList() }
    }

    /**
     * Locks the object's monitor, not the modules list; each removal still takes the list lock
     * itself.
     */
    @Synchronized
    fun cleanAll() {
        allModules().forEach { removeModule(it) }
    }

    fun disableModule(module: KLModule) {
        // No-op if already disabled, so unapply and the license refresh run only on a real change.
        if (!module.enabled) return
        module.enabled = false
        module.unapply()
        KLRunManager.refreshLicenseInactiveItems()
    }

    fun enableModule(module: KLModule) {
        if (module.enabled) return
        module.enabled = true
        module.apply()
        KLRunManager.refreshLicenseInactiveItems()
    }

    fun identifierForModule(module: KLModule?): String? {
        synchronized(modules) {
            return module?.let { identifiers[it] }
        }
    }

    fun moduleWithID(identifier: String?): KLModule? {
        if (identifier.isNullOrEmpty()) return null
        synchronized(modules) {
            return modules.firstOrNull { identifiers[it] == identifier }
        }
    }

    fun moduleWithName(name: String): KLModule? {
        synchronized(modules) {
            return modules.firstOrNull { it.name == name }
        }
    }

    fun reapplyAll() {
        allModules().forEach { it.reapplyRoutingState() }
    }

    fun reapplyBodyRewrites() {
        allModules().forEach { it.reapplyBodyRewrites() }
    }

    fun reapplyGeneral() {
        allModules().forEach { it.reapplyGeneral() }
    }

    fun reapplyHeaderRewrites() {
        allModules().forEach { it.reapplyHeaderRewrites() }
    }

    fun reapplyHosts() {
        allModules().forEach { it.reapplyHosts() }
    }

    fun reapplyMitmHosts() {
        allModules().forEach { it.reapplyMitmHosts() }
    }

    fun reapplyMocks() {
        allModules().forEach { it.reapplyMocks() }
    }

    fun reapplyRules() {
        allModules().forEach { it.reapplyRules() }
    }

    fun reapplyScripts() {
        allModules().forEach { it.reapplyScripts() }
    }

    fun reapplyURLRewrites() {
        allModules().forEach { it.reapplyURLRewrites() }
    }

    fun revertRuntimeEnabledStates(): List<KLModule> {
        val snapshot = synchronized(modules) {
            // Copying and clearing happen together under the lock, so toggles made during the
            // revert start a fresh record.
            LinkedHashMap(runtimeOriginalStates).also { runtimeOriginalStates.clear() }
        }
        val reverted = mutableListOf<KLModule>()
        snapshot.forEach { (module, originalEnabled) ->
            if (module.enabled != originalEnabled) {
                // Only modules whose current state differs are changed and returned; enableModule
                // and disableModule do not touch runtimeOriginalStates.
                if (originalEnabled) enableModule(module) else disableModule(module)
                reverted.add(module)
            }
        }
        return reverted
    }

    fun setModuleEnabled(module: KLModule, enabled: Boolean): Boolean {
        synchronized(modules) {
            // Returns false and changes nothing for a module not in the list.
            if (!modules.contains(module)) return false
            // putIfAbsent keeps the state from before the first toggle: a module that starts
            // enabled and is then set false, true and false still records true.
            runtimeOriginalStates.putIfAbsent(module, module.enabled)
        }
        if (enabled) enableModule(module) else disableModule(module)
        KLRuntimeRuleOverrides.note("module")
        return true
    }

    fun unloadModule(module: KLModule) {
        removeModule(module)
        KLRunManager.refreshLicenseInactiveItems()
    }
}
