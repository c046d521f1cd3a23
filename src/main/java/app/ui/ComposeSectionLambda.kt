/*
 * Composes one of four settings sections from a single three-argument function object, with kind
 * choosing the section that invoke builds. Kind 0 gives the session-retention, GeoIP and
 * biometric-lock items, and kind 1 the CA/MITM certificate editor. Kind 2 gives the host entry
 * editor, and any other value gives the remote profile list. The six untyped fields are cast per
 * branch, so their meaning depends on kind, and a wrong type fails at that branch's cast. Every
 * branch follows one pattern: skip when the flag mask allows it; otherwise build click and change
 * handlers, reusing the value read back from composer.N() unless it is the empty marker or a
 * tracked input changed, and pass them to the row composables.
 */
package app.ui

import androidx.compose.foundation.layout.LayoutWeightElement
import app.biometric.BiometricAvailability
import app.config.StructuredConfigDraft
import app.proxy.editor.CaToggleLambda
import app.proxy.editor.CheckboxRow
import app.proxy.editor.ClickableInfoRow
import app.proxy.editor.LabeledTextField
import app.proxy.editor.ProxyEditorComposables
import app.proxy.editor.SelectField
import app.proxy.editor.StateStringSetter
import app.ui3.BiometricItemComponent
import app.ui3.ProfileRow
import app.ui3.SettingsItem
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import config.SettingsStore
import remote.dashboard.ProfileListLambdas
import remote.dashboard.ProfileToggleLambda
import remote.dashboard.RemoteDashboardProfile

/**
 * Composable section bodies shared by several settings screens.
 * kind selects which section is composed.
 */
