/*
 * Lays out the DNS settings page as a column of headed sections spaced 10 dp apart. The first
 * section counts the active host rules in the draft's "hosts" text and opens the host-rule editor
 * through onHostRules. Each later section passes one DnsSectionType to DnsSections with the same
 * draft and onDraftChange, so edits from every section go out through that one callback. A
 * Throwable extension records a suppressed exception either directly or through a looked-up
 * method, depending on javaVersion.
 */
package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.converter.StructuredConfigurationDraft
import app.settings.FormComponents
import com.calreza.chute.R

@Composable
fun DnsSettingsScreen(
    draft: StructuredConfigurationDraft,
    onDraftChange: (StructuredConfigurationDraft) -> Unit,
    onHostRules: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_host_rules)) {
            val hosts = draft.dnsSection["hosts"]
            // Only non-blank lines that do not start with "#" or ";" count, after trimming. For
            // example "a\n  # x\n\n;y\nb" gives 2, and a missing "hosts" key gives 0.
            val count = hosts?.lines()?.count { line ->
                val t = line.trim()
                t.isNotEmpty() && !t.startsWith("#") && !t.startsWith(";")
            } ?: 0
            FormComponents.CategoryCard(
                title = stringResource(R.string.ef_dns_section_host_rules),
                summary = stringResource(R.string.ef_dns_host_rules, count),
                onClick = onHostRules,
            )
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_global_dns)) {
            DnsSections(DnsSectionType.REMOTE_UDP, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_global_dot)) {
            DnsSections(DnsSectionType.REMOTE_TLS, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_global_doh)) {
            DnsSections(DnsSectionType.REMOTE_HTTPS, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_global_doq)) {
            DnsSections(DnsSectionType.REMOTE_DOQ, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_global_doh3)) {
            DnsSections(DnsSectionType.REMOTE_H3, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_direct_pool)) {
            DnsSections(DnsSectionType.DIRECT, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_proxy_pool)) {
            DnsSections(DnsSectionType.FAKE_PROXY, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_fallback)) {
            DnsSections(DnsSectionType.DEFAULT_NAMESERVER, onDraftChange, draft)
        }
        FormComponents.SectionHeader(stringResource(R.string.ef_dns_section_options)) {
            DnsSections(DnsSectionType.OPTIONS, onDraftChange, draft)
        }
    }
}

/**
 * Self-suppression returns early because the platform addSuppressed rejects adding a throwable to
 * itself with IllegalArgumentException.
 */
fun Throwable.addSuppressed(exception: Throwable) {
    if (this === exception) return
    val ver = javaVersion
    // A null javaVersion is treated like a recent runtime and takes the direct call.
    if (ver == null || ver >= 19) {
        (this as java.lang.Throwable).addSuppressed(exception)
        return
    }
    // Older runtimes: fall back to the reflectively resolved method, if any
    val m = addSuppressed
    // When the looked-up method is null, the exception is not recorded at all.
    if (m != null) m.invoke(this, exception)
}
