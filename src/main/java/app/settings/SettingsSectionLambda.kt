/*
 * Draws one of six Compose bodies from a single invoke, chosen by kind: the MITM option card of a
 * StructuredConfigurationDraft (0), the DNS host editor dialog (1), the key/value entry form (2)
 * and its entry list (3), the remote profile list (4), and the about-screen settings group (any
 * other kind, built as 5). Each constructor packs its own arguments into the same six Any? fields
 * in its own order, and invoke casts them back per kind, so a field's meaning depends on kind.
 * Every body first tests the changed bits, then builds each click or change callback once and
 * reuses it until its inputs change.
 */
package app.settings

import about.ActivityActionLambda
import about.BiometricToggleLambda
import androidx.compose.foundation.layout.LayoutWeightElement
import auth.BiometricAuth
import app.util2.a7_2
import biometric.BiometricAvailability
import com.CalreZa.KLNEKit.AdapterSocket.UDP.RemoveEntryLambda
import com.CalreZa.KLNEKit.DNS.SaveHostLambda
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import common.StateToggleLambda
import app.converter.StructuredConfigurationDraft
import r0.x5_2
import remote.ProfileActionLambda
import remote.RemoteComposables
import remote.RemoteProfile
import ui.RemoteProfileRows
import ui.SettingsRows

/**
 * Content of the editor section cards, the remote dashboard card and the about settings group;
 * [kind] selects which one is drawn.
 */
