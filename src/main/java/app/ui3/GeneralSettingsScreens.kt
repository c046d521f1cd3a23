/*
 * Lays out the general settings page as a column of two section cards spaced 10 dp apart, both
 * editing the same draft through onDraftChange; the first card also gets onAuth, and the second
 * gets the local proxy info string.
 */
package app.ui3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.config.StructuredConfigDraft
import app.proxy.editor.SectionCard
import com.calreza.chute.R

@Composable
fun renderGeneralSection(
    draft: StructuredConfigDraft,
    onDraftChange: (StructuredConfigDraft) -> Unit,
    onAuth: () -> Unit,
    localProxyInfo: String?
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCard(title = getStringRes(R.string.ef_general_section)) {
            renderTailscaleSection(draft, onDraftChange, onAuth)
        }
        SectionCard(title = getStringRes(R.string.ef_general_section_local_proxy)) {
            renderDnsCacheSection(draft, localProxyInfo, onDraftChange)
        }
    }
}
