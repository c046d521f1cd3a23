/*
 * Renders one section of a connection's detail view as a composable function object, with the
 * section picked by an integer fixed when the object is built. Each branch reads fields of the
 * TunnelInfo and draws them through DashComposables helpers. Label/value pairs go through
 * WeightedPairRow, free text through HighlightedText, and key/value entries through
 * HeaderValueLine. Labels are resolved from string resources during composition. The
 * DetailSectionScope argument is not read, and any index outside 0 to 13, including negatives,
 * falls through to the response-cookie branch.
 */
package app.tunnel

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R
import app.util2.DashComposables
import app.ui6.DetailSectionScope

// Content of one connection detail section, chosen by `sectionIndex`.
class ConnectionDetailContent(
    private val info: TunnelInfo,
    private val sectionIndex: Int,
) : @Composable (DetailSectionScope) -> Unit {
    @Composable
    override fun invoke(scope: DetailSectionScope) {
        // The branch depends only on the constructor value, so a given instance always draws the
        // same section; showing another section needs a new instance.
        when (sectionIndex) {
            // Policy and rule rows are always drawn, even when blank; every other routing row here
            // appears only when its field has non-whitespace text.
            0 -> {
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_policy),
                    info.policy,
                )
                if (info.proxyChain.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_proxy_chain),
                        info.proxyChain,
                    )
                }
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_rule),
                    info.rule,
                )
                if (info.matchedRule.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_matched_rule),
                        info.matchedRule,
                    )
                }
                if (info.matchedRuleType.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_rule_type),
                        info.matchedRuleType,
                    )
                }
                if (info.ruleMatchSource.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_rule_source),
                        info.ruleMatchSource,
                    )
                }
                // A script result of exactly "none" is treated like an empty value and hides the
                // row; the comparison is case-sensitive, so "None" would still show.
                if (info.scriptRuleResult.isNotBlank() && info.scriptRuleResult != "none") {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_script_result),
                        info.scriptRuleResult,
                    )
                }
                // The DNS row is hidden for a blank source or exactly "unknown"; on a cache hit
                // the source is passed as the format argument of the cache-hit string resource
                // instead of being shown bare.
                if (info.dnsSource.isNotBlank() && info.dnsSource != "unknown") {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_dns_source),
                        if (info.dnsCacheHit) {
                            stringResource(
                                R.string.dash_dns_source_cache_hit,
                                info.dnsSource,
                            )
                        } else {
                            info.dnsSource
                        },
                    )
                }
                if (info.selectedAdapterName.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_adapter),
                        info.selectedAdapterName,
                    )
                }
                if (info.outboundMode.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_outbound_mode),
                        info.outboundMode,
                    )
                }
            }
            // All four address rows are always drawn; ifBlank puts "--" in place of empty or
            // whitespace-only values so the layout stays fixed.
            1 -> {
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_local),
                    info.localDescription.ifBlank { "--" },
                )
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_server),
                    info.serverDescription.ifBlank { "--" },
                )
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_remote),
                    info.ipDescription.ifBlank { "--" },
                )
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_host),
                    info.host.ifBlank { "--" },
                )
            }
            // Byte totals are formatted by RecordFormat.formatBytes, while peak speeds use
            // DashComposables.formatRate.
            2 -> {
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_download),
                    RecordFormat.formatBytes(info.rxBytes),
                )
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_upload),
                    RecordFormat.formatBytes(info.txBytes),
                )
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_max_download_speed),
                    DashComposables.formatRate(info.rxMaxSpeed),
                )
                DashComposables.WeightedPairRow(
                    stringResource(R.string.dash_label_max_upload_speed),
                    DashComposables.formatRate(info.txMaxSpeed),
                )
            }
            // A ProxyReady segment built from timings.start is placed first, and any ProxyReady
            // entries in timingEvents are dropped, so exactly one ProxyReady row appears at the
            // top. For example, events A, ProxyReady, B render as ProxyReady(start), A, B.
            3 -> {
                // The proxy-ready segment comes first, followed by all other
                // timing events.
                val rows =
                    listOf(
                        TimingSegment(
                            TimingEventKind.ProxyReady,
                            info.timings.start,
                        ),
                    ) + info.timingEvents.filterNot { it.kind == TimingEventKind.ProxyReady }
                // Each row's label comes from the segment kind's labelRes and its value from
                // formatSeconds, in list order.
                rows.forEach { seg ->
                    DashComposables.WeightedPairRow(
                        stringResource(seg.kind.labelRes),
                        RecordFormat.formatSeconds(seg.seconds),
                    )
                }
            }
            4 -> {
                // The notice is always drawn with highlighting on, even when it is empty.
                DashComposables.HighlightedText(info.notice, highlight = true)
            }
            5 -> {
                // Request text shows only when non-blank, followed by one line per header in the
                // map's iteration order.
                if (info.requestText.isNotBlank()) {
                    DashComposables.HighlightedText(info.requestText)
                }
                info.requestHeaders.forEach {
                    DashComposables.HeaderValueLine(it.key, it.value)
                }
            }
            6 -> {
                // Sections 6, 7 and 8 draw their header text unconditionally, with no blank check.
                DashComposables.HighlightedText(info.modifiedRequestHeader)
            }
            7 -> {
                DashComposables.HighlightedText(info.sslRequestHeader)
            }
            8 -> {
                DashComposables.HighlightedText(info.sslModifiedRequestHeader)
            }
            9 -> {
                // Query parameters and cookies pass "=" as the separator, where header lines use
                // the helper's default.
                info.queryParams.forEach {
                    DashComposables.HeaderValueLine(it.key, it.value, "=")
                }
            }
            10 -> {
                info.requestCookies.forEach {
                    DashComposables.HeaderValueLine(it.key, it.value, "=")
                }
            }
            11 -> {
                // Each status code row is optional on its own, so this section can draw nothing
                // when both codes are blank.
                if (info.responseCode.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_status_code),
                        info.responseCode,
                    )
                }
                if (info.sslResponseCode.isNotBlank()) {
                    DashComposables.WeightedPairRow(
                        stringResource(R.string.dash_label_ssl_status_code),
                        info.sslResponseCode,
                    )
                }
            }
            12 -> {
                // Follows the same pattern as the request section: body text when non-blank, then
                // each response header.
                if (info.responseText.isNotBlank()) {
                    DashComposables.HighlightedText(info.responseText)
                }
                info.responseHeaders.forEach {
                    DashComposables.HeaderValueLine(it.key, it.value)
                }
            }
            13 -> {
                DashComposables.HighlightedText(info.sslResponseHeader)
            }
            else -> {
                // Response cookies
                info.responseCookies.forEach {
                    // This branch catches index 14 and every other unmatched value, so it is the
                    // fallback for out-of-range indices too.
                    DashComposables.HeaderValueLine(it.key, it.value, "=")
                }
            }
        }
    }
}