class SettingsSectionLambda private constructor(
    @JvmField val kind: Int,
    @JvmField val owner: Any?,
    @JvmField val items: Any?,
    @JvmField val config: Any?,
    @JvmField val summary: Any?,
    @JvmField val state: Any?,
    @JvmField val options: Any?
) : (Any?, Any?, Any?) -> Any? {

    /**
     * Builds kind 5, the about settings group. Field mapping: owner is the activity, items the
     * BiometricAuth, config the availability, summary the bio-pass state, state the retention
     * value state, and options the retention dialog state.
     */
    constructor(
        activity: AboutActivity,
        availability: BiometricAvailability,
        auth: BiometricAuth,
        retentionState: u0.v0_2,
        retentionDialogState: u0.v0_2,
        bioPassState: u0.v0_2
    ) : this(5, activity, auth, availability, bioPassState, retentionState, retentionDialogState)

    /**
     * Builds kind 4, the remote profile list. owner holds the profiles, items the add callback,
     * config onSelect, summary selectedId, state onEdit and options onDelete.
     */
    constructor(
        profiles: List<*>,
        onAdd: Function0<*>,
        selectedId: String?,
        onSelect: Function1<*, *>,
        onEdit: Function1<*, *>,
        onDelete: Function1<*, *>
    ) : this(4, profiles, onAdd, onSelect, selectedId, onEdit, onDelete)

    /**
     * Builds kind 2 or 3, taken from the caller's kind argument. The same slots mean different
     * things in each: with 2, entries fills the suggestion list (items) and extra is the ArrayList
     * the add button changes (state); with 3, entries is the listed ArrayList and extra is the
     * edit state read as u0.v0_2.
     */
    constructor(
        entries: List<*>,
        onChange: Function1<*, *>,
        draft: StructuredConfigurationDraft,
        extra: Any?,
        keyState: u0.v0_2,
        valueState: u0.v0_2,
        kind: Int
    ) : this(kind, draft, entries, onChange, valueState, extra, keyState)

    /**
     * Builds kind 0, the MITM option card. onTextAndFontScalePopupDismiss lands in items and
     * drives the full-width button; errorText lands in summary; onLeftClick and onRightClick land
     * in state and options.
     */
    constructor(
        draft: StructuredConfigurationDraft,
        onChange: Function1<*, *>,
        onTextAndFontScalePopupDismiss: Function0<*>,
        errorText: String?,
        onLeftClick: Function0<*>,
        onRightClick: Function0<*>
    ) : this(0, draft, onTextAndFontScalePopupDismiss, onChange, errorText, onLeftClick, onRightClick)

    /**
     * Builds kind 1, the DNS host dialog. typeState is stored in owner, onCancel in items, onSave
     * in config, originalName in summary, domainState in state and valueState in options.
     */
    constructor(
        typeState: u0.v0_2,
        domainState: u0.v0_2,
        valueState: u0.v0_2,
        onCancel: Function0<*>,
        onSave: Function1<*, *>,
        originalName: String?
    ) : this(1, typeState, onCancel, onSave, originalName, domainState, valueState)

    /**
     * Always returns Unit; all work is drawing through the composer passed as the second argument,
     * with changed read as an Int of bits. Any kind outside 0 to 4 falls into the about-group
     * branch.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        val modifier = g1.o_2.a
        // Sentinel compared by identity with p3.N() in every branch: a stored callback equal to it
        // means none was stored yet, so a new one must be built.
        val empty = u0.l_2.a
        when (kind) {
            0 -> {
                val p3 = composer as u0.p_2
                val value2 = (changed as Number).toInt()
                val fn = config as Function1<*, *>
                val structuredConfigurationDraft = owner as StructuredConfigurationDraft
                // Drawing is bypassed only when changed masked by 0x11 equals exactly 16 and
                // p3.C() is true. For example changed = 16 gives 16 and passes to p3.C(), while
                // changed = 17 gives 17, so the card is always drawn.
                if ((value2 and 0x11) == 16 && p3.C()) {
                    p3.T()
                } else {
                    val mitmLabel = b9.r_2.b(R.string.ef_ca_mitm_enabled, p3)
                    p3.Z(238282089)
                    // The callback is rebuilt when either the change function or the draft reports
                    // a difference. Otherwise the stored DraftEditLambda is reused, so the switch
                    // keeps the same handler object across passes.
                    val mitmChanged = p3.f(fn) or p3.h(structuredConfigurationDraft)
                    var onMitmChange: Any? = p3.N()
                    // Each switch repeats this pattern: read the stored object, replace it only on
                    // change or first use, then hand the new one to p3.k0. The numbers 25 to 28
                    // passed to DraftEditLambda pick which draft field the toggle writes.
                    if (mitmChanged || onMitmChange === empty) {
                        onMitmChange = DraftEditLambda(25, fn, structuredConfigurationDraft)
                        p3.k0(onMitmChange)
                    }
                    p3.p(false)
                    FormRows.switchRow(mitmLabel, structuredConfigurationDraft.mitmEnabled, false, false,
                        onMitmChange as Function1<*, *>, p3, 0, 12)

                    val skipCertLabel = b9.r_2.b(R.string.ef_ca_skip_cert_verify, p3)
                    p3.Z(238286608)
                    val skipCertChanged = p3.f(fn) or p3.h(structuredConfigurationDraft)
                    var onSkipCertChange: Any? = p3.N()
                    if (skipCertChanged || onSkipCertChange === empty) {
                        onSkipCertChange = DraftEditLambda(26, fn, structuredConfigurationDraft)
                        p3.k0(onSkipCertChange)
                    }
                    p3.p(false)
                    FormRows.switchRow(skipCertLabel, structuredConfigurationDraft.mitmSkipCertVerify, false, false,
                        onSkipCertChange as Function1<*, *>, p3, 0, 12)

                    val h2Label = b9.r_2.b(R.string.ef_ca_h2, p3)
                    p3.Z(238290731)
                    val h2Changed = p3.f(fn) or p3.h(structuredConfigurationDraft)
                    var onH2Change: Any? = p3.N()
                    if (h2Changed || onH2Change === empty) {
                        onH2Change = DraftEditLambda(27, fn, structuredConfigurationDraft)
                        p3.k0(onH2Change)
                    }
                    p3.p(false)
                    FormRows.switchRow(h2Label, structuredConfigurationDraft.mitmH2Enabled, false, false,
                        onH2Change as Function1<*, *>, p3, 0, 12)

                    val quicLabel = b9.r_2.b(R.string.ef_ca_auto_quic_block, p3)
                    p3.Z(238295247)
                    val quicChanged = p3.f(fn) or p3.h(structuredConfigurationDraft)
                    var onQuicChange: Any? = p3.N()
                    if (quicChanged || onQuicChange === empty) {
                        onQuicChange = DraftEditLambda(28, fn, structuredConfigurationDraft)
                        p3.k0(onQuicChange)
                    }
                    p3.p(false)
                    FormRows.switchRow(quicLabel, structuredConfigurationDraft.mitmAutoQUICBlock, false, false,
                        onQuicChange as Function1<*, *>, p3, 0, 12)

                    // Footer text under the four switches. Colour comes from the scheme read
                    // through r0.b1_2.a, and the size is 12.
                    val optionsFooter = b9.r_2.b(R.string.ef_ca_options_footer, p3)
                    val colorSchemeLocal = r0.b1_2.a
                    x5_2.b(optionsFooter, null, (p3.j(colorSchemeLocal) as r0.z0_2).s, a7_2.f(12), null, null, 0L,
                        null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)

                    val p12Label = b9.r_2.b(R.string.ef_ca_p12, p3)
                    p3.Z(238306245)
                    val p12Changed = p3.f(fn) or p3.h(structuredConfigurationDraft)
                    var onP12Change: Any? = p3.N()
                    if (p12Changed || onP12Change === empty) {
                        onP12Change = DraftEditLambda(29, fn, structuredConfigurationDraft)
                        p3.k0(onP12Change)
                    }
                    p3.p(false)
                    // The certificate path row writes through DraftEditLambda 29. The passphrase
                    // row below uses DraftInputLambda 0 instead, with otherwise the same rebuild
                    // rule on fn and the draft.
                    FormRows.textFieldRow(p12Label, structuredConfigurationDraft.mitmP12, true, null, 0,
                        onP12Change as Function1<*, *>, p3, 384, 24)

                    val passphraseLabel = b9.r_2.b(R.string.ef_ca_passphrase, p3)
                    p3.Z(238310412)
                    val passphraseChanged = p3.f(fn) or p3.h(structuredConfigurationDraft)
                    var onPassphraseChange: Any? = p3.N()
                    if (passphraseChanged || onPassphraseChange === empty) {
                        onPassphraseChange = DraftInputLambda(0, fn, structuredConfigurationDraft)
                        p3.k0(onPassphraseChange)
                    }
                    p3.p(false)
                    FormRows.textFieldRow(passphraseLabel, structuredConfigurationDraft.mitmPassphrase, false, null, 0,
                        onPassphraseChange as Function1<*, *>, p3, 0, 28)

                    val onTextAndFontScalePopupDismiss = items as Function0<*>
                    // Full-width button: the width modifier fraction is 1.0f. It runs the items
                    // callback, and its content is DraftContentLambda 0 over the current draft.
                    r0.t3_2.i(onTextAndFontScalePopupDismiss, androidx.compose.foundation.layout.d.c(modifier, 1.0f),
                        false, null, null, null,
                        c1.k_2.d(-597005323, DraftContentLambda(0, structuredConfigurationDraft), p3),
                        p3, 805306416, 508)

                    // Row with two equally weighted buttons
                    val spacing = 8f
                    // The 8f gap is shared: it spaces the two buttons and later sets the spacer
                    // height above the guide title.
                    val arrangement = z.h_2(spacing)
                    val onLeftClick = state as Function0<*>
                    val onRightClick = options as Function0<*>
                    // Opens a row node by hand. The measure policy, local map, key hash and
                    // modifier are each set on the node before children are added, and the node is
                    // closed by p3.p(true) after the second button. Moving or dropping the closing
                    // call would nest every later text inside this row.
                    val measurePolicy = z.d1_2.a(arrangement, g1.c_2.k, p3, 6)
                    val keyHash = p3.S.hashCode()
                    val localMap = p3.l()
                    val materialized = g1.a_2.c(modifier, p3)
                    val nodeFactory = e2.j.b
                    p3.d0()
                    if (p3.R) {
                        p3.k(nodeFactory)
                    } else {
                        p3.n0()
                    }
                    u0.b_2.z(e2.j.f, measurePolicy, p3)
                    u0.b_2.z(e2.j.e, localMap, p3)
                    val setKeyHash = e2.j.g
                    if (p3.R || p3.N() != keyHash) {
                        q.f0_2.v(keyHash, p3, keyHash, setKeyHash)
                    }
                    u0.b_2.z(e2.j.d, materialized, p3)
                    if (!(1.0f > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    // Both buttons get LayoutWeightElement with weight 1.0f. The clamp against
                    // Float.MAX_VALUE leaves 1.0f unchanged, so the two buttons split the row
                    // width evenly.
                    r0.t3_2.i(onLeftClick,
                        LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true),
                        false, null, null, null, CaSectionComposables.leftButtonContent, p3, 805306368, 508)
                    // The right button is enabled only when both the certificate path and the
                    // passphrase hold non-whitespace text. For example, a path set with passphrase
                    // "  " gives false.
                    val canUseCertificate = !structuredConfigurationDraft.mitmP12.isBlank() &&
                        !structuredConfigurationDraft.mitmPassphrase.isBlank()
                    if (!(1.0f > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    r0.t3_2.i(onRightClick,
                        LayoutWeightElement(if (1.0f > Float.MAX_VALUE) Float.MAX_VALUE else 1.0f, true),
                        canUseCertificate, null, null, null, CaSectionComposables.rightButtonContent, p3,
                        805306368, 504)
                    p3.p(true)

                    // A null error and a blank error both become null, so the error line below is
                    // only drawn for text with at least one visible character.
                    var errorText = summary as String?
                    if (errorText == null || errorText.isBlank()) {
                        errorText = null
                    }
                    p3.Z(238339476)
                    if (errorText != null) {
                        x5_2.b(errorText, null, (p3.j(colorSchemeLocal) as r0.z0_2).s, a7_2.f(12), null, null, 0L,
                            null, 0L, 2, false, 2, 0, null, p3, 3072, 3120, 120818)
                    }
                    p3.p(false)
                    x5_2.b(b9.r_2.b(R.string.ef_ca_footer, p3), null, (p3.j(colorSchemeLocal) as r0.z0_2).s,
                        a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)
                    // After the footer come the spacer, a size-14 title using the t2.k_2.f weight
                    // and the q_3 colour, then three size-12 guide steps in fixed order.
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, spacing), p3)
                    x5_2.b(b9.r_2.b(R.string.ef_ca_guide_title, p3), null, (p3.j(colorSchemeLocal) as r0.z0_2).q_3,
                        a7_2.f(14), t2.k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 199680, 0, 131026)
                    x5_2.b(b9.r_2.b(R.string.ef_ca_guide_step1, p3), null, (p3.j(colorSchemeLocal) as r0.z0_2).s,
                        a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)
                    x5_2.b(b9.r_2.b(R.string.ef_ca_guide_step2, p3), null, (p3.j(colorSchemeLocal) as r0.z0_2).s,
                        a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)
                    x5_2.b(b9.r_2.b(R.string.ef_ca_guide_step3, p3), null, (p3.j(colorSchemeLocal) as r0.z0_2).s,
                        a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)
                }
            }
            // Host dialog: a type dropdown, a domain field and a value field, each bound to its
            // own state object. Save is gated on the current text.
            1 -> {
                val originalName = summary as String?
                val p3 = composer as u0.p_2
                val value2 = (changed as Number).toInt()
                val valueState = options as u0.v0_2
                val domainState = state as u0.v0_2
                val typeState = owner as u0.v0_2
                if ((value2 and 0x11) == 16 && p3.C()) {
                    p3.T()
                } else {
                    val typeLabel = b9.r_2.b(R.string.ef_label_type, p3)
                    val type = typeState.value as String?
                    val types = listOf("local", "server", "doh", "dot", "doq", "doh3")
                    p3.Z(-388582298)
                    val typeChanged = p3.f(typeState)
                    var onTypeChange: Any? = p3.N()
                    if (typeChanged || onTypeChange === empty) {
                        onTypeChange = StateWriteLambda(typeState, 21)
                        p3.k0(onTypeChange)
                    }
                    p3.p(false)
                    FormRows.dropdownRow(typeLabel, type, types, null, onTypeChange as Function1<*, *>, p3, 384, 8)

                    val domainLabel = b9.r_2.b(R.string.ef_host_domain_required, p3)
                    val domain = domainState.value as String?
                    p3.Z(-388579320)
                    val domainChanged = p3.f(domainState)
                    var onDomainChange: Any? = p3.N()
                    if (domainChanged || onDomainChange === empty) {
                        onDomainChange = StateWriteLambda(domainState, 22)
                        p3.k0(onDomainChange)
                    }
                    p3.p(false)
                    FormRows.textFieldRow(domainLabel, domain, false, null, 0, onDomainChange as Function1<*, *>, p3,
                        0, 28)

                    // The value field label follows the current type. server, doh, dot, doq and
                    // doh3 each get their own string, and anything else, including local, uses the
                    // IP-or-alias label. For example, type "doq" shows ef_host_doq_server. The
                    // cast needs typeState to hold a non-null String here.
                    val valueLabel = when (typeState.value as String) {
                        "server" -> vj.d.m(p3, -388576348, R.string.ef_host_dns_server, p3, false)
                        "doh" -> vj.d.m(p3, -388574139, R.string.ef_host_doh_service, p3, false)
                        "doq" -> vj.d.m(p3, -388569692, R.string.ef_host_doq_server, p3, false)
                        "dot" -> vj.d.m(p3, -388571900, R.string.ef_host_dot_server, p3, false)
                        "doh3" -> vj.d.m(p3, -388567450, R.string.ef_host_doh3_service, p3, false)
                        else -> vj.d.m(p3, -388565211, R.string.ef_host_ip_or_alias, p3, false)
                    }
                    val value = valueState.value as String?
                    p3.Z(-388562425)
                    val valueChanged = p3.f(valueState)
                    var onValueChange: Any? = p3.N()
                    if (valueChanged || onValueChange === empty) {
                        onValueChange = StateWriteLambda(valueState, 23)
                        p3.k0(onValueChange)
                    }
                    p3.p(false)
                    FormRows.textFieldRow(valueLabel, value, false, null, 0, onValueChange as Function1<*, *>, p3,
                        0, 28)
                    x5_2.b(b9.r_2.b(R.string.ef_host_wildcard_hint, p3), null, (p3.j(r0.b1_2.a) as r0.z0_2).s,
                        a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)

                    // Save is enabled only when both domain and value are non-blank. For example,
                    // domain "a.b" with value "" leaves it disabled, while the type is never
                    // checked.
                    val canSave = !(domainState.value as String).isBlank() && !(valueState.value as String).isBlank()
                    val onCancel = items as Function0<*>
                    p3.Z(-388554670)
                    val onSave = config as Function1<*, *>
                    // The save handler depends on onSave, all three states and originalName, so a
                    // change to any of them rebuilds SaveHostLambda. originalName is passed along
                    // with the edited values.
                    val saveChanged = p3.f(onSave) or p3.f(typeState) or p3.f(domainState) or
                        p3.f(valueState) or p3.f(originalName)
                    var onSaveClick: Any? = p3.N()
                    if (saveChanged || onSaveClick === empty) {
                        onSaveClick = SaveHostLambda(onSave, originalName, typeState, domainState, valueState, 2)
                        p3.k0(onSaveClick)
                    }
                    p3.p(false)
                    FormRows.dialogButtons(canSave, onCancel, onSaveClick as Function0<*>, p3, 0)
                }
            }
            // Key/value entry form. A suggestion row, key and value fields, and an add button that
            // changes the draft through onChange.
            2 -> {
                val entries = state as ArrayList<*>
                val p3 = composer as u0.p_2
                val value2 = (changed as Number).toInt()
                val valueState = summary as u0.v0_2
                val keyState = options as u0.v0_2
                if ((value2 and 0x11) == 16 && p3.C()) {
                    p3.T()
                } else {
                    val commonKeyLabel = b9.r_2.b(R.string.ef_wg_common_key, p3)
                    val commonKeys = items as List<*>
                    p3.Z(1667192351)
                    // These three handlers are only built on first use (no change check), since
                    // each writes into a state object (StateSetLambda 17, 18, 19) that stays the
                    // same across passes.
                    var onCommonKeyPick: Any? = p3.N()
                    if (onCommonKeyPick === empty) {
                        onCommonKeyPick = StateSetLambda(keyState, 17)
                        p3.k0(onCommonKeyPick)
                    }
                    p3.p(false)
                    // The suggestion row always shows an empty current value. Picking an item
                    // writes it into keyState, which also fills the key field below.
                    FormRows.suggestionRow(commonKeyLabel, "", commonKeys, null,
                        onCommonKeyPick as Function1<*, *>, p3, 25008, 8)

                    val keyLabel = b9.r_2.b(R.string.ef_wg_key, p3)
                    val key = keyState.value as String?
                    p3.Z(1667196590)
                    var onKeyChange: Any? = p3.N()
                    if (onKeyChange === empty) {
                        onKeyChange = StateSetLambda(keyState, 18)
                        p3.k0(onKeyChange)
                    }
                    p3.p(false)
                    FormRows.textFieldRow(keyLabel, key, false, null, 0, onKeyChange as Function1<*, *>, p3,
                        196608, 28)

                    val valueLabel = b9.r_2.b(R.string.ef_label_value, p3)
                    val value = valueState.value as String?
                    p3.Z(1667199536)
                    var onValueChange: Any? = p3.N()
                    if (onValueChange === empty) {
                        onValueChange = StateSetLambda(valueState, 19)
                        p3.k0(onValueChange)
                    }
                    p3.p(false)
                    FormRows.textFieldRow(valueLabel, value, false, null, 0, onValueChange as Function1<*, *>, p3,
                        196608, 28)

                    // Adding needs only a non-blank key; an empty value is allowed. For example,
                    // key "k" with value "" enables the button.
                    val canAdd = !(keyState.value as String).isBlank()
                    val fullWidth = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                    p3.Z(1667204996)
                    val onChange = config as Function1<*, *>
                    val draft = owner as StructuredConfigurationDraft
                    // AddEntryLambda is rebuilt whenever onChange, the draft or the entry list
                    // differs, and it reads the key and value states when clicked.
                    val addChanged = p3.f(onChange) or p3.h(draft) or p3.h(entries)
                    var onAdd: Any? = p3.N()
                    if (addChanged || onAdd === empty) {
                        onAdd = AddEntryLambda(onChange, draft, entries, keyState, valueState)
                        p3.k0(onAdd)
                    }
                    p3.p(false)
                    r0.t3_2.b(onAdd as Function0<*>, fullWidth, canAdd, null, null, null, null, null,
                        WireGuardComposables.addButtonContent, p3, 805306416, 504)
                }
            }
            // Entry list: an empty-list message, then one row per entry string in list order.
            3 -> {
                val p3 = composer as u0.p_2
                val value2 = (changed as Number).toInt()
                val entries = items as ArrayList<*>
                if ((value2 and 0x11) == 16 && p3.C()) {
                    p3.T()
                } else {
                    p3.Z(1667219428)
                    // The message is shown only for an empty list; the loop below then draws
                    // nothing.
                    if (entries.isEmpty()) {
                        x5_2.b(b9.r_2.b(R.string.ef_wg_empty, p3), null, (p3.j(r0.b1_2.a) as r0.z0_2).s,
                            a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)
                    }
                    p3.p(false)
                    val onChange = config as Function1<*, *>
                    val draft = owner as StructuredConfigurationDraft
                    val editState = state as u0.v0_2
                    val keyState = options as u0.v0_2
                    val valueState = summary as u0.v0_2
                    // Each row is opened and closed by hand like the button row in kind 0, ending
                    // with p3.p(true) at the end of each iteration. The row holds the text plus
                    // its buttons.
                    entries.forEachIndexed { index, entry ->
                        val line = entry as String
                        // Section header lines ("[...]") are highlighted and have no edit button
                        val isSection = line.trim().startsWith("[", false)
                        // For example, " [A]" trims to "[A]" and counts as a section, while "k =
                        // v" does not.
                        val rowModifier = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                        val measurePolicy = z.d1_2.a(z.k_2.a, g1.c_2.l, p3, 48)
                        val keyHash = p3.S.hashCode()
                        val localMap = p3.l()
                        val materialized = g1.a_2.c(rowModifier, p3)
                        val nodeFactory = e2.j.b
                        p3.d0()
                        if (p3.R) {
                            p3.k(nodeFactory)
                        } else {
                            p3.n0()
                        }
                        u0.b_2.z(e2.j.f, measurePolicy, p3)
                        u0.b_2.z(e2.j.e, localMap, p3)
                        val setKeyHash = e2.j.g
                        if (p3.R || p3.N() != keyHash) {
                            q.f0_2.v(keyHash, p3, keyHash, setKeyHash)
                        }
                        u0.b_2.z(e2.j.d, materialized, p3)
                        val textColor: Long
                        // Section rows take colour a, size 13 and the t2.k_2.f weight. Other rows
                        // take q_3, size 12 and t2.k_2.c. The group key differs per case so the
                        // two colour reads stay apart.
                        if (isSection) {
                            p3.Z(1857498628)
                            textColor = (p3.j(r0.b1_2.a) as r0.z0_2).a
                        } else {
                            p3.Z(1857499878)
                            textColor = (p3.j(r0.b1_2.a) as r0.z0_2).q_3
                        }
                        p3.p(false)
                        val fontWeight = if (isSection) t2.k_2.f else t2.k_2.c
                        if (!(1.0f > 0.0)) {
                            a0.a_2.a("invalid weight; must be greater than zero")
                        }
                        // The text takes weight 1.0f, so it fills the width left over by the
                        // buttons at the end of the row.
                        x5_2.b(line, LayoutWeightElement(1.0f, true), textColor,
                            if (isSection) a7_2.f(13) else a7_2.f(12), fontWeight, null, 0L, null, 0L, 2, false, 2,
                            0, null, p3, 0, 3120, 120784)
                        p3.Z(1857511823)
                        // The edit button exists only on non-section rows. Its handler is keyed on
                        // the line text and index, and it gets the edit, key and value states so
                        // it can load that entry into the form.
                        if (!isSection) {
                            p3.Z(1857513666)
                            val editChanged = p3.f(line) or p3.d(index)
                            var onEdit: Any? = p3.N()
                            if (editChanged || onEdit === empty) {
                                onEdit = EditEntryLambda(line, index, editState, keyState, valueState)
                                p3.k0(onEdit)
                            }
                            p3.p(false)
                            r0.t3_2.i(onEdit as Function0<*>, null, false, null, null, null,
                                WireGuardComposables.editButtonContent, p3, 805306368, 510)
                        }
                        p3.p(false)
                        p3.Z(1857524798)
                        // Every row, section or not, gets a remove button. RemoveEntryLambda gets
                        // the row index, so the handler is rebuilt when the index, list, draft or
                        // onChange changes.
                        val removeChanged = p3.f(onChange) or p3.h(draft) or p3.h(entries) or p3.d(index)
                        var onRemove: Any? = p3.N()
                        if (removeChanged || onRemove === empty) {
                            onRemove = RemoveEntryLambda(onChange, draft, entries, index)
                            p3.k0(onRemove)
                        }
                        p3.p(false)
                        r0.t3_2.i(onRemove as Function0<*>, null, false, null, null, null,
                            WireGuardComposables.deleteButtonContent, p3, 805306368, 510)
                        p3.p(true)
                    }
                }
            }
            // Profile list: an empty message or one row per profile, then an add button drawn in
            // both cases.
            4 -> {
                val p3 = composer as u0.p_2
                val value2 = (changed as Number).toInt()
                val profiles = owner as List<*>
                if ((value2 and 0x11) == 16 && p3.C()) {
                    p3.T()
                } else {
                    if (profiles.isEmpty()) {
                        p3.Z(-1325214078)
                        x5_2.b(b9.r_2.b(R.string.remote_empty_profiles, p3), null, (p3.j(r0.b1_2.a) as r0.z0_2).s,
                            a7_2.f(12), null, null, 0L, null, 0L, 0, false, 0, 0, null, p3, 3072, 0, 131058)
                        p3.p(false)
                    } else {
                        p3.Z(-1324996210)
                        val selectedId = summary as String?
                        val onSelect = config as Function1<*, *>
                        val onEdit = state as Function1<*, *>
                        val onDelete = options as Function1<*, *>
                        for (item in profiles) {
                            val profile = item as RemoteProfile
                            // A row is marked selected when its id equals selectedId. With several
                            // equal ids, each matching row would be marked.
                            val selected = profile.id == selectedId
                            p3.Z(787581220)
                            // Three handlers per profile share ProfileActionLambda. The last
                            // argument (0 select, 1 edit, 2 delete) picks the action, and each is
                            // rebuilt when its callback or the profile changes.
                            val selectChanged = p3.f(onSelect) or p3.f(profile)
                            var onSelectClick: Any? = p3.N()
                            if (selectChanged || onSelectClick === empty) {
                                onSelectClick = ProfileActionLambda(onSelect, profile, 0)
                                p3.k0(onSelectClick)
                            }
                            p3.p(false)
                            p3.Z(787582882)
                            val editChanged = p3.f(onEdit) or p3.f(profile)
                            var onEditClick: Any? = p3.N()
                            if (editChanged || onEditClick === empty) {
                                onEditClick = ProfileActionLambda(onEdit, profile, 1)
                                p3.k0(onEditClick)
                            }
                            p3.p(false)
                            p3.Z(787584548)
                            val deleteChanged = p3.f(onDelete) or p3.f(profile)
                            var onDeleteClick: Any? = p3.N()
                            if (deleteChanged || onDeleteClick === empty) {
                                onDeleteClick = ProfileActionLambda(onDelete, profile, 2)
                                p3.k0(onDeleteClick)
                            }
                            p3.p(false)
                            RemoteProfileRows.profileRow(profile, selected, onSelectClick as Function0<*>,
                                onEditClick as Function0<*>, onDeleteClick as Function0<*>, p3, 0)
                        }
                        p3.p(false)
                    }
                    // The add button runs the items callback and sits after the list, or after the
                    // empty message.
                    r0.t3_2.i(items as Function0<*>, null, false, null, null, null,
                        RemoteComposables.addProfileButtonContent, p3, 805306368, 510)
                }
            }
            else -> {
                // About settings group: the retention item, the GeoIP item and the biometric pass
                // switch, in that order.
                val p3 = composer as u0.p_2
                val value2 = (changed as Number).toInt()
                val auth = items as BiometricAuth
                val bioPassState = summary as u0.v0_2
                val activity = owner as AboutActivity
                if ((value2 and 0x11) == 16 && p3.C()) {
                    p3.T()
                } else {
                    // The retention text is a format string filled with the retention state's
                    // number as an Int. For example, a state of 7 is passed as the single argument
                    // 7.
                    val retention = b9.r_2.c(R.string.set_session_retention_value,
                        arrayOf<Any?>(((state as u0.v0_2).value as Number).toInt()), p3)
                    p3.Z(1029319139)
                    val retentionDialogState = options as u0.v0_2
                    // Built once, since StateToggleLambda 22 only flips retentionDialogState,
                    // which stays the same object.
                    var onRetentionClick: Any? = p3.N()
                    if (onRetentionClick === empty) {
                        onRetentionClick = StateToggleLambda(retentionDialogState, 22)
                        p3.k0(onRetentionClick)
                    }
                    p3.p(false)
                    SettingsRows.settingsItem(retention, true, true, null, onRetentionClick as Function0<*>, p3,
                        25008, 8)

                    val geoipLabel = b9.r_2.b(R.string.set_geoip_database, p3)
                    p3.Z(1029324693)
                    // The GeoIP handler is rebuilt only when the activity differs;
                    // ActivityActionLambda 22 picks the action run on it.
                    val activityChanged = p3.h(activity)
                    var onGeoipClick: Any? = p3.N()
                    if (activityChanged || onGeoipClick === empty) {
                        onGeoipClick = ActivityActionLambda(activity, 22)
                        p3.k0(onGeoipClick)
                    }
                    p3.p(false)
                    SettingsRows.settingsItem(geoipLabel, true, true, null, onGeoipClick as Function0<*>, p3, 432, 8)

                    val bioPassLabel = b9.r_2.b(R.string.set_bio_pass, p3)
                    val bioPassEnabled = bioPassState.value as Boolean
                    val availability = config as BiometricAvailability
                    // The switch is usable only for BiometricAvailability.AVAILABLE; every other
                    // value leaves it unavailable.
                    val available = availability == BiometricAvailability.AVAILABLE
                    // Maps the availability ordinal to a reason string. Ordinal 0 gives null,
                    // which keeps the normal subtitle, and 1 to 4 each give a reason. For example,
                    // ordinal 3 shows set_bio_pass_not_enrolled, and any ordinal past 4 throws.
                    val unavailableReason: Int? = when (availability.ordinal) {
                        0 -> null
                        1 -> R.string.set_bio_pass_no_hardware
                        2 -> R.string.set_bio_pass_hardware_unavailable
                        3 -> R.string.set_bio_pass_not_enrolled
                        4 -> R.string.set_bio_pass_unavailable
                        else -> throw a7.k0_2(false, 12)
                    }
                    val bioPassSubtitle = b9.r_2.b(unavailableReason ?: R.string.set_bio_pass_subtitle, p3)
                    p3.Z(1029353748)
                    // BiometricToggleLambda is keyed on the activity and the auth object, and it
                    // writes the result through bioPassState.
                    val bioChanged = p3.h(activity) or p3.h(auth)
                    var onBioPassChange: Any? = p3.N()
                    if (bioChanged || onBioPassChange === empty) {
                        onBioPassChange = BiometricToggleLambda(activity, auth, bioPassState)
                        p3.k0(onBioPassChange)
                    }
                    p3.p(false)
                    // The displayed on/off state comes from bioPassState, read as a non-null
                    // Boolean above.
                    SettingsRows.settingsSwitch(199680, 0, onBioPassChange as Function1<*, *>, bioPassLabel,
                        bioPassSubtitle, p3, bioPassEnabled, available, false)
                }
            }
        }
        return Unit
    }
}
