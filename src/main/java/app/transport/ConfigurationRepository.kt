/*
 * Keeps Chute configuration files as plain files in an app-private "configurations" directory and
 * stores which one is selected through SelectedConfigStore. Each public method that takes a file
 * name passes it through sanitizeFileName first, so only the last path segment is ever used to
 * build a File. Reads go through parseConfigurationFile, which returns the raw text, a SHA-1 hex
 * digest, and either a KLConfiguration or the parse error message. Listing, loading, renaming and
 * deleting can also clear or rewrite the stored selection, so even read calls may change persisted
 * state.
 */
package app.transport

import android.content.Context
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.ParseResult
import update.SelectedConfigStore
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import java.io.File
import java.security.MessageDigest

class ConfigurationRepository(context: Context) {
  /**
   * Created in init so that later listFiles and writeText calls have an existing parent directory.
   */
  private val configurationDir: File = File(context.filesDir, "configurations")
  private val selectedConfigStore = SelectedConfigStore(context, 2)

  init {
    configurationDir.mkdirs()
  }

  fun listConfigurations(): List<ChuteConfigurationDocument> {
    val selected = getSelectedFileName()
    // File.listFiles returns null when the directory is missing or unreadable, and orEmpty turns
    // that into an empty list; sorting by name keeps the order stable.
    val documents = configurationDir
      .listFiles()
      .orEmpty()
      .filter { it.isFile }
      .sortedBy { it.name }
      .map { parseConfigurationFile(it, selected) }

    // Clears a stored selection that matches no file on disk, for example one deleted outside
    // deleteConfiguration.
    if (selected != null && (documents.isEmpty() || documents.none { it.fileName == selected })) {
      selectedConfigStore.saveSelectedConfigFileName(null)
    }

    return documents
  }

  fun loadSelectedConfiguration(): ChuteConfigurationDocument? {
    // A selection that points at a missing file is cleared, so later calls return null straight
    // from the store.
    val selected = getSelectedFileName() ?: return null
    val file = File(configurationDir, selected)
    if (!file.exists() || !file.isFile) {
      selectedConfigStore.saveSelectedConfigFileName(null)
      return null
    }
    return parseConfigurationFile(file, selected)
  }

  /**
   * Fails in this order: nothing selected, parsing threw, or parsing produced errorLines; the
   * message quotes at most the first five error lines.
   */
  fun requireValidSelection(): KLConfiguration {
    val document = loadSelectedConfiguration() ?: throw IllegalStateException(
      "No configuration selected. Import or select a Chute configuration before starting VPN.",
    )
    val configuration = document.configuration ?: throw IllegalStateException(
      "Selected configuration could not be parsed: ${document.parseError.orEmpty()}",
    )
    if (configuration.errorLines.isNotEmpty()) {
      throw IllegalStateException(
        "Selected configuration has ${configuration.errorLines.size} error(s).\n" +
          configuration.errorLines.take(5).joinToString("\n"),
      )
    }
    return configuration
  }

  fun selectConfiguration(fileName: String) {
    val safeName = sanitizeFileName(fileName)
    val file = File(configurationDir, safeName)
    if (!file.exists() || !file.isFile) {
      throw IllegalArgumentException("Configuration does not exist: $safeName")
    }
    selectedConfigStore.saveSelectedConfigFileName(safeName)
  }

  fun saveConfiguration(
    fileName: String,
    content: String,
    select: Boolean,
  ): ChuteConfigurationDocument {
    val safeName = sanitizeFileName(fileName)
    val file = File(configurationDir, safeName)
    // Overwrites any existing file with the same sanitized name without a check.
    file.writeText(content, Charsets.UTF_8)
    if (select) {
      selectConfiguration(file.name)
    }
    // Reads the file back, so the returned document reflects what was actually stored.
    return parseConfigurationFile(file, getSelectedFileName())
  }

  fun copyConfiguration(
    sourceFileName: String,
    newFileName: String,
  ): ChuteConfigurationDocument {
    val sourceName = sanitizeFileName(sourceFileName)
    val targetName = sanitizeFileName(newFileName)
    val sourceFile = File(configurationDir, sourceName)
    val targetFile = File(configurationDir, targetName)

    if (!sourceFile.exists() || !sourceFile.isFile) {
      throw IllegalArgumentException("Configuration does not exist: $sourceName")
    }
    // Unlike renameConfiguration, copying never overwrites an existing target.
    if (targetFile.exists()) {
      throw IllegalArgumentException("Configuration already exists: $targetName")
    }

    targetFile.writeText(sourceFile.readText(Charsets.UTF_8), Charsets.UTF_8)
    return parseConfigurationFile(targetFile, getSelectedFileName())
  }

  fun renameConfiguration(
    sourceFileName: String,
    targetFileName: String,
    overwrite: Boolean,
  ) {
    val sourceName = sanitizeFileName(sourceFileName)
    val targetName = sanitizeFileName(targetFileName)
    val sourceFile = File(configurationDir, sourceName)
    val targetFile = File(configurationDir, targetName)

    if (!sourceFile.exists() || !sourceFile.isFile) {
      throw IllegalArgumentException("Configuration does not exist: $sourceName")
    }
    // Renaming a file to its own name is allowed without overwrite; no file operation runs and
    // only the selection update remains.
    if (!overwrite && targetFile.exists() && sourceName != targetName) {
      throw IllegalArgumentException("Configuration already exists: $targetName")
    }

    // Captured before the move, because afterwards the stored name would refer to a file that no
    // longer exists.
    val wasSelected = getSelectedFileName() == sourceName

    if (sourceName != targetName) {
      // The existing target is removed first so that renameTo moves onto a free name.
      if (targetFile.exists() && !targetFile.delete()) {
        throw IllegalArgumentException("Could not overwrite configuration: $targetName")
      }
      if (!sourceFile.renameTo(targetFile)) {
        throw IllegalArgumentException("Could not rename configuration: $sourceName")
      }
    }

    if (wasSelected) {
      selectedConfigStore.saveSelectedConfigFileName(targetName)
    }
    parseConfigurationFile(targetFile, getSelectedFileName())
  }

