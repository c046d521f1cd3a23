/*
 * Lays out the DNS editing screen as a column of titled cards, and resolves a text style against
 * defaults. The card function passes the same draft to every card. All cards but the first write
 * edits back through onDraftChange, while the first gets only the draft and the host rules
 * callback. The style resolver reads each span and paragraph attribute, swaps unset markers for
 * defaults, and builds a new style from both halves while passing the input's third part through
 * unchanged.
 */
package app.ui3

import android.os.LocaleList
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.chute.R
import app.config.StructuredConfigDraft
import app.ui.ConfigSection
import app.proxy.editor.OverviewSectionContent
import app.ui.SectionCard
import app.proxy.editor.ConfigSectionContent
import java.util.ArrayList
import java.util.Locale

// One card per DNS section of the draft; the host rules card opens the host rules editor.
@Composable
fun renderDnsSections(
    draft: StructuredConfigDraft,
    onDraftChange: (StructuredConfigDraft) -> Unit,
    onHostRules: () -> Unit,
) {
    // Cards appear in the fixed order below, 10 dp apart, and each configurable card differs only
    // in the ConfigSection value it passes, so a new section needs one more card with its own
    // string resource.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCard(stringResource(R.string.ef_dns_section_host_rules)) {
            OverviewSectionContent(draft, onHostRules)
        }
        SectionCard(stringResource(R.string.ef_dns_section_global_dns)) {
            ConfigSectionContent(ConfigSection.GLOBAL_DNS, draft, onDraftChange)
        }
        SectionCard(stringResource(R.string.ef_dns_section_global_dot)) {
            ConfigSectionContent(ConfigSection.GLOBAL_DOT, draft, onDraftChange)
        }
        SectionCard(stringResource(R.string.ef_dns_section_global_doh)) {
            ConfigSectionContent(ConfigSection.GLOBAL_DOH, draft, onDraftChange)
        }
        SectionCard(stringResource(R.string.ef_dns_section_global_doq)) {
            ConfigSectionContent(ConfigSection.GLOBAL_DOQ, draft, onDraftChange)
        }
        SectionCard(stringResource(R.string.ef_dns_section_global_doh3)) {
            ConfigSectionContent(ConfigSection.GLOBAL_DOH3, draft, onDraftChange)
        }
        SectionCard(stringResource(R.string.ef_dns_section_direct_pool)) {
            ConfigSectionContent(ConfigSection.DIRECT_POOL, draft, onDraftChange)
        }
        SectionCard(stringResource(R.string.ef_dns_section_proxy_pool)) {
            ConfigSectionContent(ConfigSection.PROXY_POOL, draft, onDraftChange)
        }
        SectionCard(stringResource(R.string.ef_dns_section_options)) {
            ConfigSectionContent(ConfigSection.CONFIG_OPTIONS, draft, onDraftChange)
        }
    }
}

