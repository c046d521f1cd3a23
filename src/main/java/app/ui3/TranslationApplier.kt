/*
 * Applies translation responses to the Compose semantics nodes of a TranslationTarget: each
 * response is matched by virtual id to a node, and its translated text goes to that node's setText
 * action callback. Entries with no response, no text, no node or no action are skipped, so one
 * missing entry does not stop the rest. errorMessageOf turns a LicenseCheckException carrying a
 * negative code into a localized message and returns null otherwise.
 */
package app.ui3

import android.content.Context
import android.util.LongSparseArray
import android.view.translation.ViewTranslationResponse
import capture.TranslationTarget
import app.ui.ViewApiHelper
import app.license.LicenseCheckException
import app.license.LicenseErrorCodes
import semantics.SemanticsAction
import semantics.TranslationKeys
import text.TranslationText

object TranslationApplier {
        @JvmStatic
        fun applyTranslations(target: TranslationTarget, array: LongSparseArray<ViewTranslationResponse>) {
            for (i in 0 until array.size()) {
                val virtualId = array.keyAt(i)
                // Sparse-array entries may map to null, and responses with no translated text are
                // also skipped.
                val response = array[virtualId] ?: continue
                val translated = ViewApiHelper.getTranslatedText(response)?.text ?: continue

                // The long virtual id is narrowed to Int to look up the target's node map.
                val holder = target.semanticsNodes()[virtualId.toInt()] ?: continue
                holder.node?.let { node ->
                    (node.config.entries[TranslationKeys.setText] as SemanticsAction?)?.let { action ->
                        // The action's callback takes the translated text
                        @Suppress("UNCHECKED_CAST")
                        val cb = action.callback as ((TranslationText) -> Boolean)?
                        cb?.invoke(TranslationText(translated.toString()))
                    }
                }
            }
        }

    // Maps a negative license error code to its message resource
    @JvmStatic
    fun errorMessageOf(e: Throwable, context: Context): String? =
        when (e) {
            is LicenseCheckException -> {
                // The code is negated to index the message table, so -3 reads entry 3; zero,
                // positive codes and codes with no entry give null.
                e.errorCode.takeIf { it < 0 }?.let { code ->
                    LicenseErrorCodes.messages[-code]?.let { context.getString(it) }
                }
            }
            else -> null
        }
}