  // When skipIfSelected is set, the currently selected configuration is left in place.
  fun deleteConfiguration(fileName: String, skipIfSelected: Boolean): Boolean {
    val safeName = sanitizeFileName(fileName)
    if (skipIfSelected && getSelectedFileName() == safeName) {
      return false
    }
    // File.delete returns false for a missing file, so false means either skipped or nothing
    // deleted.
    val deleted = File(configurationDir, safeName).delete()
    if (deleted && getSelectedFileName() == safeName) {
      selectedConfigStore.saveSelectedConfigFileName(null)
    }
    return deleted
  }

  fun generateUniqueFileName(rawName: String): String {
    // Blank input falls back to a default name; a name with any dot is kept as it is, otherwise
    // ".conf" is appended, so "home" becomes "home.conf".
    val sanitizedBaseName = sanitizeFileName(rawName.ifBlank { "Configuration.conf" })
    val withExtension = if (sanitizedBaseName.contains('.')) {
      sanitizedBaseName
    } else {
      "$sanitizedBaseName.conf"
    }

    // listConfigurations parses every file and may clear the selection as a side effect.
    val existing = listConfigurations().map { it.fileName }.toSet()
    if (withExtension !in existing) {
      return withExtension
    }

    // For "a.b.conf" the stem is "a.b" and the extension is "conf", so candidates run "a.b-1.conf"
    // to "a.b-999.conf"; "name." gives an empty extension and candidates like "name-1".
    val stem = withExtension.substringBeforeLast('.', withExtension)
    val extension = withExtension.substringAfterLast('.', "")
    for (index in 1..999) {
      val candidate = if (extension.isBlank()) {
        "$stem-$index"
      } else {
        "$stem-$index.$extension"
      }
      if (candidate !in existing) {
        return candidate
      }
    }

    // Reached only when all 999 numbered candidates are already taken.
    return "${System.currentTimeMillis()}-$withExtension"
  }

  /**
   * A blank stored value counts as no selection; a stored value that sanitizes differently, such
   * as "dir/x.conf" becoming "x.conf", is written back in its cleaned form.
   */
  fun getSelectedFileName(): String? =
    selectedConfigStore.readSelectedConfigFileName()?.takeIf { it.isNotBlank() }?.let {
      sanitizeFileName(it).also { safeName ->
        if (safeName != it) {
          selectedConfigStore.saveSelectedConfigFileName(safeName)
        }
      }
    }

  fun sanitizeFileName(fileName: String): String {
    // Backslashes become slashes so both separators are stripped, for example "..\\cfg/b.conf"
    // becomes "b.conf".
    val normalized = fileName.trim().replace('\\', '/').substringAfterLast('/')
    if (normalized.isBlank()) {
      throw IllegalArgumentException("Configuration file name is blank")
    }
    if (normalized == "." || normalized == "..") {
      throw IllegalArgumentException("Invalid configuration file name: $fileName")
    }
    return normalized
  }

  fun parseConfigurationFile(
    file: File,
    selectedFileName: String?,
  ): ChuteConfigurationDocument {
    // Errors from readText are not caught here; only Exceptions from the KLConfiguration
    // constructor become parseError.
    val contents = file.readText(Charsets.UTF_8)
    val parseResult = try {
      ParseResult(
        KLConfiguration(file.absolutePath),
        null,
      )
    } catch (throwable: Exception) {
      ParseResult(
        null,
        throwable.message ?: throwable.toString(),
      )
    }

    return ChuteConfigurationDocument(
      file = file,
      fileName = file.name,
      content = contents,
      sha1 = sha1Base16(contents),
      isSelected = file.name == selectedFileName,
      configuration = parseResult.configuration,
      parseError = parseResult.error,
    )
  }

    /**
     * With count 7 and groupSize 3, groups close after steps 3 and 6 and the offset ends at 1, so
     * the result is 2.
     */
    fun countGroups(count: Int, groupSize: Int): Int {
        var totalGroups = 0
        var accumulatedOffset = 0

        for (i in 0 until count) {
            accumulatedOffset++

            // A full group closes and the counter restarts
            if (accumulatedOffset == groupSize) {
                totalGroups++
                accumulatedOffset = 0
            }
            else if (accumulatedOffset > groupSize) {
                // Reached only when groupSize is below 1; with 0, every step counts a group and
                // the offset resets to 1.
                totalGroups++
                accumulatedOffset = groupSize + 1 - groupSize
            }
        }

        // With a positive groupSize the offset ends below groupSize, so this adds a group only in
        // the non-positive case.
        if (accumulatedOffset + 1 > groupSize) {
            totalGroups++
        }

        return totalGroups
    }

    private fun sha1Base16(input: String): String {
        // Produces lowercase hex with two characters per byte, 40 characters in total for SHA-1.
        return MessageDigest.getInstance("SHA-1").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }
    }
}
