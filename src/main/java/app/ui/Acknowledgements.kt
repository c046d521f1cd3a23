/*
 * Defines the acknowledgement entries and draws them as a full-screen page. The page is a
 * background node holding a column, which holds a header row (back button and title), a spacer, a
 * weighted list node and a trailing spacer. AcknowledgementsScreen passes the top-level entries
 * list through ph.m_2.Z and calls AcknowledgementEntryCard once for each element of the result.
 * Every node in both composables is emitted with the same call order: d0, then k or n0, then the
 * measure policy, the locals, the key hash when needed and the modifier. Both composables end by
 * storing a restart lambda that carries their own arguments.
 */
package app.ui

import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement

import com.calreza.chute.R

@JvmField
val entries: List<AcknowledgementItem> = listOf(
    AcknowledgementItem(
        licenseRes = R.string.ack_license_project_dependency,
        descriptionRes = R.string.ack_desc_klnekit,
        name = "KLNEKit-K",
        url = ""
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_bsd_style,
        descriptionRes = R.string.ack_desc_lwip,
        name = "lwIP",
        url = "https://savannah.nongnu.org/projects/lwip/"
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_apache2,
        descriptionRes = R.string.ack_desc_androidx,
        name = "AndroidX and Jetpack Compose",
        url = ""
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_apache2,
        descriptionRes = R.string.ack_desc_ktor,
        name = "Ktor",
        url = "https://ktor.io/"
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_lgpl21,
        descriptionRes = R.string.ack_desc_sora_editor,
        name = "sora-editor",
        url = "https://github.com/Rosemoe/sora-editor"
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_google_sdk,
        descriptionRes = R.string.ack_desc_mlkit,
        name = "Google ML Kit Barcode Scanning",
        url = ""
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_apache2,
        descriptionRes = R.string.ack_desc_zxing,
        name = "ZXing Android Embedded",
        url = "https://github.com/journeyapps/zxing-android-embedded"
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_apache2,
        descriptionRes = R.string.ack_desc_gson,
        name = "Gson",
        url = "https://github.com/google/gson"
    ),
    AcknowledgementItem(
        licenseRes = R.string.ack_license_mit_style,
        descriptionRes = R.string.ack_desc_bouncycastle,
        name = "Bouncy Castle",
        url = "https://www.bouncycastle.org/"
    )
)

/**
 * Builds the page when changed is nonzero or composer.C() returns false; otherwise it only calls
 * composer.T(). In both cases it ends by storing ScreenRestartLambda(changed, 0) on the scope
 * returned by composer.t(), if that scope is non-null. The back dispatcher comes from
 * c.j.a(composer) and may be null. A null dispatcher still goes into the remembered back action
 * unchanged. The suppression covers the cast of the stored value to Function0.
 */
