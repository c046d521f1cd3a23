/*
 * Draws the main screen: a full-size layout node with a loading overlay and the padded
 * MainScreenBody, then a run of dialogs. Each dialog appears only while its backing value is true
 * or non-null, read from the constructor's state holders or from MainActivity's pendingRequest,
 * showAlertDialog and alertMessage. Each callback reuses the result of composer.N() unless it
 * equals the sentinel u0.l_2.a, or a tracked input reports a change through composer.h or
 * composer.f. In that case a new action is built and passed to composer.k0 first. Each block uses
 * the same bracket of composer.Z and composer.p calls, so a new dialog must copy it.
 */
package app.ui5

import actions.StatePairAction
import androidx.compose.foundation.layout.FillElement
import com.CalreZa.KLNEKit.AdapterSocket.Factory.FactoryCallback
import com.CalreZa.KLNEKit.Configurations.ConfigurationCallback
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import components.LoadingOverlay
import components.RequestDialog
import components.SimpleDialog
import app.util2.StringResources
import components.UpdateDialog
import composeutil.GroupHelper
import app.chute.core.ChutePolicyGroupOption
import policy.PackageDetails
import policy.PolicyGroup
import prompts.Prompt
import prompts.PromptContent
import stateutil.StateGroups
import text.TextContent
import update.UpdateInfo

/**
 * Holds the state holders that invoke reads, and implements ci.e_2 through invoke, which takes the
 * composer and a change mask. Only licenseStatus and appState are plain constructor parameters;
 * they are stored below under the wider type u0.i2.
 */
