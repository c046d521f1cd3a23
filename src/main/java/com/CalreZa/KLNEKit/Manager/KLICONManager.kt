/*
 * Finds application icons and labels by bundle identifier. It checks an on-disk icon folder and an
 * in-memory label cache before asking the pluggable KLICONProvider. Icons fetched from the
 * provider are written as <id>.png into the folder set by setICONFolderPath, and their paths are
 * remembered so storedIcons can return them Base64-encoded. With no folder set, icons are neither
 * read from nor written to disk, so every icon request goes to the provider. cleanAll returns all
 * state, including the provider and its loader, to the defaults.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.File
import java.util.Base64
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

object KLICONManager {
    private const val LABEL_CACHE_LIMIT = 512
    /**
     * This can be replaced. The default finds implementations through ServiceLoader, and only
     * installDefaultProvider calls it.
     */
    var iconProviderLoader: () -> Sequence<KLICONProvider> = {
        ServiceLoader.load(KLICONProvider::class.java).asSequence()
    }
    var iconProvider: KLICONProvider = KLUnavailableICONProvider

    fun cleanAll(){
        folderPath = null
        storedIconPaths.clear()
        labels.clear()
        iconProviderLoader = { ServiceLoader.load(KLICONProvider::class.java).asSequence() }
        iconProvider = KLUnavailableICONProvider
    }

    /** Installs the first provider found by [iconProviderLoader], or
     * [KLUnavailableICONProvider] when there is none or discovery fails. */
    fun installDefaultProvider() {
        iconProvider = try {
            iconProviderLoader().firstOrNull()
        } catch (error: Throwable) {
            // Errors other than ServiceConfigurationError are rethrown. Exceptions and bad service
            // configuration fall back to the unavailable provider after an optional warning.
            if (error is Error && error !is java.util.ServiceConfigurationError) throw error
            val level = KLLogLevel.Warning
            // The warning is logged only when it passes the file log level and logging is not
            // switched off entirely.
            if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller({ "Icon provider discovery failed: ${error.message}" }, level)
            }
            null
        } ?: KLUnavailableICONProvider
    }

    fun iconOfBundleId(bundleId: String?): Map<String, String>?{
        // A null, empty or blank id returns null without touching the disk or the provider.
        val normalizedBundleId = bundleId?.takeIf { it.isNotBlank() } ?: return null
        // A stored icon wins; otherwise the provider's icon is stored for later calls.
        val iconData = loadDataOfIdentifier(normalizedBundleId)
            ?: iconProvider.iconDataForBundleId(normalizedBundleId)?.also {
                storeICONData(it, normalizedBundleId)
            }
            ?: return null
        // The single-entry map pairs the id with the Base64 text of the icon bytes.
        return mapOf(
            normalizedBundleId to Base64.getEncoder().encodeToString(iconData),
        )
    }

    fun labelOfBundleId(bundleId: String?): String? {
        val normalizedBundleId = bundleId?.takeIf { it.isNotBlank() } ?: return null
        labels[normalizedBundleId]?.let { return it }
        // Blank or missing provider answers are not cached, so the provider is asked again on the
        // next call.
        val label = iconProvider.labelForBundleId(normalizedBundleId)?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        // Keep the label cache bounded: resetting it is simpler than eviction.
        if (labels.size >= LABEL_CACHE_LIMIT) {
            labels.clear()
        }
        labels[normalizedBundleId] = label
        return label
    }

    private val storedIconPaths = ConcurrentHashMap<String, String>()
    private val labels = ConcurrentHashMap<String, String>()

    fun loadDataOfIdentifier(iconIdentifier: String?): ByteArray? {
        val iconsFolder = folderPath?: return null
        val identifier = iconIdentifier?.takeIf { it.isNotBlank() } ?: return null
        // A remembered path takes precedence; otherwise the file is looked up by name in the
        // current folder.
        val iconFile = storedIconPaths[identifier]?.let(::File)
            ?: File(iconsFolder, "$identifier.png")
        return if (iconFile.isFile) iconFile.readBytes() else null
    }

    private var folderPath: String? = null
    fun setICONFolderPath(path: String?){
        // Forward slashes become the platform separator, and a null or blank path clears the
        // folder.
        val normalized = path?.takeIf { it.isNotBlank() }?.replace('/', File.separatorChar)
        folderPath = normalized
        // The icon folder is created as soon as it is set.
        normalized?.let(::File)?.mkdirs()
    }
    fun storeICONData(iconData: ByteArray?, bundleID: String?){
        val iconsFolder = folderPath ?: return
        val identifier = bundleID?.takeIf { it.isNotBlank() } ?: return
        val data = iconData ?: return
        val iconFile = File(iconsFolder, "$identifier.png")
        iconFile.parentFile?.mkdirs()
        // An existing file is kept, so a newer icon for the same id does not overwrite it, but its
        // path is still recorded.
        if (!iconFile.exists()) iconFile.writeBytes(data)
        storedIconPaths[identifier] = iconFile.absolutePath
    }

    /**
     * Ids whose file has since disappeared are left out rather than causing a failure.
     */
    fun storedIcons(): Map<String, String> = storedIconPaths.keys.mapNotNull { identifier ->
        loadDataOfIdentifier(identifier)?.let { identifier to Base64.getEncoder().encodeToString(it) }
    }.toMap()

}
