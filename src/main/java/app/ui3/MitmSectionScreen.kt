/*
 * Lays out the MITM part of the profile editor as two cards stacked 10 dp apart: the first hosts
 * the shared profile-section editor for the decryption settings, and the second hosts the CA
 * overview, whose start action comes in as onCa.
 */
package app.ui3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.proxy.editor.ProfileSections
import app.proxy.editor.OverviewSectionContent
import app.proxy.editor.SectionCard
import app.config.StructuredConfigDraft
import update.getStringRes
import com.calreza.chute.R

@Composable
fun MitmSectionContent(
    draft: StructuredConfigDraft,
    onDraftChange: (StructuredConfigDraft) -> Unit,
    onCa: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCard(title = getStringRes(R.string.ef_mitm_section_decrypt)) {
            // The card supplies the heading, so the section's own title is turned off here.
            ProfileSections(
                draft = draft,
                onDraftChange = onDraftChange,
                section = ProfileSectionType.Mitm,
                showSectionTitle = false,
            )
        }
        SectionCard(title = getStringRes(R.string.ef_mitm_section_ca)) {
            OverviewSectionContent(
                draft = draft,
                onStartCa = onCa,
                section = OverviewSectionType.Ca,
                showSectionTitle = true,
            )
        }
    }
}

/**
 * Only the first count slots are checked, and the first null found is reported by index: a null at
 * index 2 throws "at index 2".
 */
fun checkElementsNotNull(count: Int, elements: Array<Any?>) {
    for (i in 0 until count) {
        if (elements[i] == null) {
            throw NullPointerException("at index $i")
        }
    }
}
