/*
 * Builds the main screen inside one full-size layout node: a gradient fade box driven by the
 * loading flag, the main column built by MainScreenLambda, then a chain of eleven dialogs. The
 * dialogs are license notice, confirm, WireGuard import, error, action sheet, configuration list,
 * policy info, global policy, policy group, document and update. Each one is emitted only while
 * its state holds a non-null value or true. Its callbacks are kept between compositions and
 * rebuilt only when the stored slot equals the empty marker or, for callbacks that capture the
 * activity or the shown value, when the check assigned to changed is true.
 */
package app.ui

import androidx.compose.foundation.layout.FillElement
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import components.GradientFadeBox
import app.ui3.ImportDialog
import components.UpdateDialog
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.PolicyGroupOption
import license.LicenseNotice
import support.ComposerSupport
import update.UpdateInfo
import app.background.FormatUtils
import app.convert.WireGuardImport

/**
 * Content of the main screen: background, main column and every dialog driven by the screen's states.
 */
class MainScreenContent2(
    val loadingState: u0.v0_2,
    dialogState: u0.v0_2,
    val confirmState: u0.v0_2,
    val activity: MainActivity,
    val sheetVisible: u0.v0_2,
    val showConfigList: u0.v0_2,
    val selectedName: u0.v0_2,
    val isEnabled: u0.v0_2,
    val subtitle: u0.v0_2,
    val items: u0.v0_2,
    val showPolicy: u0.v0_2,
    val policyTitle: u0.v0_2,
    val policyName: u0.v0_2,
    val policyEnabled: u0.v0_2,
    val showGlobalPolicy: u0.v0_2,
    val globalPolicies: u0.v0_2,
    val currentConfig: u0.v0_2,
    val selectedDocument: u0.v0_2,
    val updateStatus: u0.v0_2,
    val navState: u0.a1_2,
    val scrollState: u0.v0_2,
    val label: String,
    val listState: u0.a1_2,
    val pendingState: u0.v0_2,
    val primaryAction: u0.b1_2,
    val secondaryAction: u0.b1_2,
    eventBus: u0.v0_2
) : (Any?, Any?) -> Any? {
    /**
     * dialogState and eventBus are plain constructor parameters kept as fields here. dialogState
     * is read only for the license notice; eventBus only goes into the confirm dialog's body
     * content.
     */
    val dialogState: u0.i2 = dialogState
    val eventBus: u0.i2 = eventBus

    /**
     * p1 must be the composer and p2 a Number; only the two low bits of p2 are tested.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as u0.p_2
        // Example: p2 = 6 gives 6 and 3 = 2, so if composer.C() also returns true, only
        // composer.T() runs and nothing below is emitted. p2 = 3 gives 3, and the body always
        // runs.
        if (((p2 as Number).toInt() and 3) == 2 && composer.C()) {
            composer.T()
        } else {
            // Box node that fills the screen and hosts everything below
            val fill: FillElement = androidx.compose.foundation.layout.c_2.b
            val measurePolicy: c2.i0_2 = z.o_2.d(g1.c_2.a, false)
            val keyHash = u0.b_2.q(composer)
            val locals: u0.g1_2 = composer.l()
            val modifier: g1.r_2 = g1.a_2.c(fill, composer)
            val constructor: e2.i = e2.j.b
            // These node steps keep a fixed order: d0, then k with the constructor when composer.R
            // is true or n0 otherwise, then x for the measure policy and the locals, then the key
            // hash, then x for the modifier.
            composer.d0()
            if (composer.R) {
                composer.k(constructor)
            } else {
                composer.n0()
            }
            u0.b_2.x(e2.j.f, measurePolicy, composer)
            u0.b_2.x(e2.j.e, locals, composer)
            val setKeyHash: e2.h_2 = e2.j.g
            // The key hash is written only when composer.R is true or the value from composer.N()
            // differs from keyHash.
            if (composer.R || composer.N() != keyHash) {
                ComposerSupport.applyKeyHash(keyHash, composer, keyHash, setKeyHash)
            }
            u0.b_2.x(e2.j.d, modifier, composer)
            val loading = loadingState
            // The loading flag is the third argument here and is also captured as a state object
            // by MainScreenLambda below.
            GradientFadeBox(null, 0L, loading.value as Boolean, null, composer, 0)
            val mainActivity = activity
            val confirm = confirmState
            // MainScreenLambda receives the state objects themselves, not their current values:
            // loading, navigation, scroll, list, pending and confirm, plus the label and both
            // actions.
            z.d.a(
                androidx.compose.foundation.layout.b_2.j(z.d.m(z.d.n(fill)), 12, 8),
                null,
                c1.k_2.d(
                    945858753,
                    MainScreenLambda(
                        loading,
                        navState,
                        mainActivity,
                        scrollState,
                        label,
                        listState,
                        pendingState,
                        primaryAction,
                        secondaryAction,
                        confirm
                    ),
                    composer
                ),
                composer,
                3072
            )
            // A non-null LicenseNotice opens the license dialog. Its two content slots are
            // ActivityDialogContent kinds 0 and 1, and its body is ValueTextContent kind 8 holding
            // the notice.
            val dialogValue = dialogState.value as LicenseNotice?
            composer.Z(1293140191)
            // Marker the composer returns for an empty remember slot
            val empty: u0.r0_2 = u0.l_2.a
            if (dialogValue != null) {
                composer.Z(1424824160)
                // The dismiss action captures the activity, so a new ActivityDialogAction is built
                // when composer.h(mainActivity) is true or the slot is empty. Otherwise the value
                // read from the slot is reused unchanged.
                val changed = composer.h(mainActivity)
                var dismiss = composer.N()
                if (changed || dismiss === empty) {
                    dismiss = ActivityDialogAction(mainActivity, 1)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                r0.s3_2.a(
                    onDismiss,
                    c1.k_2.d(483448230, ActivityDialogContent(mainActivity, 0), composer),
                    null,
                    c1.k_2.d(1869764964, ActivityDialogContent(mainActivity, 1), composer),
                    MainScreenSingletons.licenseDialogTitle,
                    c1.k_2.d(1801756417, ValueTextContent(8, dialogValue), composer),
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer,
                    1772592, 16276
                )
            }
            // The confirm dialog shows while confirm holds true. Its dismiss action captures only
            // that state and a constant kind, so it is built once, when the slot is empty, and
            // never rebuilt.
            if (FormatUtils.readStateInGroup(composer, false, 1293186269, confirm) as Boolean) {
                composer.Z(1293188970)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(confirm, 21)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                // The first content slot gets the activity and the confirm state; the body content
                // gets eventBus and the activity.
                r0.s3_2.a(
                    onDismiss,
                    c1.k_2.d(-1098568348, DialogContent(mainActivity, 10, confirm), composer),
                    null,
                    c1.k_2.d(-1325789338, StateContent(confirm, 16), composer),
                    MainScreenSingletons.confirmDialogTitle,
                    c1.k_2.d(-1666620823, DialogContent(eventBus, 11, mainActivity), composer),
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer,
                    1772598, 16276
                )
            }
            composer.p(false)
            // pendingImport holds a pair of a WireGuard import and a callback. Both parts are
            // cast, so a pair with other contents fails here.
            val importState = mainActivity.pendingImport.value as Pair<*, *>?
            composer.Z(1293219334)
            if (importState != null) {
                val import = importState.first as WireGuardImport
                val dismiss = importState.second as Function0<*>
                composer.Z(1424904029)
                // finish is rebuilt when either the activity or the dismiss callback fails the
                // check. The activity is checked with h and the callback with f.
                val changed = composer.h(mainActivity) or composer.f(dismiss)
                var finish = composer.N()
                if (changed || finish === empty) {
                    finish = ActivityCallbackAction(mainActivity, 11, dismiss)
                    composer.k0(finish)
                }
                val onFinish = finish as Function0<*>
                composer.p(false)
                ImportDialog(import, onFinish, composer, 0)
            }
            composer.p(false)
            // The error text is read straight from the activity and goes both to the first content
            // slot and to the body.
            val errorState = mainActivity.errorMessage.value as String?
            composer.Z(1293228881)
            if (errorState != null) {
                composer.Z(1424913292)
                val changed = composer.h(mainActivity)
                var dismiss = composer.N()
                if (changed || dismiss === empty) {
                    dismiss = ActivityDialogAction(mainActivity, 2)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                r0.s3_2.a(
                    onDismiss,
                    c1.k_2.d(-26516395, DialogContent(mainActivity, 12, errorState), composer),
                    null,
                    c1.k_2.d(1986846099, ActivityDialogContent(mainActivity, 2), composer),
                    MainScreenSingletons.errorDialogTitle,
                    c1.k_2.d(711922544, TextContent(errorState, 6), composer),
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer,
                    1772592, 16276
                )
            }
            val sheet = sheetVisible
            // sheet stays in a local so the same state object is shared by the dismiss action and
            // ActivitySelectHandler kind 5.
            if (FormatUtils.readStateInGroup(composer, false, 1293261995, sheet) as Boolean) {
                composer.Z(1293265158)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(sheet, 22)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                composer.Z(1293267620)
                val changed = composer.h(mainActivity)
                var select = composer.N()
                if (changed || select === empty) {
                    // The select handler depends on the activity, so it is rebuilt when the
                    // activity changes, while the dismiss action built above is kept.
                    select = ActivitySelectHandler(sheet, 5, mainActivity)
                    composer.k0(select)
                }
                val onSelect = select as Function1<*, *>
                composer.p(false)
                MainActionSheet(onDismiss, onSelect, composer, 6)
            }
            val configList = showConfigList
            if (FormatUtils.readStateInGroup(composer, false, 1293275392, configList) as Boolean) {
                val name = selectedName
                // All four values are read before the callbacks are looked up, so the dialog gets
                // the values of this composition, while the callbacks hold the state objects
                // themselves.
                val nameValue = name.value as String
                val enabled = isEnabled
                val enabledValue = enabled.value as Boolean
                val subtitleValue = subtitle.value as String
                val itemsValue = items.value as List<*>
                composer.Z(1293286271)
                var select = composer.N()
                if (select === empty) {
                    // StateSetter receives the name state, not its value, so it acts on the same
                    // state object read above.
                    select = StateSetter(name, 20)
                    composer.k0(select)
                }
                val onSelect = select as Function1<*, *>
                // The dismiss slot is read through ComposerSupport.nextGroupSlot with its own
                // group key. TwoStateAction captures both the enabled state and configList.
                var dismiss = ComposerSupport.nextGroupSlot(1293288419, composer, false)
                if (dismiss === empty) {
                    dismiss = TwoStateAction(enabled, configList, 1)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                composer.Z(1293291572)
                val confirmChanged = composer.h(mainActivity)
                var confirmAction = composer.N()
                if (confirmChanged || confirmAction === empty) {
                    // ActivityStateAction captures the activity and the name state object, and is
                    // rebuilt only on an activity change or an empty slot.
                    confirmAction = ActivityStateAction(mainActivity, name)
                    composer.k0(confirmAction)
                }
                val onConfirm = confirmAction as Function0<*>
                composer.p(false)
                composer.Z(1293294378)
                val actionChanged = composer.h(mainActivity)
                var action = composer.N()
                if (actionChanged || action === empty) {
                    action = ActivityHandler(mainActivity, 1)
                    composer.k0(action)
                }
                val onAction = action as Function1<*, *>
                composer.p(false)
                ConfigListDialog(
                    nameValue, enabledValue, subtitleValue, itemsValue,
                    onSelect, onDismiss, onConfirm, onAction, composer, 221184
                )
            }
            // title, name and enabled are read only while showPolicy is true, so they are never
            // cast while the dialog is hidden.
            if (FormatUtils.readStateInGroup(composer, false, 1293298029, showPolicy) as Boolean) {
                val title = policyTitle.value as String
                val name = policyName.value as String
                val enabled = policyEnabled.value as Boolean
                composer.Z(1293306940)
                val changed = composer.h(mainActivity)
                var dismiss = composer.N()
                if (changed || dismiss === empty) {
                    dismiss = ActivityDialogAction(mainActivity, 3)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                PolicyInfoDialog(title, name, enabled, onDismiss, composer, 0)
            }
            val globalPolicy = showGlobalPolicy
            // The global list uses the same PolicyGroupSelectDialog as the policy group below, but
            // with a title from the main_global_policy resource and ActivityHandler kind 2 as the
            // select action.
            if (FormatUtils.readStateInGroup(composer, false, 1293310297, globalPolicy) as Boolean) {
                val title = dg.g_2.c(R.string.main_global_policy, composer)
                val policies = globalPolicies.value as List<*>
                composer.Z(1293318287)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(globalPolicy, 23)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                composer.Z(1293320944)
                val changed = composer.h(mainActivity)
                var select = composer.N()
                if (changed || select === empty) {
                    select = ActivityHandler(mainActivity, 2)
                    composer.k0(select)
                }
                val onSelect = select as Function1<*, *>
                composer.p(false)
                PolicyGroupSelectDialog(title, policies, onDismiss, onSelect, composer, 384)
            }
            composer.p(false)
            val configState = currentConfig
            val configValue = configState.value as PolicyGroupOption?
            composer.Z(1293327774)
            // A non-null PolicyGroupOption opens the dialog with its own name and options. The
            // select handler captures the option, so it is rebuilt when either the option or the
            // activity changes.
            if (configValue != null) {
                val name = configValue.name
                val options = configValue.options
                composer.Z(1425015945)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(configState, 24)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                composer.Z(1425018550)
                val changed = composer.h(configValue) or composer.h(mainActivity)
                var select = composer.N()
                if (changed || select === empty) {
                    select = ActivitySelectHandler(configValue, 6, mainActivity)
                    composer.k0(select)
                }
                val onSelect = select as Function1<*, *>
                composer.p(false)
                PolicyGroupSelectDialog(name, options, onDismiss, onSelect, composer, 384)
            }
            composer.p(false)
            val documentState = selectedDocument
            val documentValue = documentState.value as ChuteConfigurationDocument?
            composer.Z(1293346216)
            if (documentValue != null) {
                composer.Z(1425033030)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(documentState, 25)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                composer.Z(1425035442)
                val changed = composer.h(mainActivity) or composer.h(documentValue)
                var action = composer.N()
                if (changed || action === empty) {
                    // DocumentActionHandler gets the activity, the document, its state and kind 2.
                    // It is rebuilt when the activity or the document changes.
                    action = DocumentActionHandler(mainActivity, documentValue, documentState, 2)
                    composer.k0(action)
                }
                val onAction = action as Function1<*, *>
                composer.p(false)
                DocumentDialog(documentValue, onDismiss, onAction, composer, 48)
            }
            val updateState = updateStatus
            // The update state is read through FormatUtils.readStateInGroup with its own group
            // key; null means no update dialog.
            val updateValue = FormatUtils.readStateInGroup(composer, false, 1293361946, updateState) as UpdateInfo?
            if (updateValue != null) {
                composer.Z(1425055791)
                val changed = composer.h(mainActivity) or composer.f(updateValue)
                var install = composer.N()
                if (changed || install === empty) {
                    // The install and later actions are both UpdateDialogAction built from the
                    // same three values and differ only in argument order.
                    install = UpdateDialogAction(updateState, mainActivity, updateValue)
                    composer.k0(install)
                }
                val onInstall = install as Function0<*>
                composer.p(false)
                composer.Z(1293380609)
                // A mandatory update cannot be postponed
                val onLater: Function0<*>?
                if (updateValue.mandatory) {
                    onLater = null
                } else {
                    composer.Z(1425067090)
                    val laterChanged = composer.h(mainActivity) or composer.f(updateValue)
                    var later = composer.N()
                    if (laterChanged || later === empty) {
                        later = UpdateDialogAction(mainActivity, updateValue, updateState)
                        composer.k0(later)
                    }
                    onLater = later as Function0<*>
                    composer.p(false)
                }
                var dismiss = ComposerSupport.nextGroupSlot(1425076004, composer, false)
                if (dismiss === empty) {
                    // Each DismissStateAction in this screen has its own kind: 20 here, and 21 to
                    // 25 for the confirm, sheet, global policy, policy group and document states.
                    dismiss = DismissStateAction(updateState, 20)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as Function0<*>
                composer.p(false)
                UpdateDialog(updateValue, onInstall, onLater, onDismiss, composer, 197040)
            }
            composer.p(false)
            // The only call with true, made after every dialog.
            composer.p(true)
        }
        // Unit is returned whether the body ran or was skipped.
        return Unit
    }
}
