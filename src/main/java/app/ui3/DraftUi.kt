/*
 * Shows a form section of dump fields for a config draft, reporting edits through onDraftChange,
 * and pulls a required nested bundle out of a saved-state bundle.
 */
package app.ui3

import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R
import app.config.StructuredConfigDraft
import app.proxy.editor.FormComponents
import app.proxy.editor.ProfileSections

/**
 * Dump-settings section for a config draft, and a lookup of saved-state bundles.
 */
object DraftUi {

    @Composable
    fun DumpSection(draft: StructuredConfigDraft, onDraftChange: (StructuredConfigDraft) -> Unit) {
        FormComponents.Section(stringResource(R.string.ef_dump_section)) {
            ProfileSections.DumpFields(draft, onDraftChange)
        }
    }

    /**
     * Bundle.getBundle gives null both for an absent key and for a value of another type, so
     * either case throws instead of returning an empty bundle.
     */
    fun getSavedStateBundle(key: String, bundle: Bundle): Bundle {
        val saved = bundle.getBundle(key)
        if (saved == null) {
            throw IllegalArgumentException(
                "No valid saved state was found for the key '" + key +
                    "'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."
            )
        }
        return saved
    }
}
