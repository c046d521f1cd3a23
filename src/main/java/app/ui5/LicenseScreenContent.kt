/*
 * Shows one of several license screens, chosen by an ActivationState, and builds the callbacks
 * each screen needs from shared state holders. LicenseScreenContent acts as a four-argument
 * function. invoke casts its arguments, emits a column node, then branches on the state's ordinal
 * to the activity's home, pass details, credentials or code entry screen. Every callback follows
 * one pattern: the value from composer.N() is kept unless a dependency check returns true or the
 * value is identical to u0.l_2.a. In that case a new callback object is created and handed to
 * composer.k0. State holder values are read again on every invocation, while the callback objects
 * are replaced only under those conditions.
 */
package app.ui5

import android.content.SharedPreferences
import app.banner.LicenseBanners
import app.forms.CodeSubmitAction
import app.forms.StatePairAction
import app.license.LicenseInfo
import app.license.LicenseState2
import app.license.LicenseStatus
import app.license.PassInfo
import app.license.PurchaseRecord
import app.settings.RuleLineLambda
import app.state.StateAccess
import app.util2.EventSink
import com.CalreZa.KLNEKit.Configurations.Import.UiLambda
import com.CalreZa.KLNEKit.Tunnel.TunnelDispatchTask
import com.calreza.chute.LicenseActivity

/**
 * Many constructor parameters share the type u0.v0_2 and differ only by position, so swapping two
 * arguments still compiles but feeds the wrong holder to a screen. useLegacyFlow only affects
 * ordinal 0, and startTime is passed only to LegacyHomeScreen.
 */
