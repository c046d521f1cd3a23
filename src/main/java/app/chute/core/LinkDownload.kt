/*
 * Pairs a saved configuration document with the import result behind it.
 */
package app.chute.core

import app.binding.ImportResult

internal data class LinkDownload(
    val document: ChuteConfigurationDocument,
    val conversion: ImportResult
)
