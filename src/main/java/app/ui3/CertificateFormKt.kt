/*
 * Declares a composable that puts the certificate-authority editor inside a titled section card
 * and passes the draft, the CA info text and the import, generate and install callbacks straight
 * through, plus a one-expression helper that builds a text element.
 */
package app.ui3

import androidx.compose.runtime.Composable
import com.calreza.chute.R
import app.config.StructuredConfigDraft
import app.functions.getStringRes
import app.proxy.editor.CaSectionContent
import app.proxy.editor.FormComponents

@Composable
fun CertificateAuthoritySection(
    draft: StructuredConfigDraft,
    caInfo: String?,
    onDraftChange: (StructuredConfigDraft) -> Unit,
    onImportP12: () -> Unit,
    onGenerateCa: () -> Unit,
    onInstallCa: () -> Unit,
) {
    FormComponents.SectionCard(getStringRes(R.string.ef_ca_section)) {
        // Arguments are positional and in a different order from this function's parameters
        // (generate before caInfo, import before install), so a change to either signature must be
        // matched here.
        CaSectionContent(draft, onDraftChange, onGenerateCa, caInfo, onImportP12, onInstallCa)
    }
}

fun createTextElement(text: String, style: p2.m0, color: Long, fontSize: b3.c_2, fontWeight: t2.d, maxLines: Int, overflow: Int): p2.a_2 = p2.a_2(x2.c_2(text, style, emptyList(), emptyList(), fontWeight, fontSize), maxLines, overflow, color)