@Suppress("UNCHECKED_CAST")
fun AcknowledgementsScreen(changed: Int, composer: u0.p_2) {
    composer.b0(458624702)
    if (changed != 0 || !composer.C()) {
        val backOwner = c.j.a(composer)
        val backDispatcher = backOwner?.a()
        val fillMax: FillElement = androidx.compose.foundation.layout.c_2.b
        val colors = r0.a1_2.a
        val background = androidx.compose.foundation.a_2.b(fillMax, (composer.j(colors) as r0.y0_2).n, n1.d0_2.a)
        val boxPolicy = z.o_2.d(g1.c_2.a, false)
        val boxKeyHash = composer.S.hashCode()
        val boxLocals = composer.l()
        val boxModifier = g1.a_2.c(background, composer)
        val nodeFactory = e2.j.b
        composer.d0()
        // composer.R picks between k(nodeFactory) and n0(). The same branch also forces the
        // key-hash write below, so a node built through k always gets q3.j.w, even when the hashes
        // match.
        if (composer.R) composer.k(nodeFactory) else composer.n0()
        val setMeasurePolicy = e2.j.f
        ComposerUtilsCall.set(setMeasurePolicy, boxPolicy, composer)
        val setLocals = e2.j.e
        ComposerUtilsCall.set(setLocals, boxLocals, composer)
        val setKeyHash = e2.j.g
        // The hash read before d0 is compared with composer.N(). q3.j.w stores it only when
        // composer.R is true or the two differ.
        if (composer.R || composer.N() != boxKeyHash) {
            q3.j.w(boxKeyHash, composer, boxKeyHash, setKeyHash)
        }
        val setModifier = e2.j.d
        ComposerUtilsCall.set(setModifier, boxModifier, composer)

        val insetModifier = z.d.m(z.d.n(fillMax))
        // spacing (12) is used in three places: the column's b_2.j argument, the spacer after the
        // header and the z.h_2 gap between cards. Changing it moves all three together.
        val spacing = 12f
        val columnModifier = androidx.compose.foundation.layout.b_2.j(insetModifier, spacing, 8f)
        val top = z.k_2.c
        val start = g1.c_2.n
        val columnPolicy = z.r_2.a(top, start, composer, 0)
        val columnKeyHash = composer.S.hashCode()
        val columnLocals = composer.l()
        val columnMaterialized = g1.a_2.c(columnModifier, composer)
        composer.d0()
        if (composer.R) composer.k(nodeFactory) else composer.n0()
        ComposerUtilsCall.set(setMeasurePolicy, columnPolicy, composer)
        ComposerUtilsCall.set(setLocals, columnLocals, composer)
        if (composer.R || composer.N() != columnKeyHash) {
            q3.j.w(columnKeyHash, composer, columnKeyHash, setKeyHash)
        }
        ComposerUtilsCall.set(setModifier, columnMaterialized, composer)

        val fillWidth: g1.r_2 = androidx.compose.foundation.layout.c_2.a
        val rowModifier = androidx.compose.foundation.layout.c_2.d(fillWidth, 56f)
        val centerVertically = g1.c_2.l
        val rowPolicy = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
        val rowKeyHash = composer.S.hashCode()
        val rowLocals = composer.l()
        val rowMaterialized = g1.a_2.c(rowModifier, composer)
        composer.d0()
        if (composer.R) composer.k(nodeFactory) else composer.n0()
        ComposerUtilsCall.set(setMeasurePolicy, rowPolicy, composer)
        ComposerUtilsCall.set(setLocals, rowLocals, composer)
        if (composer.R || composer.N() != rowKeyHash) {
            q3.j.w(rowKeyHash, composer, rowKeyHash, setKeyHash)
        }
        ComposerUtilsCall.set(setModifier, rowMaterialized, composer)
        composer.Z(125497564)
        // The back action is rebuilt only when composer.h reports a new dispatcher or the stored
        // value is the sentinel u0.l_2.a. Otherwise the stored DispatcherActionLambda is reused,
        // and Z and p(false) bracket this lookup.
        val dispatcherChanged = composer.h(backDispatcher)
        var cached = composer.N()
        if (dispatcherChanged || cached === u0.l_2.a) {
            cached = DispatcherActionLambda(backDispatcher, 1)
            composer.k0(cached)
        }
        val onBack = cached as kotlin.jvm.functions.Function0<kotlin.Unit>
        composer.p(false)
        r0.s3_2.f(onBack, null, false, null, ComposableLambdas.iconButtonContent, composer, 196608)
        r0.v5_2.b(
            dg.g_2.c(R.string.ack_title, composer),
            null,
            (composer.j(colors) as r0.y0_2).o,
            e9.m0.b(22),
            t2.k_2.f,
            null,
            0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026
        )
        // Each p(true) ends one node opened with d0. Four nodes are opened: background, column,
        // row and list. This call ends the row, and the three closing calls at the end end the
        // list, the column and the background in that order.
        composer.p(true)

        val modifierCompanion = g1.o_2.a
        z.d.d(androidx.compose.foundation.layout.c_2.d(modifierCompanion, spacing), composer)
        // LayoutWeightElement(1f, true) gives the list node a weight of 1 with fill set. The
        // result then goes through q6.j1_2.f with the state from q6.j1_2.e(composer).
        val listModifier = q6.j1_2.f(fillWidth.e(LayoutWeightElement(1.0f, true)), q6.j1_2.e(composer), true)
        val listPolicy = z.r_2.a(z.h_2(spacing), start, composer, 6)
        val listKeyHash = composer.S.hashCode()
        val listLocals = composer.l()
        val listMaterialized = g1.a_2.c(listModifier, composer)
        composer.d0()
        if (composer.R) composer.k(nodeFactory) else composer.n0()
        ComposerUtilsCall.set(setMeasurePolicy, listPolicy, composer)
        ComposerUtilsCall.set(setLocals, listLocals, composer)
        if (composer.R || composer.N() != listKeyHash) {
            q3.j.w(listKeyHash, composer, listKeyHash, setKeyHash)
        }
        ComposerUtilsCall.set(setModifier, listMaterialized, composer)
        composer.Z(125522122)
        // Cards follow the order of this result, not necessarily the declaration order. Each
        // element is cast to AcknowledgementItem and passed with changed 0, and a non-item element
        // fails that cast.
        val list = ph.m_2.Z(entries, ph.v_2.a)
        for (item in list) {
            AcknowledgementEntryCard(item as AcknowledgementItem, composer, 0)
        }
        composer.p(false)
        z.d.d(androidx.compose.foundation.layout.c_2.d(modifierCompanion, 16f), composer)
        composer.p(true)
        composer.p(true)
        composer.p(true)
    } else {
        composer.T()
    }
    val scope = composer.t()
    if (scope != null) {
        scope.d = ScreenRestartLambda(changed, 0)
    }
}