class MainScreenContent3(
    val isLoading: u0.v0_2,
    val showDialog: u0.v0_2,
    val activity: MainActivity,
    licenseStatus: u0.v0_2,
    val showSheet: u0.v0_2,
    val showPermission: u0.v0_2,
    val showLogin: u0.v0_2,
    val accountName: u0.v0_2,
    val isSyncing: u0.v0_2,
    val errorMessage: u0.v0_2,
    val items: u0.v0_2,
    val showRestore: u0.v0_2,
    val username: u0.v0_2,
    val password: u0.v0_2,
    val rememberMe: u0.v0_2,
    val showGlobalPolicy: u0.v0_2,
    val policies: u0.v0_2,
    val profile: u0.v0_2,
    val subscription: u0.v0_2,
    val productInfo: u0.v0_2,
    val listState: u0.a1_2,
    val selectedTab: u0.v0_2,
    val versionName: String,
    val navigator: c1.f_2,
    val pagerState: u0.a1_2,
    val dialogVisible: u0.v0_2,
    val colors: u0.b1_2,
    val typography: u0.b1_2,
    appState: u0.v0_2,
) : ci.e_2 {
    /**
     * Stored as u0.i2 and read only through .value. invoke casts that value to
     * ChutePolicyGroupOption?, so any other type throws ClassCastException.
     */
    val licenseStatus: u0.i2 = licenseStatus
    /**
     * Passed only into the PromptContent slot of the sheet dialog, together with activity.
     */
    val appState: u0.i2 = appState

    /**
     * Returns nh.x_2.a on both the skip path and the full path, so callers get the same result
     * either way.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as u0.p_2
        // Only the low two bits of the mask are tested. For example, a mask of 6 gives 6 and 3 =
        // 2, so composer.C() decides whether to skip. A mask of 1 gives 1, so the body always
        // runs.
        if (((changedArg as Number).toInt() and 3) == 2 && composer.C()) {
            composer.T()
        } else {
            // Emits the full-size layout node that hosts the screen and its dialogs.
            val fillModifier: FillElement = androidx.compose.foundation.layout.d.c
            // The measure policy, key hash, local map and modifier are all computed before
            // composer.d0(), because the writes below need them.
            val measurePolicy = z.o_2.d(g1.c_2.a, false)
            val keyHash = u0.b_2.r(composer)
            val localMap = composer.l()
            val modifier = g1.a_2.c(fillModifier, composer)
            val constructor = e2.j.b
            composer.d0()
            // The e2.j.b factory reaches the composer only on the composer.R branch; the other
            // branch calls composer.n0 instead.
            if (composer.R) {
                composer.k(constructor)
            } else {
                composer.n0()
            }
            // Each u0.b_2.z call pairs an e2.j setter with its value. The measure policy and local
            // map are written before the key hash check, and the modifier after it.
            u0.b_2.z(e2.j.f, measurePolicy, composer)
            u0.b_2.z(e2.j.e, localMap, composer)
            val setKeyHash = e2.j.g
            // The key hash is written for a new node, or again when the value stored in the
            // composer differs from the one read at the start of this call.
            if (composer.R || composer.N() != keyHash) {
                GroupHelper.updateKeyHash(keyHash, composer, keyHash, setKeyHash)
            }
            u0.b_2.z(e2.j.d, modifier, composer)
            // The cast to Boolean throws if isLoading holds null, so that holder must always carry
            // a Boolean.
            LoadingOverlay.show(null, 0L, isLoading.value as Boolean, null, composer, 0)
            // MainScreenBody receives showSheet and showDialog, the same holders whose values gate
            // the sheet dialog and SimpleDialog further down.
            z.d.a(
                androidx.compose.foundation.layout.c_2.k(z.d.m(z.d.n(fillModifier)), 12, 8),
                null,
                c1.k_2.d(
                    945858753,
                    MainScreenBody(isLoading, listState, activity, selectedTab, versionName, navigator, pagerState, dialogVisible, colors, typography, showSheet, showDialog),
                    composer
                ),
                composer,
                3072
            )
            // The current loading value goes to u0.b_2.f together with the effect. The effect
            // object itself is never rebuilt after the first pass.
            val value = isLoading.value
            composer.Z(1293437357)
            val cachedEffect = composer.N()
            val empty = u0.l_2.a
            // Built only when the slot equals empty, so later passes reuse the first
            // androidx.lifecycle.p_2 instance. That instance captures isLoading and showDialog
            // with the number 19.
            val effect = (if (cachedEffect == empty) {
                val block = androidx.lifecycle.p_2(
                    isLoading,
                    showDialog,
                    null,
                    19
                )
                composer.k0(block)
                block
            } else {
                cachedEffect
            }) as ci.e_2
            composer.p(false)
            u0.b_2.f(effect, value, composer)
            composer.Z(1293441453)
            // The dismiss action captures only the constructor's showDialog holder, which never
            // changes for this instance. For that reason it is checked only against empty and not
            // against any input.
            if (showDialog.value as Boolean) {
                composer.Z(1293445325)
                val cached = composer.N()
                val onDismiss = (if (cached == empty) {
                    val action = StateAction(
                        showDialog,
                        17
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                val requestCode = MainActivity.requestCode
                SimpleDialog.show(onDismiss, composer, 6)
            }
            composer.p(false)
            // A null status skips the license dialog entirely; any non-null option shows it.
            val status = licenseStatus.value as ChutePolicyGroupOption?
            composer.Z(1293455758)
            if (status != null) {
                // True only for REVOKED or EXPIRED; every other option passes false to
                // LicenseConfirmButton.
                val expired = status == ChutePolicyGroupOption.REVOKED || status == ChutePolicyGroupOption.EXPIRED
                composer.Z(1425149344)
                val changed = composer.h(activity)
                val cached = composer.N()
                // If composer.h(activity) is true, a new ActivityAction is built even though the
                // slot already holds one. The same pattern repeats for every activity-bound
                // callback below.
                val onDismiss = (if (changed || cached == empty) {
                    val action = ActivityAction(
                        activity,
                        1
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                // The dismiss action comes first. The content slots are wrapped by c1.k_2.d with
                // fixed keys and rebuilt on each pass, so status and expired stay current even
                // when onDismiss is reused.
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(483448230, LicenseConfirmButton(activity, status, expired), composer),
                    null,
                    c1.k_2.d(1869764964, ActivityDialogButton(activity, 4), composer),
                    c1.k_2.d(-1038885598, LicenseDialogText(status, 0), composer),
                    c1.k_2.d(1801756417, LicenseDialogText(status, 1), composer),
                    null,
                    0L,
                    0L,
                    0L,
                    0L,
                    0.0f,
                    null,
                    composer,
                    1772592,
                    0,
                    16276
                )
            }
            // The Boolean read of showSheet goes through StateGroups.switchGroupAndRead with false
            // and the block's group key, rather than a bare .value read.
            if (StateGroups.switchGroupAndRead(composer, false, 1293607702, showSheet) as Boolean) {
                composer.Z(1293610154)
                val cached = composer.N()
                val onDismiss = (if (cached == empty) {
                    val action = StateAction(showSheet, 19)
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                // The title slot uses the shared MainScreenSingletons.sheetDialogTitle, while both
                // content slots capture activity and showSheet or appState.
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(1749356045, PromptContent(activity, 21, showSheet), composer),
                    null,
                    c1.k_2.d(-1861650545, StateDialogButton(showSheet, 6), composer),
                    MainScreenSingletons.sheetDialogTitle,
                    c1.k_2.d(1311774162, PromptContent(appState, 22, activity), composer),
                    null,
                    0L,
                    0L,
                    0L,
                    0L,
                    0.0f,
                    null,
                    composer,
                    1772598,
                    0,
                    16276
                )
            }
            composer.p(false)
            // The cast throws if pendingRequest holds anything other than nh.i or null; null skips
            // the request dialog.
            val value2 = activity.pendingRequest.value as nh.i?
            composer.Z(1293648486)
            if (value2 != null) {
                // The first component is cast to Prompt and the second to the callback that
                // onConfirm wraps.
                val prompt = value2.a as Prompt
                val callback = value2.b as ci.a_2
                composer.Z(1425333181)
                // `or` evaluates both checks on every pass, so composer.h and composer.f both run.
                // Changing it to || would skip the second call whenever the first is true.
                val changed = composer.h(activity) or composer.f(callback)
                val cached = composer.N()
                val onConfirm = (if (changed || cached == empty) {
                    val action = ActivityCallbackAction(activity, 10, callback)
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                RequestDialog.show(prompt, onConfirm, composer, 8)
            }
            composer.p(false)
            composer.Z(1293657110)
            // The flag lives on the activity, not in a constructor holder, so this block depends
            // on MainActivity's showAlertDialog.
            if (activity.showAlertDialog.value as Boolean) {
                composer.Z(1293659918)
                val changed = composer.h(activity)
                val cached = composer.N()
                val onDismiss = (if (changed || cached == empty) {
                    val action = ActivityAction(
                        activity,
                        2
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                // Both buttons are ActivityDialogButton with numbers 1 and 2, and the title and
                // text come from fixed MainScreenSingletons values.
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(-1251192404, ActivityDialogButton(activity, 1), composer),
                    null,
                    c1.k_2.d(-567231698, ActivityDialogButton(activity, 2), composer),
                    MainScreenSingletons.alertDialogTitle,
                    MainScreenSingletons.alertDialogText,
                    null,
                    0L,
                    0L,
                    0L,
                    0L,
                    0.0f,
                    null,
                    composer,
                    1772592,
                    0,
                    16276
                )
            }
            composer.p(false)
            val value3 = activity.alertMessage.value as String?
            composer.Z(1293691953)
            // The message text is captured afresh in the content slots on each pass, but onDismiss
            // is keyed only on activity. A new message therefore reuses the cached dismiss action.
            if (value3 != null) {
                composer.Z(1425376364)
                val changed = composer.h(activity)
                val cached = composer.N()
                val onDismiss = (if (changed || cached == empty) {
                    val action = ActivityAction(
                        activity,
                        3
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(-26516395, PromptContent(activity, 20, value3), composer),
                    null,
                    c1.k_2.d(1986846099, ActivityDialogButton(activity, 3), composer),
                    MainScreenSingletons.messageDialogTitle,
                    c1.k_2.d(711922544, TextContent(value3, 22), composer),
                    null,
                    0L,
                    0L,
                    0L,
                    0L,
                    0.0f,
                    null,
                    composer,
                    1772592,
                    0,
                    16276
                )
            }
            // Two callbacks are built. onDismiss depends only on showPermission, so it is checked
            // against empty alone. onResult also captures activity, so it is rebuilt when
            // composer.h(activity) reports a change.
            if (StateGroups.switchGroupAndRead(composer, false, 1293725067, showPermission) as Boolean) {
                composer.Z(1293728230)
                val cached = composer.N()
                val onDismiss = (if (cached == empty) {
                    val action = StateAction(showPermission, 20)
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                composer.Z(1293730692)
                val changed = composer.h(activity)
                val cachedResult = composer.N()
                val onResult = (if (changed || cachedResult == empty) {
                    val callback = ConfigurationCallback(
                        showPermission,
                        21,
                        activity
                    )
                    composer.k0(callback)
                    callback
                } else {
                    cachedResult
                }) as ci.c_2
                composer.p(false)
                MainDialogs.PermissionDialog(onDismiss, onResult, composer, 6)
            }
            if (StateGroups.switchGroupAndRead(composer, false, 1293738464, showLogin) as Boolean) {
                // isSyncing is cast to non-null Boolean and throws on null, while accountName,
                // errorMessage and items may be null.
                val value4 = accountName.value as String?
                val value5 = isSyncing.value as Boolean
                val value6 = errorMessage.value as String?
                val value7 = items.value as List<*>?
                composer.Z(1293749343)
                val cached = composer.N()
                // StateSetter captures the accountName holder itself, so the dialog's edits go
                // back to that holder.
                val onAccountNameChange = (if (cached == empty) {
                    val setter = StateSetter(
                        accountName,
                        29
                    )
                    composer.k0(setter)
                    setter
                } else {
                    cached
                }) as ci.c_2
                // The result here is compared with empty exactly like a composer.N() read.
                val cachedSync = GroupHelper.switchGroupAndRemembered(1293751491, composer, false)
                val onSync = (if (cachedSync == empty) {
                    // Captures both isSyncing and showLogin, so a single action touches the
                    // syncing flag and the login dialog flag.
                    val action = StatePairAction(
                        isSyncing,
                        showLogin,
                        7
                    )
                    composer.k0(action)
                    action
                } else {
                    cachedSync
                }) as ci.a_2
                composer.p(false)
                composer.Z(1293754644)
                val loginChanged = composer.h(activity)
                val cachedLogin = composer.N()
                // AccountAction captures activity and the accountName holder. Only the activity is
                // checked for change, because the holder is fixed for this instance.
                val onLogin = (if (loginChanged || cachedLogin == empty) {
                    val action = AccountAction(
                        activity,
                        accountName
                    )
                    composer.k0(action)
                    action
                } else {
                    cachedLogin
                }) as ci.a_2
                composer.p(false)
                composer.Z(1293757450)
                val logoutChanged = composer.h(activity)
                val cachedLogout = composer.N()
                // Cast to ci.c_2, like the other ActivityHandler and callback results, whereas
                // plain actions are cast to ci.a_2.
                val onLogout = (if (logoutChanged || cachedLogout == empty) {
                    val handler = ActivityHandler(
                        activity,
                        1
                    )
                    composer.k0(handler)
                    handler
                } else {
                    cachedLogout
                }) as ci.c_2
                composer.p(false)
                MainDialogs.LoginDialog(
                    value4,
                    value5,
                    value6,
                    value7,
                    onAccountNameChange,
                    onSync,
                    onLogin,
                    onLogout,
                    composer,
                    221184
                )
            }
            if (StateGroups.switchGroupAndRead(composer, false, 1293761101, showRestore) as Boolean) {
                // rememberMe is cast to non-null Boolean and throws on null; username and password
                // may be null.
                val value8 = username.value as String?
                val value9 = password.value as String?
                val value10 = rememberMe.value as Boolean
                composer.Z(1293770012)
                val changed = composer.h(activity)
                val cached = composer.N()
                // The restore login action is ActivityAction number 4, so it is rebuilt only when
                // the activity changes.
                val onLogin = (if (changed || cached == empty) {
                    val action = ActivityAction(
                        activity,
                        4
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                MainDialogs.RestoreDialog(
                    value8,
                    value9,
                    value10,
                    onLogin,
                    composer,
                    0
                )
            }
            if (StateGroups.switchGroupAndRead(composer, false, 1293773369, showGlobalPolicy) as Boolean) {
                // The dialog title comes from a string resource, unlike the profile dialog below,
                // which takes its title from the PolicyGroup.
                val strings = StringResources.string(
                    R.string.main_global_policy,
                    composer
                )
                val value11 = policies.value as List<*>?
                composer.Z(1293781359)
                val cached = composer.N()
                val onDismiss = (if (cached == empty) {
                    val action = StateAction(
                        showGlobalPolicy,
                        21
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                composer.Z(1293784016)
                val changed = composer.h(activity)
                val cachedSelect = composer.N()
                // ActivityHandler number 2 handles the selection for this list, whereas the
                // profile list below uses a ConfigurationCallback bound to its group.
                val onSelect = (if (changed || cachedSelect == empty) {
                    val handler = ActivityHandler(
                        activity,
                        2
                    )
                    composer.k0(handler)
                    handler
                } else {
                    cachedSelect
                }) as ci.c_2
                composer.p(false)
                MainDialogs.PolicyListDialog(
                    strings,
                    value11,
                    onDismiss,
                    onSelect,
                    composer,
                    384
                )
            }
            composer.p(false)
            val value12 = profile.value as PolicyGroup?
            composer.Z(1293790846)
            // The title and items both come from the same PolicyGroup, so one non-null profile
            // value drives the whole dialog.
            if (value12 != null) {
                val title = value12.title
                val groupItems = value12.items
                composer.Z(1425479017)
                val cached = composer.N()
                val onDismiss = (if (cached == empty) {
                    val action = StateAction(
                        profile,
                        22
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                composer.Z(1425481622)
                // The callback captures value12, so a different PolicyGroup must rebuild it.
                // Otherwise selection would act on the group from an earlier pass.
                val changed = composer.h(value12) or composer.h(activity)
                val cachedSelect = composer.N()
                val onSelect = (if (changed || cachedSelect == empty) {
                    val callback = ConfigurationCallback(
                        value12,
                        22,
                        activity
                    )
                    composer.k0(callback)
                    callback
                } else {
                    cachedSelect
                }) as ci.c_2
                composer.p(false)
                MainDialogs.PolicyListDialog(
                    title,
                    groupItems,
                    onDismiss,
                    onSelect,
                    composer,
                    384
                )
            }
            composer.p(false)
            val value13 = subscription.value as PackageDetails?
            composer.Z(1293809288)
            if (value13 != null) {
                composer.Z(1425496102)
                val cached = composer.N()
                // The dismiss action captures the subscription holder, so it needs no change
                // check.
                val onDismiss = (if (cached == empty) {
                    val action = StateAction(
                        subscription,
                        23
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                composer.Z(1425498514)
                // FactoryCallback captures both the activity and this PackageDetails, so a change
                // in either one rebuilds it.
                val changed = composer.h(activity) or composer.h(value13)
                val cachedSelect = composer.N()
                val onSelect = (if (changed || cachedSelect == empty) {
                    val callback = FactoryCallback(
                        activity,
                        value13,
                        subscription,
                        11
                    )
                    composer.k0(callback)
                    callback
                } else {
                    cachedSelect
                }) as ci.c_2
                composer.p(false)
                MainDialogs.PackageDialog(
                    value13,
                    onDismiss,
                    onSelect,
                    composer,
                    48
                )
            }
            // The update block starts with StateGroups.switchGroupAndRead, and a null UpdateInfo
            // skips the whole block.
            val value14 = StateGroups.switchGroupAndRead(composer, false, 1293825018, productInfo) as UpdateInfo?
            if (value14 != null) {
                composer.Z(1425518863)
                // onConfirm captures value14, so it is rebuilt when composer.f reports a new
                // UpdateInfo.
                val changed = composer.h(activity) or composer.f(value14)
                val cached = composer.N()
                val onConfirm = (if (changed || cached == empty) {
                    val action = UpdateAction(
                        productInfo,
                        activity,
                        value14
                    )
                    composer.k0(action)
                    action
                } else {
                    cached
                }) as ci.a_2
                composer.p(false)
                composer.Z(1293843681)
                val onLater: ci.a_2?
                if (value14.mandatory) {
                    onLater = null
                } else {
                    composer.Z(1425530162)
                    val laterChanged = composer.h(activity) or composer.f(value14)
                    val cachedLater = composer.N()
                    onLater = (if (laterChanged || cachedLater == empty) {
                        val action = UpdateAction(
                            activity,
                            value14,
                            productInfo
                        )
                        composer.k0(action)
                        action
                    } else {
                        cachedLater
                    }) as ci.a_2
                    composer.p(false)
                }
                // The dismiss action captures only the productInfo holder, so it is built once and
                // reused across updates.
                val cachedDismiss = GroupHelper.switchGroupAndRemembered(1425539076, composer, false)
                val onDismiss = (if (cachedDismiss == empty) {
                    val action = StateAction(productInfo, 18)
                    composer.k0(action)
                    action
                } else {
                    cachedDismiss
                }) as ci.a_2
                composer.p(false)
                // UpdateDialog receives the UpdateInfo plus confirm, optional later and dismiss
                // actions, in that order.
                UpdateDialog.show(value14, onConfirm, onLater, onDismiss, composer, 197040)
            }
            composer.p(false)
            // This is the only composer.p call passed true, and it comes after every dialog block
            // above.
            composer.p(true)
        }
        return nh.x_2.a
    }
}