class LicenseScreenContent(
    val useLegacyFlow: Boolean,
    val activity: LicenseActivity,
    val startTime: Long,
    val contextState: u0.v0_2,
    val navigator: mi.u_2,
    val viewModel: RuleLineLambda,
    val pendingState: u0.v0_2,
    val resultState: u0.v0_2,
    val callbacks: EventSink,
    val licenseRepository: LicenseState2,
    val preferences: SharedPreferences,
    val upgradeState: u0.v0_2,
    val keyState: u0.v0_2,
    val valueState: u0.v0_2,
    val keyText: u0.v0_2,
    val statusState: u0.v0_2,
    val screenState: u0.i2,
    val loadingState: u0.v0_2,
    val isPremium: u0.v0_2,
    val coroutineState: u0.a1_2,
    val errorState: u0.v0_2,
    val visibleState: u0.v0_2,
    val messageState: u0.v0_2,
    val cachedStatus: u0.v0_2,
    val enabledState: u0.v0_2,
    val labelState: u0.v0_2,
    val itemsState: u0.v0_2,
    val listState: u0.a1_2,
    val dialogState: u0.v0_2,
    val sessionState: u0.v0_2,
    val retryState: u0.v0_2,
    val cancelState: u0.v0_2,
    val dismissState: u0.v0_2,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * Each argument is cast to the type this body expects, so a caller passing other types gets a
     * ClassCastException, and a null changedArg fails the Number cast. Returns Unit after one
     * screen is emitted, or throws for an ordinal outside 0 to 3.
     */
    override fun invoke(
        scopeArg: Any?,
        screenArg: Any?,
        composerArg: Any?,
        changedArg: Any?,
    ): Any? {
        scopeArg as s.i
        // The branch is chosen by ordinal, not by constant name, so reordering ActivationState's
        // constants changes which screen each value shows.
        val targetState = screenArg as ActivationState
        // Every remember step and group call below goes through this one composer instance.
        val composer = composerArg as u0.p_2
        (changedArg as Number).toInt()

        // Column node that hosts the presented screen
        val modifier = androidx.compose.foundation.layout.d.c(g1.o_2.a, 1.0f)
        val measurePolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
        val compositeKeyHash = u0.b_2.r(composer)
        val localMap = composer.l()
        val materializedModifier = g1.a_2.c(modifier, composer)
        val nodeFactory = e2.j.b
        // Whichever way composer.R points, the e2.j entries are applied afterwards in the same
        // order: measure policy, local map, hash, then modifier.
        composer.d0()
        if (composer.R) {
            composer.k(nodeFactory)
        } else {
            composer.n0()
        }
        u0.b_2.z(e2.j.f, measurePolicy, composer)
        u0.b_2.z(e2.j.e, localMap, composer)
        val setCompositeKeyHash = e2.j.g
        // The hash step runs only when composer.R is set or N() returns something other than
        // compositeKeyHash, so an unchanged hash skips the q.f0_2.v call on later passes.
        if (composer.R || composer.N() != compositeKeyHash) {
            q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
        }
        u0.b_2.z(e2.j.d, materializedModifier, composer)

        // Every slot check below compares against this value with ===, so only this exact
        // reference, not an equal object, counts as empty.
        val empty = u0.l_2.a
        // Ordinals 0 to 3 show home, pass details, credentials and code entry in that order; any
        // other ordinal reaches the else branch and throws.
        when (targetState.ordinal) {
            0 -> {
                // Each Z call with its own constant is matched by a later p(false) in the same
                // nesting, so adding a callback or branch means adding both ends at the same
                // depth.
                composer.Z(-427903322)
                // Both home variants show an optional status banner first and then their home
                // screen, but only the legacy variant reads screenState and loadingState.
                if (useLegacyFlow) {
                    composer.Z(-380197750)
                    val status = statusState.value as LicenseInfo
                    // screenState may hold null. flagged is true only when it holds exactly -997,
                    // so null gives false and -997 gives true, and resolveStatus receives that
                    // flag together with the status.
                    val code = screenState.value as Int?
                    val flagged = code != null && code == -997
                    // A null issue means no banner of either kind; the legacy home screen below is
                    // emitted either way.
                    val issue = LicenseBanners.resolveStatus(status, flagged)
                    composer.Z(-427903649)
                    if (issue != null) {
                        // With loadingState true and issue NEEDS_UPGRADE or NEEDS_REFRESH,
                        // RefreshingBanner is shown and StatusBanner with its callbacks is not
                        // emitted. With loadingState false and NEEDS_REFRESH, StatusBanner is
                        // shown. Any other issue shows StatusBanner even while loading.
                        if ((loadingState.value as Boolean) &&
                            (issue == LicenseStatus.NEEDS_UPGRADE || issue == LicenseStatus.NEEDS_REFRESH)
                        ) {
                            composer.Z(-1105145285)
                            LicenseBanners.RefreshingBanner(null, composer, 0)
                            composer.p(false)
                        } else {
                            composer.Z(-1105000453)
                            // timestamp comes from a fresh read of statusState, not from the
                            // status captured above; each read casts to LicenseInfo and throws if
                            // the holder contains another type.
                            val timestamp = (statusState.value as LicenseInfo).timestamp
                            // The banner is enabled exactly when the isPremium flag reads false,
                            // while the home screens below receive the flag itself as busy.
                            val enabled = !StateAccess.readFlag(isPremium)
                            composer.Z(-1144012483)
                            // The checks are joined with non-short-circuit or, so every h and f
                            // call runs on every pass in this fixed order; using || would skip the
                            // calls after the first true. coroutineState, isPremium and
                            // statusState are captured but not checked, so replacing only one of
                            // them keeps the old action.
                            val actionChanged =
                                composer.h(navigator) or composer.h(viewModel) or composer.h(activity) or
                                    composer.f(pendingState) or composer.f(contextState) or composer.f(resultState) or
                                    composer.h(callbacks) or composer.h(licenseRepository) or composer.h(preferences)
                            var rememberedAction = composer.N()
                            if (actionChanged || rememberedAction === empty) {
                                // Each LicenseScreenAction site passes its own trailing integer: 0
                                // here, then 1, 2 and 3 further down.
                                rememberedAction =
                                    LicenseScreenAction(
                                        activity,
                                        coroutineState,
                                        licenseRepository,
                                        preferences,
                                        navigator,
                                        isPremium,
                                        viewModel,
                                        statusState,
                                        callbacks,
                                        pendingState,
                                        contextState,
                                        resultState,
                                        0,
                                    )
                                composer.k0(rememberedAction)
                            }
                            // The cast only checks that the slot holds a Function0, so a slot
                            // holding any other type fails here with ClassCastException.
                            val onAction = rememberedAction as () -> Unit
                            composer.p(false)
                            composer.Z(-1144009700)
                            val dismissChanged =
                                composer.h(callbacks) or composer.f(resultState) or composer.f(contextState)
                            var rememberedDismiss = composer.N()
                            if (dismissChanged || rememberedDismiss === empty) {
                                // Dismiss is rebuilt only when callbacks, resultState or
                                // contextState changes. Its tag is 0, the same number as this
                                // banner's action.
                                rememberedDismiss = EventSinkAction(callbacks, resultState, contextState, 0)
                                composer.k0(rememberedDismiss)
                            }
                            val onDismiss = rememberedDismiss as () -> Unit
                            composer.p(false)
                            LicenseBanners.StatusBanner(issue, timestamp, enabled, onAction, onDismiss, null, composer, 0, 32)
                            composer.p(false)
                        }
                    }
                    composer.p(false)
                    // These reads happen after the banner branch, so LegacyHomeScreen always gets
                    // current values. errorState must hold a PassInfo and messageState a String,
                    // or the casts throw.
                    val info = statusState.value as LicenseInfo
                    val pass = errorState.value as PassInfo
                    val visible = visibleState.value as Boolean
                    val message = messageState.value as String
                    val busy = StateAccess.readFlag(isPremium)
                    composer.Z(-427859133)
                    var rememberedIncrement = composer.N()
                    // There is no dependency check here, only the empty comparison, so this action
                    // keeps the coroutineState it was first built with for as long as the slot is
                    // filled.
                    if (rememberedIncrement === empty) {
                        rememberedIncrement = CounterIncrementAction(2, coroutineState)
                        composer.k0(rememberedIncrement)
                    }
                    val onIncrement = rememberedIncrement as () -> Unit
                    composer.p(false)
                    composer.Z(-427856111)
                    val contextChanged = composer.f(contextState)
                    var rememberedContext = composer.N()
                    if (contextChanged || rememberedContext === empty) {
                        // StateAction tags 3 to 7 are spread across this file, one per call site,
                        // and each is bound to a single holder: contextState, cachedStatus,
                        // resultState, contextState, then cachedStatus again.
                        rememberedContext = StateAction(contextState, 3)
                        composer.k0(rememberedContext)
                    }
                    val onContext = rememberedContext as () -> Unit
                    composer.p(false)
                    composer.Z(-427853026)
                    val actionChanged =
                        composer.h(navigator) or composer.h(viewModel) or composer.h(activity) or
                            composer.f(pendingState) or composer.f(contextState) or composer.f(resultState) or
                            composer.h(callbacks) or composer.h(licenseRepository) or composer.h(preferences)
                    var rememberedAction = composer.N()
                    // This is the same dependency list as the banner action above, but with tag 1,
                    // so the banner and the home screen get separate action objects.
                    if (actionChanged || rememberedAction === empty) {
                        rememberedAction =
                            LicenseScreenAction(
                                activity,
                                coroutineState,
                                licenseRepository,
                                preferences,
                                navigator,
                                isPremium,
                                viewModel,
                                statusState,
                                callbacks,
                                pendingState,
                                contextState,
                                resultState,
                                1,
                            )
                        composer.k0(rememberedAction)
                    }
                    val onAction = rememberedAction as () -> Unit
                    composer.p(false)
                    composer.Z(-427850339)
                    val dismissChanged = composer.h(callbacks) or composer.f(resultState) or composer.f(contextState)
                    var rememberedDismiss = composer.N()
                    if (dismissChanged || rememberedDismiss === empty) {
                        // Legacy home dismiss uses tag 1, matching the home action's tag, and is
                        // separate from the banner's dismiss.
                        rememberedDismiss = EventSinkAction(callbacks, resultState, contextState, 1)
                        composer.k0(rememberedDismiss)
                    }
                    val onDismiss = rememberedDismiss as () -> Unit
                    // The value returned by q.f0_2.j is compared with empty just like the N()
                    // results. cachedStatus has no dependency check, so only an empty result
                    // builds a new StateAction.
                    var rememberedCached = q.f0_2.j(-427847899, composer, false)
                    if (rememberedCached === empty) {
                        rememberedCached = StateAction(cachedStatus, 4)
                        composer.k0(rememberedCached)
                    }
                    val onCached = rememberedCached as () -> Unit
                    composer.p(false)
                    // The callbacks must follow LegacyHomeScreen's parameter order: increment,
                    // context, action, dismiss, cached. All are () -> Unit, so a swap still
                    // compiles but wires the wrong handler.
                    activity.LegacyHomeScreen(
                        info,
                        pass,
                        visible,
                        message,
                        busy,
                        startTime,
                        onIncrement,
                        onContext,
                        onAction,
                        onDismiss,
                        onCached,
                        composer,
                        1572928,
                    )
                    composer.p(false)
                } else {
                    composer.Z(-378157950)
                    // The current flow passes false as the flag, so screenState and its -997 check
                    // play no part in this branch.
                    val issue = LicenseBanners.resolveStatus(statusState.value as LicenseInfo, false)
                    composer.Z(-427841388)
                    // loadingState is not consulted here, so StatusBanner is shown for any
                    // non-null issue, including NEEDS_REFRESH or NEEDS_UPGRADE while loading.
                    if (issue != null) {
                        val timestamp = (statusState.value as LicenseInfo).timestamp
                        val enabled = !StateAccess.readFlag(isPremium)
                        composer.Z(-1143957763)
                        // Same dependency list and captured values as in the legacy branch, with
                        // tag 2 for both action and dismiss.
                        val actionChanged =
                            composer.h(navigator) or composer.h(viewModel) or composer.h(activity) or
                                composer.f(pendingState) or composer.f(contextState) or composer.f(resultState) or
                                composer.h(callbacks) or composer.h(licenseRepository) or composer.h(preferences)
                        var rememberedAction = composer.N()
                        if (actionChanged || rememberedAction === empty) {
                            rememberedAction =
                                LicenseScreenAction(
                                    activity,
                                    coroutineState,
                                    licenseRepository,
                                    preferences,
                                    navigator,
                                    isPremium,
                                    viewModel,
                                    statusState,
                                    callbacks,
                                    pendingState,
                                    contextState,
                                    resultState,
                                    2,
                                )
                            composer.k0(rememberedAction)
                        }
                        val onAction = rememberedAction as () -> Unit
                        composer.p(false)
                        composer.Z(-1143955108)
                        val dismissChanged = composer.h(callbacks) or composer.f(resultState) or composer.f(contextState)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss === empty) {
                            rememberedDismiss = EventSinkAction(callbacks, resultState, contextState, 2)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        composer.p(false)
                        LicenseBanners.StatusBanner(issue, timestamp, enabled, onAction, onDismiss, null, composer, 0, 32)
                    }
                    composer.p(false)
                    val info = statusState.value as LicenseInfo
                    // enabledState, labelState and itemsState feed only HomeScreen. itemsState
                    // must hold a List or the cast throws, and its contents are passed on
                    // unchecked.
                    val enabled = enabledState.value as Boolean
                    val label = labelState.value as String
                    val items = itemsState.value as List<*>
                    val busy = StateAccess.readFlag(isPremium)
                    composer.Z(-427808670)
                    var rememberedIncrement = composer.N()
                    if (rememberedIncrement === empty) {
                        // This increment uses listState rather than coroutineState, with tag 3.
                        // Like the other increments, it is built once and kept while the slot is
                        // filled.
                        rememberedIncrement = CounterIncrementAction(3, listState)
                        composer.k0(rememberedIncrement)
                    }
                    val onIncrement = rememberedIncrement as () -> Unit
                    composer.p(false)
                    composer.Z(-427804232)
                    // ListItemAction also captures itemsState, coroutineState, isPremium and
                    // statusState, none of which appear in this check. licenseRepository and
                    // preferences are neither captured nor checked.
                    val itemChanged =
                        composer.h(activity) or composer.h(navigator) or composer.h(viewModel) or
                            composer.f(pendingState) or composer.f(contextState) or composer.f(resultState) or
                            composer.h(callbacks)
                    var rememberedItem = composer.N()
                    if (itemChanged || rememberedItem === empty) {
                        rememberedItem =
                            ListItemAction(
                                activity,
                                itemsState,
                                coroutineState,
                                callbacks,
                                navigator,
                                isPremium,
                                viewModel,
                                statusState,
                                pendingState,
                                contextState,
                                resultState,
                            )
                        composer.k0(rememberedItem)
                    }
                    // Casting to (Any?) -> Unit only confirms a one-argument function; the
                    // parameter type is not checked until the callback is invoked.
                    val onItem = rememberedItem as (Any?) -> Unit
                    composer.p(false)
                    composer.Z(-427746203)
                    val resultChanged = composer.f(resultState)
                    var rememberedResult = composer.N()
                    if (resultChanged || rememberedResult === empty) {
                        rememberedResult = StateAction(resultState, 5)
                        composer.k0(rememberedResult)
                    }
                    val onResult = rememberedResult as () -> Unit
                    composer.p(false)
                    composer.Z(-427743153)
                    val contextChanged = composer.f(contextState)
                    var rememberedContext = composer.N()
                    if (contextChanged || rememberedContext === empty) {
                        rememberedContext = StateAction(contextState, 6)
                        composer.k0(rememberedContext)
                    }
                    val onContext = rememberedContext as () -> Unit
                    composer.p(false)
                    composer.Z(-427739636)
                    val activityChanged = composer.h(activity)
                    var rememberedActivity = composer.N()
                    if (activityChanged || rememberedActivity === empty) {
                        // LicenseActivityAction takes tag 3 here and tag 2 on the pass details
                        // screen, and each is rebuilt only when activity changes.
                        rememberedActivity = LicenseActivityAction(activity, 3)
                        composer.k0(rememberedActivity)
                    }
                    val onActivity = rememberedActivity as () -> Unit
                    composer.p(false)
                    composer.Z(-427732738)
                    // Tag 3 gives the current home screen its own action object, separate from
                    // this branch's banner action with tag 2.
                    val actionChanged =
                        composer.h(navigator) or composer.h(viewModel) or composer.h(activity) or
                            composer.f(pendingState) or composer.f(contextState) or composer.f(resultState) or
                            composer.h(callbacks) or composer.h(licenseRepository) or composer.h(preferences)
                    var rememberedAction = composer.N()
                    if (actionChanged || rememberedAction === empty) {
                        rememberedAction =
                            LicenseScreenAction(
                                activity,
                                coroutineState,
                                licenseRepository,
                                preferences,
                                navigator,
                                isPremium,
                                viewModel,
                                statusState,
                                callbacks,
                                pendingState,
                                contextState,
                                resultState,
                                3,
                            )
                        composer.k0(rememberedAction)
                    }
                    val onAction = rememberedAction as () -> Unit
                    var rememberedCached = q.f0_2.j(-427730267, composer, false)
                    if (rememberedCached === empty) {
                        rememberedCached = StateAction(cachedStatus, 7)
                        composer.k0(rememberedCached)
                    }
                    val onCached = rememberedCached as () -> Unit
                    composer.p(false)
                    // HomeScreen's callbacks run in this order: increment, item, result, context,
                    // activity, action, cached. All but onItem are () -> Unit, so reordering them
                    // still compiles.
                    activity.HomeScreen(
                        info,
                        enabled,
                        label,
                        items,
                        busy,
                        onIncrement,
                        onItem,
                        onResult,
                        onContext,
                        onActivity,
                        onAction,
                        onCached,
                        composer,
                        196608,
                    )
                    composer.p(false)
                }
                composer.p(false)
            }

            1 -> {
                composer.Z(-427722790)
                // Pass details reuses statusState, errorState and messageState from the legacy
                // home screen but reads no visibility flag.
                val info = statusState.value as LicenseInfo
                val pass = errorState.value as PassInfo
                val message = messageState.value as String
                val busy = StateAccess.readFlag(isPremium)
                // The purchase record is read through LicenseActivity.purchaseState(activity), not
                // from a constructor field. A null record gives a null purchaseTime, which is
                // passed on as null.
                val purchase = LicenseActivity.purchaseState(activity).value as PurchaseRecord?
                val purchaseTime: Long? = purchase?.purchaseTime
                composer.Z(-427710461)
                var rememberedIncrement = composer.N()
                if (rememberedIncrement === empty) {
                    // Tag 5 sets this increment apart from the home ones, and it keeps its first
                    // coroutineState just like they do.
                    rememberedIncrement = CounterIncrementAction(5, coroutineState)
                    composer.k0(rememberedIncrement)
                }
                val onIncrement = rememberedIncrement as () -> Unit
                composer.p(false)
                composer.Z(-427707849)
                val pairChanged = composer.f(upgradeState) or composer.f(contextState)
                var rememberedPair = composer.N()
                if (pairChanged || rememberedPair === empty) {
                    // StatePairAction ties upgradeState to contextState with tag 6, and a change
                    // to either holder rebuilds it.
                    rememberedPair = StatePairAction(upgradeState, contextState, 6)
                    composer.k0(rememberedPair)
                }
                val onPair = rememberedPair as () -> Unit
                composer.p(false)
                composer.Z(-427699329)
                // The dialog, retry and cancel callbacks check only activity, though they also
                // capture errorState, sessionState and their own holder. New holder instances with
                // the same activity keep the old callbacks.
                val dialogChanged = composer.h(activity)
                var rememberedDialog = composer.N()
                if (dialogChanged || rememberedDialog === empty) {
                    rememberedDialog = UiLambda(errorState, dialogState, activity, sessionState, 3)
                    composer.k0(rememberedDialog)
                }
                val onDialog = rememberedDialog as (Any?) -> Unit
                composer.p(false)
                composer.Z(-427688682)
                val retryChanged = composer.h(activity)
                var rememberedRetry = composer.N()
                if (retryChanged || rememberedRetry === empty) {
                    // Retry and cancel share PassStateAction and differ only in the second holder
                    // and the tag: 0 with retryState, 1 with cancelState.
                    rememberedRetry = PassStateAction(errorState, retryState, activity, sessionState, 0)
                    composer.k0(rememberedRetry)
                }
                val onRetry = rememberedRetry as () -> Unit
                composer.p(false)
                composer.Z(-427678443)
                val cancelChanged = composer.h(activity)
                var rememberedCancel = composer.N()
                if (cancelChanged || rememberedCancel === empty) {
                    rememberedCancel = PassStateAction(errorState, cancelState, activity, sessionState, 1)
                    composer.k0(rememberedCancel)
                }
                val onCancel = rememberedCancel as () -> Unit
                composer.p(false)
                composer.Z(-427668514)
                val dispatchChanged = composer.h(activity) or composer.h(navigator) or composer.h(licenseRepository)
                var rememberedDispatch = composer.N()
                if (dispatchChanged || rememberedDispatch === empty) {
                    // TunnelDispatchTask gets tag 21 and is rebuilt when activity, navigator or
                    // licenseRepository changes.
                    rememberedDispatch = TunnelDispatchTask(activity, navigator, licenseRepository, 21)
                    composer.k0(rememberedDispatch)
                }
                val onDispatch = rememberedDispatch as () -> Unit
                composer.p(false)
                composer.Z(-427665912)
                val activityChanged = composer.h(activity)
                var rememberedActivity = composer.N()
                if (activityChanged || rememberedActivity === empty) {
                    rememberedActivity = LicenseActivityAction(activity, 2)
                    composer.k0(rememberedActivity)
                }
                val onActivity = rememberedActivity as () -> Unit
                composer.p(false)
                // The arguments follow PassDetailsScreen's order, with purchaseTime as a nullable
                // Long between busy and the callbacks.
                activity.PassDetailsScreen(
                    info,
                    pass,
                    message,
                    busy,
                    purchaseTime,
                    onIncrement,
                    onPair,
                    onDialog,
                    onRetry,
                    onCancel,
                    onDispatch,
                    onActivity,
                    composer,
                    196672,
                )
                composer.p(false)
            }

            2 -> {
                composer.Z(-427661179)
                // Both fields are read as String each pass, and the casts throw if a holder
                // contains null or another type.
                val key = keyState.value as String
                val value = valueState.value as String
                val busy = StateAccess.readFlag(isPremium)
                composer.Z(-427653545)
                val keyChanged = composer.f(keyState)
                var rememberedKey = composer.N()
                if (keyChanged || rememberedKey === empty) {
                    // Tags 26, 27 and 28 mark the three TextStateUpdater sites. Each is bound to
                    // the holder it edits, so keyState is updated only through onKeyChange.
                    rememberedKey = TextStateUpdater(keyState, 26)
                    composer.k0(rememberedKey)
                }
                val onKeyChange = rememberedKey as (Any?) -> Unit
                composer.p(false)
                composer.Z(-427651107)
                val valueChanged = composer.f(valueState)
                var rememberedValue = composer.N()
                if (valueChanged || rememberedValue === empty) {
                    rememberedValue = TextStateUpdater(valueState, 27)
                    composer.k0(rememberedValue)
                }
                val onValueChange = rememberedValue as (Any?) -> Unit
                composer.p(false)
                composer.Z(-427648724)
                // Submit also depends on keyState and valueState. coroutineState, isPremium and
                // statusState are captured without being checked, and preferences is not involved.
                val submitChanged =
                    composer.h(navigator) or composer.h(viewModel) or composer.h(activity) or
                        composer.f(pendingState) or composer.f(contextState) or composer.f(resultState) or
                        composer.h(callbacks) or composer.f(keyState) or composer.f(valueState) or
                        composer.h(licenseRepository)
                var rememberedSubmit = composer.N()
                if (submitChanged || rememberedSubmit === empty) {
                    rememberedSubmit =
                        CredentialsSubmitAction(
                            activity,
                            keyState,
                            valueState,
                            contextState,
                            coroutineState,
                            licenseRepository,
                            navigator,
                            isPremium,
                            viewModel,
                            statusState,
                            callbacks,
                            pendingState,
                            resultState,
                        )
                    composer.k0(rememberedSubmit)
                }
                val onSubmit = rememberedSubmit as () -> Unit
                composer.p(false)
                // Credentials and code entry pass 0 as the last argument, while the home and pass
                // screens pass other values.
                activity.CredentialsScreen(key, value, busy, onKeyChange, onValueChange, onSubmit, composer, 0)
                composer.p(false)
            }

            3 -> {
                composer.Z(-427643398)
                // keyText is a separate holder from keyState, so text typed here does not change
                // the credentials screen's key field.
                val text = keyText.value as String
                val busy = StateAccess.readFlag(isPremium)
                composer.Z(-427638565)
                val textChanged = composer.f(keyText)
                var rememberedText = composer.N()
                if (textChanged || rememberedText === empty) {
                    rememberedText = TextStateUpdater(keyText, 28)
                    composer.k0(rememberedText)
                }
                val onTextChange = rememberedText as (Any?) -> Unit
                composer.p(false)
                composer.Z(-427635562)
                // keyText and upgradeState are added to the shared checks. dismissState and
                // coroutineState are captured by CodeSubmitAction but left out, so replacing only
                // them keeps the old action.
                val submitChanged =
                    composer.h(navigator) or composer.h(viewModel) or composer.h(activity) or
                        composer.f(pendingState) or composer.f(contextState) or composer.f(resultState) or
                        composer.h(callbacks) or composer.f(keyText) or composer.f(upgradeState) or
                        composer.h(licenseRepository)
                var rememberedSubmit = composer.N()
                if (submitChanged || rememberedSubmit === empty) {
                    rememberedSubmit =
                        CodeSubmitAction(
                            activity,
                            keyText,
                            upgradeState,
                            contextState,
                            dismissState,
                            coroutineState,
                            licenseRepository,
                            navigator,
                            isPremium,
                            viewModel,
                            statusState,
                            callbacks,
                            pendingState,
                            resultState,
                        )
                    composer.k0(rememberedSubmit)
                }
                val onSubmit = rememberedSubmit as () -> Unit
                composer.p(false)
                activity.CodeEntryScreen(text, busy, onTextChange, onSubmit, composer, 0)
                composer.p(false)
            }

            else -> throw vj.d.e(-427902152, composer, false)
        }
        // Reached after any of the four branches; for an unknown ordinal the else branch throws
        // the result of vj.d.e first, so this call is skipped.
        composer.p(true)
        // The Function4 contract returns Any?, so the rendered result is always reported as Unit.
        return Unit
    }
}