/**
 * dirty ORs changed with 4 when composer.f(item) is true, or with 2 when it is false. Example:
 * changed 0 and f true gives dirty 4, and 4 and 3 is 0, not 2, so the card is rebuilt. With f
 * false, dirty is 2, and the rebuild then depends only on composer.C(). Either way,
 * EntryCardRestartLambda(changed, item, 0) is stored at the end.
 */
fun AcknowledgementEntryCard(item: AcknowledgementItem, composer: u0.p_2, changed: Int) {
    composer.b0(-978010766)
    val dirty = changed or (if (composer.f(item)) 4 else 2)
    if ((dirty and 3) != 2 || !composer.C()) {
        val fillWidth: FillElement = androidx.compose.foundation.layout.c_2.a
        val cornerRadius = 18f
        // cornerRadius goes through f0.e_2.a for both the clip and the border call, so the two
        // outlines stay in step when it changes.
        val clipped = b6.u_2.b(fillWidth, f0.e_2.a(cornerRadius))
        val colors = r0.a1_2.a
        val bordered = g7.d1_2.a(
            androidx.compose.foundation.a_2.b(clipped, (composer.j(colors) as r0.y0_2).p, n1.d0_2.a),
            1f,
            n1.n_2.b((composer.j(colors) as r0.y0_2).B, 0.5f),
            f0.e_2.a(cornerRadius)
        )
        val cardModifier = androidx.compose.foundation.layout.b_2.i(bordered, 14f)
        val columnPolicy = z.r_2.a(z.h_2(6f), g1.c_2.n, composer, 6)
        val keyHash = composer.S.hashCode()
        val locals = composer.l()
        val materialized = g1.a_2.c(cardModifier, composer)
        composer.d0()
        if (composer.R) composer.k(e2.j.b) else composer.n0()
        ComposerUtilsCall.set(e2.j.f, columnPolicy, composer)
        ComposerUtilsCall.set(e2.j.e, locals, composer)
        val setKeyHash = e2.j.g
        if (composer.R || composer.N() != keyHash) {
            q3.j.w(keyHash, composer, keyHash, setKeyHash)
        }
        ComposerUtilsCall.set(e2.j.d, materialized, composer)
        val titleWeight = t2.k_2.f
        // Three texts always appear: the name, the license string and the description. The license
        // reuses the title weight at a smaller size.
        r0.v5_2.b(
            item.name,
            null,
            (composer.j(colors) as r0.y0_2).q,
            e9.m0.b(15),
            titleWeight,
            null,
            0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026
        )
        r0.v5_2.b(
            dg.g_2.c(item.licenseRes, composer),
            null,
            (composer.j(colors) as r0.y0_2).a,
            e9.m0.b(12),
            titleWeight,
            null,
            0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0, 131026
        )
        r0.v5_2.b(
            dg.g_2.c(item.descriptionRes, composer),
            null,
            (composer.j(colors) as r0.y0_2).s,
            e9.m0.b(12),
            null,
            null,
            0L, null, 0L, 2, false, 4, 0, null, composer, 3072, 3120, 120818
        )
        val url = item.url
        // The url is shown only when li.m_2.I(url) returns false; otherwise nullIfBlank is null
        // and no text is emitted.
        val nullIfBlank = if (li.m_2.I(url)) null else url
        // The Z and p(false) pair wraps the optional url text, so the group is opened and closed
        // whether or not the text appears.
        composer.Z(-964541716)
        if (nullIfBlank != null) {
            r0.v5_2.b(
                nullIfBlank,
                null,
                (composer.j(colors) as r0.y0_2).s,
                e9.m0.b(11),
                null,
                null,
                0L, null, 0L, 2, false, 1, 0, null, composer, 3072, 3120, 120818
            )
        }
        composer.p(false)
        composer.p(true)
    } else {
        composer.T()
    }
    val scope = composer.t()
    if (scope != null) {
        scope.d = EntryCardRestartLambda(changed, item, 0)
    }
}

/**
 * Forwards each node setter and its value to u0.b_2.x, keeping the repeated setter calls above
 * uniform.
 */
private object ComposerUtilsCall {
    fun set(setter: Any?, value: Any?, composer: u0.p_2) {
        u0.b_2.x(setter, value, composer)
    }
}