// Returns a copy of the style with every unset span and paragraph attribute replaced by its default.
fun resolveTextStyleDefaults(style: p2.m0, direction: b3.m_2): p2.m0 {
    val spanStyle = style.a
    // The foreground is compared by equals against a single marker value, and only a match is
    // swapped for the default.
    val foreground = if (spanStyle.a.equals(a3.n_2.a)) p2.f0_2.d else spanStyle.a
    // A packed unit of 0 marks an unspecified size or spacing
    val fontSize = if ((spanStyle.b and 0xff00000000L) == 0L) p2.f0_2.a_3 else spanStyle.b
    val fontWeight = spanStyle.c ?: t2.k_2.c
    // Absent style and synthesis wrappers fall back to the raw values 0 and 65535 before being
    // wrapped again, so the resolved style always carries both.
    val fontStyle = t2.i(spanStyle.d?.a ?: 0)
    val fontSynthesis = t2.j(spanStyle.e?.a ?: 65535)
    val fontFamily = spanStyle.f ?: t2.p_2.a
    val featureSettings = spanStyle.g ?: ""
    // Letter spacing uses the same masked unit test as font size and line height, so spacing whose
    // unit bits are all zero gets the default.
    var letterSpacing = spanStyle.h
    if ((letterSpacing and 0xff00000000L) == 0L) {
        letterSpacing = p2.f0_2.b
    }
    val baselineShift = a3.a_2(spanStyle.i?.a ?: 0.0f)
    val geometricTransform = spanStyle.j_2 ?: a3.q_2.c
    var localeList = spanStyle.k
    if (localeList == null) {
        // Cached wrapper of the system locales, rebuilt when the default list changes
        val localeCache = w2.c_2.a
        val defaultLocales = LocaleList.getDefault()
        // The cache is read and rebuilt under its lock, so callers holding that lock never see the
        // cached list out of step with its key. The key test uses reference identity, so an equal
        // but newly created default LocaleList still causes a rebuild.
        localeList = synchronized(localeCache.d_2) {
            var cached = localeCache.c as w2.b_2?
            if (cached == null || defaultLocales !== localeCache.b) {
                val size = defaultLocales.size()
                val locales = ArrayList<w2.a_2>(size)
                // Each system Locale is wrapped in order, so a default list of en-US then fr-FR
                // yields a two-element list in that same order.
                for (index in 0 until size) {
                    val locale: Locale = defaultLocales.get(index)
                    locales.add(w2.a_2(locale))
                }
                cached = w2.b_2(locales)
                localeCache.b = defaultLocales
                localeCache.c = cached
            }
            cached
        }
    }
    // Background uses a plain equality test with 16 as its unset marker, not the masked test used
    // for sizes.
    val background = if (spanStyle.l == 16L) p2.f0_2.c else spanStyle.l
    val decoration = spanStyle.m ?: a3.l_2.b
    val shadow = spanStyle.n ?: n1.g0_2.d
    val platformSpanStyle = spanStyle.o
    val drawStyle = spanStyle.p ?: p1.g_2.a
    val resolvedSpanStyle = p2.e0_2(
        foreground, fontSize, fontWeight, fontStyle, fontSynthesis, fontFamily, featureSettings,
        letterSpacing, baselineShift, geometricTransform, localeList, background, decoration, shadow,
        platformSpanStyle, drawStyle,
    )
    val paragraphStyle = style.b
    var textAlign = paragraphStyle.a
    // Alignment and hyphens treat Int.MIN_VALUE as unset, line break treats 0 as unset, and each
    // unset value is replaced by a fixed default.
    if (textAlign == Int.MIN_VALUE) {
        textAlign = 5
    }
    // Text direction depends on the layout direction passed in. Stored value 3 maps to 4 or 5, and
    // an unset value maps to 1 or 2, for ordinals 0 and 1. Any other ordinal throws, and every
    // other stored value passes through. For example, an unset value with ordinal 1 resolves to 2.
    val textDirection = when (paragraphStyle.b) {
        3 -> when (direction.ordinal) {
            0 -> 4
            1 -> 5
            else -> throw b7.f0_2(false, 10)
        }
        Int.MIN_VALUE -> when (direction.ordinal) {
            0 -> 1
            1 -> 2
            else -> throw b7.f0_2(false, 10)
        }
        else -> paragraphStyle.b
    }
    val lineHeight = if ((paragraphStyle.c and 0xff00000000L) == 0L) p2.w_2.a else paragraphStyle.c
    val textIndent = paragraphStyle.d_2 ?: a3.r_2.c
    val platformParagraphStyle = paragraphStyle.e
    val lineHeightStyle = paragraphStyle.f
    val lineBreak = if (paragraphStyle.g == 0) a3.e_2.b else paragraphStyle.g
    val hyphens = if (paragraphStyle.h == Int.MIN_VALUE) 1 else paragraphStyle.h
    val textMotion = paragraphStyle.i ?: a3.t_2.c
    val resolvedParagraphStyle = p2.v_2(
        textAlign, textDirection, lineHeight, textIndent, platformParagraphStyle, lineHeightStyle,
        lineBreak, hyphens, textMotion,
    )
    return p2.m0(resolvedSpanStyle, resolvedParagraphStyle, style.c)
}