class ComposeSectionLambda(
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val arg5: Any?,
    val arg6: Any?,
    val kind: Int
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Builds a kind 2 instance: onDismiss, onSave and hostCheckType go to arg1 to arg3 and the
     * three u0.v0_2 values to arg4 to arg6. This matches the casts in branch 2.
     */
    constructor(
        hostType: u0.v0_2,
        hostDomain: u0.v0_2,
        hostcheckIp: u0.v0_2,
        onDismiss: () -> Unit,
        onSave: (Any?) -> Unit,
        hostCheckType: String?
    ) : this(
        onDismiss,
        onSave,
        hostCheckType,
        hostType,
        hostDomain,
        hostcheckIp,
        2
    )

    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        // empty is compared by identity against each value read back from composer.N(). A match
        // makes the branch create a fresh handler and pass it to composer.k0.
        val empty = u0.l_2.a
        // Only 0, 1 and 2 have their own branch; every other kind, negative values included, falls
        // into the profile-list branch.
        when (kind) {
            0 -> {
                scopeArg as z.t_2
                val composer = composerArg as u0.p_2
                val changed = (changedArg as Number).toInt()
                // Branch 0 expects arg1 to be an AboutActivity, arg2 a BiometricAvailability, arg3
                // a SettingsStore, and arg4 to arg6 u0.v0_2 instances, with arg6 carrying the lock
                // flag as a Boolean value.
                val prefs = arg3 as SettingsStore
                val biometricLockEnabled = arg6 as u0.v0_2
                val activity = arg1 as AboutActivity
                // Masking with 0x11 keeps bits 0 and 4. A flag value of 16 yields 16 and skips
                // only if composer.C() also returns true, while 17 yields 17 and always composes.
                // Every branch uses this same test.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // arg4's value is truncated with toInt and passed as the single format
                    // argument, so 30.9 appears as 30.
                    val retentionText = dg.g_2.d(
                        R.string.set_session_retention_value,
                        arrayOf<Any?>(((arg4 as u0.v0_2).value as Number).toInt()),
                        composer
                    )
                    composer.Z(1029319395)
                    val retentionState = arg5 as u0.v0_2
                    // No input is tracked here, so the retention handler (arg5's instance with
                    // code 9) is created only when the read-back value is empty, and it is reused
                    // after that.
                    var retentionClick = composer.N()
                    if (retentionClick === empty) {
                        retentionClick = StateActionLambda(retentionState, 9)
                        composer.k0(retentionClick)
                    }
                    val onRetentionClick = retentionClick as () -> Unit
                    composer.p(false)
                    SettingsItem(retentionText, true, true, null, onRetentionClick, composer, 25008, 8)
                    val geoipText = dg.g_2.c(R.string.set_geoip_database, composer)
                    composer.Z(1029324949)
                    // The GeoIP handler with code 22 is rebuilt whenever composer.h(activity)
                    // returns true, so it captures the current activity.
                    val activityChanged = composer.h(activity)
                    var geoipClick = composer.N()
                    if (activityChanged || geoipClick === empty) {
                        geoipClick = GeoipDownloadCallback(activity, 22)
                        composer.k0(geoipClick)
                    }
                    val onGeoipClick = geoipClick as () -> Unit
                    composer.p(false)
                    SettingsItem(geoipText, true, true, null, onGeoipClick, composer, 432, 8)
                    val bioTitle = dg.g_2.c(R.string.set_bio_pass, composer)
                    val bioEnabled = biometricLockEnabled.value as Boolean
                    val biometricAvailability = arg2 as BiometricAvailability
                    // available is true only for AVAILABLE and is passed on its own; reasonRes is
                    // keyed by ordinal instead.
                    val available = biometricAvailability == BiometricAvailability.AVAILABLE
                    // null means no reason to show, so the default subtitle is used
                    val reasonRes: Int? = when (biometricAvailability.ordinal) {
                        0 -> null
                        1 -> R.string.set_bio_pass_no_hardware
                        2 -> R.string.set_bio_pass_hardware_unavailable
                        3 -> R.string.set_bio_pass_not_enrolled
                        4 -> R.string.set_bio_pass_unavailable
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // Example: ordinal 3 shows set_bio_pass_not_enrolled, while ordinal 0 falls
                    // back to set_bio_pass_subtitle.
                    val bioSubtitle = dg.g_2.c(reasonRes ?: R.string.set_bio_pass_subtitle, composer)
                    composer.Z(1029354004)
                    // The non-short-circuit or means composer.h runs for both activity and prefs
                    // on every pass, not only until the first true.
                    val toggleChanged = composer.h(activity) or composer.h(prefs)
                    var bioToggle = composer.N()
                    if (toggleChanged || bioToggle === empty) {
                        // The toggle captures activity, prefs and the lock-flag instance, but only
                        // activity and prefs are tested, so a new lock-flag instance alone does
                        // not rebuild it.
                        bioToggle = BiometricToggleHandler(activity, prefs, biometricLockEnabled)
                        composer.k0(bioToggle)
                    }
                    val onBioToggle = bioToggle as (Any?) -> Unit
                    composer.p(false)
                    BiometricItemComponent(
                        199680, 0, onBioToggle, bioTitle, bioSubtitle, composer,
                        bioEnabled, available, false
                    )
                }
                return Unit
            }
            1 -> {
                scopeArg as z.t_2
                val composer = composerArg as u0.p_2
                val changed = (changedArg as Number).toInt()
                // Branch 1 reads the draft from arg1, its change callback from arg2, a click
                // callback from arg3, a status string from arg4, and the two action callbacks from
                // arg5 and arg6.
                val onDraftChange = arg2 as (Any?) -> Unit
                val draft = arg1 as StructuredConfigDraft
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val mitmLabel = dg.g_2.c(R.string.ef_ca_mitm_enabled, composer)
                    val mitmEnabled = draft.mitmEnabled
                    composer.Z(238282089)
                    // Each of the four draft handlers is rebuilt when onDraftChange or draft
                    // changes. They differ only in the leading code passed to CaToggleLambda: 16
                    // for the MITM checkbox, 17 for skip-verify, 18 for the P12 field and 19 for
                    // the passphrase field.
                    val mitmChanged = composer.f(onDraftChange) or composer.h(draft)
                    var mitmToggle = composer.N()
                    if (mitmChanged || mitmToggle === empty) {
                        mitmToggle = CaToggleLambda(16, onDraftChange, draft)
                        composer.k0(mitmToggle)
                    }
                    val onMitmToggle = mitmToggle as (Any?) -> Unit
                    composer.p(false)
                    CheckboxRow(mitmLabel, mitmEnabled, false, onMitmToggle, composer, 0, 4)
                    val skipLabel = dg.g_2.c(R.string.ef_ca_skip_cert_verify, composer)
                    val skipCertVerify = draft.mitmSkipCertVerify
                    composer.Z(238286608)
                    val skipChanged = composer.f(onDraftChange) or composer.h(draft)
                    var skipToggle = composer.N()
                    if (skipChanged || skipToggle === empty) {
                        skipToggle = CaToggleLambda(17, onDraftChange, draft)
                        composer.k0(skipToggle)
                    }
                    val onSkipToggle = skipToggle as (Any?) -> Unit
                    composer.p(false)
                    CheckboxRow(skipLabel, skipCertVerify, false, onSkipToggle, composer, 0, 4)
                    val p12Label = dg.g_2.c(R.string.ef_ca_p12, composer)
                    val mitmP12 = draft.mitmP12
                    composer.Z(238293477)
                    val p12Changed = composer.f(onDraftChange) or composer.h(draft)
                    var p12Setter = composer.N()
                    if (p12Changed || p12Setter === empty) {
                        p12Setter = CaToggleLambda(18, onDraftChange, draft)
                        composer.k0(p12Setter)
                    }
                    val onP12Change = p12Setter as (Any?) -> Unit
                    composer.p(false)
                    LabeledTextField(p12Label, mitmP12, true, onP12Change, composer, 384, 0)
                    val passphraseLabel = dg.g_2.c(R.string.ef_ca_passphrase, composer)
                    val mitmPassphrase = draft.mitmPassphrase
                    composer.Z(238297644)
                    val passphraseChanged = composer.f(onDraftChange) or composer.h(draft)
                    var passphraseSetter = composer.N()
                    if (passphraseChanged || passphraseSetter === empty) {
                        passphraseSetter = CaToggleLambda(19, onDraftChange, draft)
                        composer.k0(passphraseSetter)
                    }
                    val onPassphraseChange = passphraseSetter as (Any?) -> Unit
                    composer.p(false)
                    LabeledTextField(passphraseLabel, mitmPassphrase, false, onPassphraseChange, composer, 0, 4)
                    // arg3 is the click callback here; the content comes from
                    // ComposableContentLambda code 5 over the current draft, under key -597005323.
                    r0.s3_2.i(
                        arg3 as () -> Unit, androidx.compose.foundation.layout.c_2.a, false, null, null, null,
                        c1.k_2.d(-597005323, ComposableContentLambda(5, draft), composer), composer, 805306416, 508
                    )
                    // spacing (8f) is the gap of the action row's arrangement and is reused later
                    // as the value passed before the guide title.
                    val spacing = 8f
                    val arrangement = z.h_2(spacing)
                    val onFirstAction = arg5 as () -> Unit
                    val onSecondAction = arg6 as () -> Unit
                    val rowPolicy = z.d1_2.a(arrangement, g1.c_2.k, composer, 6)
                    // Unlike the other layouts here, keyHash comes from composer.S.hashCode(). It
                    // is written through setKeyHash only when composer.R is true or the read-back
                    // value differs.
                    val keyHash = composer.S.hashCode()
                    val localMap = composer.l()
                    val modifier = g1.o_2.a
                    val rowModifier = g1.a_2.c(modifier, composer)
                    val nodeFactory = e2.j.b
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.x(e2.j.f, rowPolicy, composer)
                    u0.b_2.x(e2.j.e, localMap, composer)
                    val setKeyHash = e2.j.g
                    if (composer.R || composer.N() != keyHash) {
                        q3.j.w(keyHash, composer, keyHash, setKeyHash)
                    }
                    u0.b_2.x(e2.j.d, rowModifier, composer)
                    val weight = 1.0f
                    // weight is the constant 1.0f, so this check does not fire and the clamp keeps
                    // 1.0. Both buttons therefore get equal weight and split the row's free width
                    // evenly.
                    if (!(weight > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    r0.s3_2.i(
                        onFirstAction,
                        LayoutWeightElement(if (weight > Float.MAX_VALUE) Float.MAX_VALUE else weight, true),
                        false, null, null, null, ProxyEditorComposables.exportButtonContent, composer, 805306368, 508
                    )
                    // Both fields must be non-blank: a P12 value "cert" with passphrase "   "
                    // gives false. The result goes into the second button's third argument.
                    val canInstall = !draft.mitmP12.isBlank() && !draft.mitmPassphrase.isBlank()
                    if (!(weight > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    r0.s3_2.i(
                        onSecondAction,
                        LayoutWeightElement(if (weight > Float.MAX_VALUE) Float.MAX_VALUE else weight, true),
                        canInstall, null, null, null, ProxyEditorComposables.installButtonContent, composer,
                        805306368, 504
                    )
                    composer.p(true)
                    // A null or blank status becomes null, so "  " produces no status text at all.
                    var status = arg4 as String?
                    if (status == null || status.isBlank()) {
                        status = null
                    }
                    composer.Z(238326708)
                    if (status != null) {
                        r0.v5_2.b(
                            status, null, (composer.j(r0.a1_2.a) as r0.y0_2).s, e9.m0.b(12), null, null, 0L, null,
                            0L, 2, false, 2, 0, null, composer, 3072, 3120, 120818
                        )
                    }
                    composer.p(false)
                    // The footer and the three guide steps share colour field s and size
                    // e9.m0.b(12). The guide title uses colour field q, e9.m0.b(14) and weight
                    // t2.k_2.f instead.
                    val footer = dg.g_2.c(R.string.ef_ca_footer, composer)
                    val colorSchemeLocal = r0.a1_2.a
                    r0.v5_2.b(
                        footer, null, (composer.j(colorSchemeLocal) as r0.y0_2).s, e9.m0.b(12), null, null, 0L,
                        null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058
                    )
                    z.d.d(androidx.compose.foundation.layout.c_2.d(modifier, spacing), composer)
                    r0.v5_2.b(
                        dg.g_2.c(R.string.ef_ca_guide_title, composer), null,
                        (composer.j(colorSchemeLocal) as r0.y0_2).q, e9.m0.b(14), t2.k_2.f, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 199680, 0, 131026
                    )
                    r0.v5_2.b(
                        dg.g_2.c(R.string.ef_ca_guide_step1, composer), null,
                        (composer.j(colorSchemeLocal) as r0.y0_2).s, e9.m0.b(12), null, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 3072, 0, 131058
                    )
                    r0.v5_2.b(
                        dg.g_2.c(R.string.ef_ca_guide_step2, composer), null,
                        (composer.j(colorSchemeLocal) as r0.y0_2).s, e9.m0.b(12), null, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 3072, 0, 131058
                    )
                    r0.v5_2.b(
                        dg.g_2.c(R.string.ef_ca_guide_step3, composer), null,
                        (composer.j(colorSchemeLocal) as r0.y0_2).s, e9.m0.b(12), null, null, 0L, null, 0L, 0,
                        false, 0, 0, null, composer, 3072, 0, 131058
                    )
                }
                return Unit
            }
            2 -> {
                // hostCheckType may be null; it is only tracked for changes and passed to
                // HostValidationCallback, and is never displayed.
                val hostCheckType = arg3 as String?
                scopeArg as z.t_2
                val composer = composerArg as u0.p_2
                val changed = (changedArg as Number).toInt()
                val hostcheckIp = arg6 as u0.v0_2
                val hostDomain = arg5 as u0.v0_2
                val hostType = arg4 as u0.v0_2
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val typeLabel = dg.g_2.c(R.string.ef_label_type, composer)
                    val typeValue = hostType.value as String
                    // The type options are fixed. hostType.value must be a String, or the cast
                    // fails. A value outside this list still works below, where it falls into the
                    // label's else case.
                    val typeOptions = listOf("local", "server", "doh", "dot", "doq", "doh3")
                    composer.Z(-388582298)
                    // Each host setter is rebuilt only when its own u0.v0_2 instance changes;
                    // codes 12, 13 and 14 pair StateStringSetter with the type, domain and value
                    // instances.
                    val typeChanged = composer.f(hostType)
                    var typeSetter = composer.N()
                    if (typeChanged || typeSetter === empty) {
                        typeSetter = StateStringSetter(hostType, 12)
                        composer.k0(typeSetter)
                    }
                    val onTypeChange = typeSetter as (Any?) -> Unit
                    composer.p(false)
                    SelectField(typeLabel, typeValue, typeOptions, null, onTypeChange, composer, 384, 8)
                    val domainLabel = dg.g_2.c(R.string.ef_host_domain_required, composer)
                    val domainValue = hostDomain.value as String
                    composer.Z(-388579320)
                    val domainChanged = composer.f(hostDomain)
                    var domainSetter = composer.N()
                    if (domainChanged || domainSetter === empty) {
                        domainSetter = StateStringSetter(hostDomain, 13)
                        composer.k0(domainSetter)
                    }
                    val onDomainChange = domainSetter as (Any?) -> Unit
                    composer.p(false)
                    LabeledTextField(domainLabel, domainValue, false, onDomainChange, composer, 0, 4)
                    // The label follows the current type: "doh" gives ef_host_doh_service, while
                    // "local" or any unlisted string gives ef_host_ip_or_alias. Each case passes
                    // its own integer key to a6.m_2.q.
                    val valueLabel = when (hostType.value as String) {
                        "server" -> a6.m_2.q(composer, -388576348, R.string.ef_host_dns_server, composer, false)
                        "doh" -> a6.m_2.q(composer, -388574139, R.string.ef_host_doh_service, composer, false)
                        "doq" -> a6.m_2.q(composer, -388569692, R.string.ef_host_doq_server, composer, false)
                        "dot" -> a6.m_2.q(composer, -388571900, R.string.ef_host_dot_server, composer, false)
                        "doh3" -> a6.m_2.q(composer, -388567450, R.string.ef_host_doh3_service, composer, false)
                        else -> a6.m_2.q(composer, -388565211, R.string.ef_host_ip_or_alias, composer, false)
                    }
                    val ipValue = hostcheckIp.value as String
                    composer.Z(-388562425)
                    val ipChanged = composer.f(hostcheckIp)
                    var ipSetter = composer.N()
                    if (ipChanged || ipSetter === empty) {
                        ipSetter = StateStringSetter(hostcheckIp, 14)
                        composer.k0(ipSetter)
                    }
                    val onIpChange = ipSetter as (Any?) -> Unit
                    composer.p(false)
                    LabeledTextField(valueLabel, ipValue, false, onIpChange, composer, 0, 4)
                    r0.v5_2.b(
                        dg.g_2.c(R.string.ef_host_wildcard_hint, composer), null,
                        (composer.j(r0.a1_2.a) as r0.y0_2).s, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 0,
                        0, null, composer, 3072, 0, 131058
                    )
                    // Saving needs a non-blank domain and a non-blank value: domain "a.lan" with
                    // value " " gives false. The type is not checked.
                    val canSave = !(hostDomain.value as String).isBlank() && !(hostcheckIp.value as String).isBlank()
                    val onDismiss = arg1 as () -> Unit
                    composer.Z(-388554670)
                    val saveHandlerChanged = composer.f(arg2 as (Any?) -> Unit)
                    // The non-short-circuit or checks all five inputs on every pass. A change to
                    // any of them, hostCheckType included, rebuilds the save handler so it
                    // captures the current values.
                    val saveChanged = composer.f(hostType) or saveHandlerChanged or composer.f(hostDomain) or
                        composer.f(hostcheckIp) or composer.f(hostCheckType)
                    val onSave = arg2 as (Any?) -> Unit
                    var saveAction = composer.N()
                    if (saveChanged || saveAction === empty) {
                        saveAction = HostValidationCallback(onSave, hostCheckType, hostType, hostDomain, hostcheckIp, 4)
                        composer.k0(saveAction)
                    }
                    val onSaveClick = saveAction as () -> Unit
                    composer.p(false)
                    ClickableInfoRow(canSave, onDismiss, onSaveClick, composer, 0)
                }
                return Unit
            }
            else -> {
                scopeArg as z.t_2
                val composer = composerArg as u0.p_2
                val changed = (changedArg as Number).toInt()
                // The fallback branch reads the profile list from arg1, the add callback from
                // arg2, the selected id from arg3, and the select, edit and delete callbacks from
                // arg4 to arg6.
                val profiles = arg1 as List<RemoteDashboardProfile>
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // An empty list shows only the empty-profiles text. In both cases the
                    // add-profile control after this if is still composed with arg2.
                    if (profiles.isEmpty()) {
                        composer.Z(-1325214078)
                        r0.v5_2.b(
                            dg.g_2.c(R.string.remote_empty_profiles, composer), null,
                            (composer.j(r0.a1_2.a) as r0.y0_2).s, e9.m0.b(12), null, null, 0L, null, 0L, 0, false,
                            0, 0, null, composer, 3072, 0, 131058
                        )
                        composer.p(false)
                    } else {
                        composer.Z(-1324996210)
                        val selectedId = arg3 as String?
                        val onSelect = arg4 as (Any?) -> Unit
                        val onEdit = arg5 as (Any?) -> Unit
                        val onDelete = arg6 as (Any?) -> Unit
                        for (profile in profiles) {
                            // Ids are compared with ==, so a null selectedId matches only a
                            // profile whose id is also null. Profiles with duplicate ids all show
                            // as selected.
                            val selected = profile.id == selectedId
                            // Every profile reuses the same three integer keys passed to
                            // composer.Z. Each handler is rebuilt when its callback or the profile
                            // changes, and codes 0, 1 and 2 pair the profile with onSelect, onEdit
                            // and onDelete.
                            composer.Z(787581220)
                            val selectChanged = composer.f(onSelect) or composer.f(profile)
                            var selectAction = composer.N()
                            if (selectChanged || selectAction === empty) {
                                selectAction = ProfileToggleLambda(onSelect, profile, 0)
                                composer.k0(selectAction)
                            }
                            val onSelectClick = selectAction as () -> Unit
                            composer.p(false)
                            composer.Z(787582882)
                            val editChanged = composer.f(onEdit) or composer.f(profile)
                            var editAction = composer.N()
                            if (editChanged || editAction === empty) {
                                editAction = ProfileToggleLambda(onEdit, profile, 1)
                                composer.k0(editAction)
                            }
                            val onEditClick = editAction as () -> Unit
                            composer.p(false)
                            composer.Z(787584548)
                            val deleteChanged = composer.f(onDelete) or composer.f(profile)
                            var deleteAction = composer.N()
                            if (deleteChanged || deleteAction === empty) {
                                deleteAction = ProfileToggleLambda(onDelete, profile, 2)
                                composer.k0(deleteAction)
                            }
                            val onDeleteClick = deleteAction as () -> Unit
                            composer.p(false)
                            ProfileRow(profile, selected, onSelectClick, onEditClick, onDeleteClick, composer, 0)
                        }
                        composer.p(false)
                    }
                    r0.s3_2.i(
                        arg2 as () -> Unit, null, false, null, null, null,
                        ProfileListLambdas.addProfileButtonContent, composer, 805306368, 510
                    )
                }
                return Unit
            }
        }
    }
}
