/*
 * Finds a macOS app bundle by its identifier and reads its icon bytes or its label. Both lookups
 * walk searchRoots in order and pick the first .app directory whose Contents/Info.plist declares
 * the identifier. They then pull keys out of that plist text with a regex. A root without the
 * bundle, a readable plist or the needed key is skipped for the next root, and a blank identifier
 * returns null at once.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.File

/**
 * macOS [KLICONProvider] — reads `CFBundleIconFile` (or that name plus `.icns`) from a
 * file-system app bundle's `Contents/Resources` and returns the icon file's raw bytes. Each app
 * bundle is located by scanning the common install directories for a bundle whose `Info.plist`
 * declares the target `CFBundleIdentifier`.
 *
 * Returns null where the icon can't be found or read rather than crashing.
 */
public class KLMacOSBundleICONProvider(
    private val searchRoots: List<File> = defaultSearchRoots(),
) : KLICONProvider {

    public override fun iconDataForBundleId(bundleId: String): ByteArray? {
        val id = bundleId.takeIf { it.isNotBlank() } ?: return null
        for (root in searchRoots) {
            val appBundle = findAppBundle(root, id) ?: continue
            val plist = readPlist(appBundle) ?: continue
            val iconFileName = plistValue(plist, "CFBundleIconFile") ?: continue
            val iconFile = iconFileForName(File(appBundle, "Contents/Resources"), iconFileName) ?: continue
            // Once an icon file is found the search stops, so a failed read returns null instead
            // of trying later roots.
            return runCatching { iconFile.readBytes() }.getOrNull()
        }
        return null
    }

    public override fun labelForBundleId(bundleId: String): String? {
        val id = bundleId.takeIf { it.isNotBlank() } ?: return null
        for (root in searchRoots) {
            val appBundle = findAppBundle(root, id) ?: continue
            val plist = readPlist(appBundle) ?: continue
            // The display name wins, then CFBundleName; a bundle with neither still gets its
            // directory name, so Foo.app gives Foo.
            return plistValue(plist, "CFBundleDisplayName")
                ?: plistValue(plist, "CFBundleName")
                ?: appBundle.nameWithoutExtension
        }
        return null
    }

    private fun findAppBundle(root: File, bundleId: String): File? {
        if (!root.isDirectory) return null
        // Depth 3 reaches root/Foo.app and bundles one or two folders below it; the plist of each
        // .app is read, and the first match in walk order wins.
        return root.walk().maxDepth(3)
            .filter { it.isDirectory && it.name.substringAfterLast('.', "") == "app" }
            .firstOrNull { file ->
                readPlist(file)?.let { plistValue(it, "CFBundleIdentifier") } == bundleId
            }
    }

    private fun iconFileForName(resources: File, iconName: String): File? {
        if (!resources.isDirectory) return null
        // A name such as AppIcon tries AppIcon first, then AppIcon.icns.
        val candidates = if (iconName.endsWith(".icns", ignoreCase = true)) listOf(iconName)
        else listOf(iconName, "$iconName.icns")
        return candidates.firstNotNullOfOrNull { File(resources, it).takeIf { f -> f.isFile } }
    }

    private fun readPlist(appBundle: File): String? {
        val plist = File(appBundle, "Contents/Info.plist")
        if (!plist.isFile) return null
        // XML plist: <key>NAME</key>\s*<string>VALUE</string>
        return runCatching { plist.readText(Charsets.UTF_8) }.getOrNull()
    }

    private fun plistValue(plistXml: String, key: String): String? {
        val escaped = Regex.escape(key)
        // Being non-greedy, this takes the first string value after the key, across lines; a value
        // held in any other element gives null.
        val regex = Regex("<key>\\s*$escaped\\s*</key>\\s*<string>(.*?)</string>", RegexOption.DOT_MATCHES_ALL)
        return regex.find(plistXml)?.groupValues?.getOrNull(1)?.trim()
    }

    public companion object {
        public fun defaultSearchRoots(): List<File> = listOf(
            File("/Applications"),
            File("/System/Applications"),
            File("/System/Library/CoreServices"),
            File(System.getProperty("user.home", ""), "Applications"),
        )

        public fun default(): KLMacOSBundleICONProvider = KLMacOSBundleICONProvider(defaultSearchRoots())
    }
}
