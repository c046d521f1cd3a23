/*
 * Draws one of three settings screens from a single callable object, picking the screen by the
 * integer mode that its constructor sets. Each of the three constructors copies one screen's
 * activity, settings, coroutine scope and state holders into a shared set of fields, and several
 * fields hold different types depending on the screen. invoke reads mode, casts the fields back to
 * that screen's types, and then emits nodes and cached actions through the composer argument. The
 * GeoIP and notification branches build the same box, column and title-row frame before adding
 * their groups; the license branch emits a single button. The mapping between constructor
 * arguments and fields must stay in step with the casts in invoke.
 */
package ui

import androidx.compose.foundation.layout.FillElement
import callbacks.ActivityAction
import com.calreza.chute.GeoIpDatabaseActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import components.ActivityContent
import app.chute.core.DatabaseType
import app.chute.core.FileInfo
import dialogs.CustomUrlHandler
import app.license.LicenceService
import app.license.LicenseManager
import licensing.LicenseHelper
import navigation.BackPressAction
import sections.SettingsSectionContent
import settings.AppSettings
import util.isBusy
import util.labelFor
import widgets.MessageDialog

/**
 * Implements ci.e_2; invoke is its only method, and what it draws depends entirely on which
 * constructor built the instance.
 */
class SettingsScreenContent : ci.e_2 {
    // Selects the screen: 0 GeoIP databases, 1 license, 2 notification settings.
    val mode: Int
    /**
     * Declared as Any? because each constructor stores a different object here: a b.h0_2 for the
     * GeoIP and notification screens and a LicenceService for the license screen.
     */
    val backTarget: Any?
    val host: Any?
    val geoIpInfo: u0.v0_2
    /**
     * Holds AppSettings for the GeoIP and notification screens but the LicenseActivity itself for
     * the license screen; invoke casts it to match, and a mismatched cast throws
     * ClassCastException.
     */
    val store: Any?
    val geoIpBusy: u0.v0_2
    val geoIpEnabled: u0.v0_2
    val geoIpUrl: u0.v0_2
    val ipAsnBusy: u0.v0_2
    val ipAsnInfo: u0.v0_2
    val pickTarget: u0.v0_2
    val customUrlType: u0.v0_2
    val ipAsnEnabled: u0.v0_2
    val ipAsnUrl: u0.v0_2
    /**
     * Holds an mi.u_2 for the GeoIP and license screens but a u0.v0_2 for the notification screen,
     * which hands it on to NotificationEventsContent.
     */
    val scope: Any?
    val launcher: Any?

    constructor(
        dispatcher: b.h0_2,
        activity: NotificationSettingsActivity,
        geoIpInfo: u0.v0_2,
        settings: AppSettings,
        geoIpBusy: u0.v0_2,
        geoIpEnabled: u0.v0_2,
        geoIpUrl: u0.v0_2,
        ipAsnBusy: u0.v0_2,
        ipAsnInfo: u0.v0_2,
        pickTarget: u0.v0_2,
        customUrlType: u0.v0_2,
        ipAsnEnabled: u0.v0_2,
        ipAsnUrl: u0.v0_2,
        scopeState: u0.v0_2,
        launcherState: u0.v0_2,
    ) {
        // The notification-settings constructor stores every argument in the field of the same
        // meaning; scope and launcher receive u0.v0_2 values here rather than a scope and a
        // launcher.
        mode = 2
        this.backTarget = dispatcher
        this.host = activity
        this.geoIpInfo = geoIpInfo
        this.store = settings
        this.geoIpBusy = geoIpBusy
        this.geoIpEnabled = geoIpEnabled
        this.geoIpUrl = geoIpUrl
        this.ipAsnBusy = ipAsnBusy
        this.ipAsnInfo = ipAsnInfo
        this.pickTarget = pickTarget
        this.customUrlType = customUrlType
        this.ipAsnEnabled = ipAsnEnabled
        this.ipAsnUrl = ipAsnUrl
        this.scope = scopeState
        this.launcher = launcherState
    }

    /**
     * The GeoIP constructor is the only one that stores a c.l_2 in launcher, and
     * DatabasePickAction needs that launcher to pick either database.
     */
    constructor(
        activity: GeoIpDatabaseActivity,
        settings: AppSettings,
        scope: mi.u_2,
        launcher: c.l_2,
        dispatcher: b.h0_2,
        geoIpInfo: u0.v0_2,
        geoIpBusy: u0.v0_2,
        geoIpEnabled: u0.v0_2,
        geoIpUrl: u0.v0_2,
        ipAsnBusy: u0.v0_2,
        ipAsnInfo: u0.v0_2,
        pickTarget: u0.v0_2,
        customUrlType: u0.v0_2,
        ipAsnEnabled: u0.v0_2,
        ipAsnUrl: u0.v0_2,
    ) {
        mode = 0
        this.host = activity
        this.store = settings
        this.scope = scope
        this.launcher = launcher
        this.backTarget = dispatcher
        this.geoIpInfo = geoIpInfo
        this.geoIpBusy = geoIpBusy
        this.geoIpEnabled = geoIpEnabled
        this.geoIpUrl = geoIpUrl
        this.ipAsnBusy = ipAsnBusy
        this.ipAsnInfo = ipAsnInfo
        this.pickTarget = pickTarget
        this.customUrlType = customUrlType
        this.ipAsnEnabled = ipAsnEnabled
        this.ipAsnUrl = ipAsnUrl
    }

    /**
     * The license constructor reuses fields for unrelated objects: host gets licenseManager, store
     * gets the activity, backTarget gets licenceService, launcher gets licenseHelper, and ipAsnUrl
     * gets counterState. It has no geoIpUrl-style URL for IP/ASN.
     */
    constructor(
        activity: LicenseActivity,
        scope: mi.u_2,
        licenseManager: LicenseManager,
        licenceService: LicenceService,
        geoIpInfo: u0.v0_2,
        geoIpBusy: u0.v0_2,
        geoIpEnabled: u0.v0_2,
        geoIpUrl: u0.v0_2,
        ipAsnBusy: u0.v0_2,
        ipAsnInfo: u0.v0_2,
        pickTarget: u0.v0_2,
        customUrlType: u0.v0_2,
        ipAsnEnabled: u0.v0_2,
        counterState: u0.a1_2,
        licenseHelper: LicenseHelper,
    ) {
        mode = 1
        this.geoIpInfo = geoIpInfo
        this.geoIpBusy = geoIpBusy
        this.geoIpEnabled = geoIpEnabled
        this.scope = scope
        // The mode-1 branch of invoke reads host as LicenseManager and store as LicenseActivity,
        // so these two assignments must not be swapped with the other constructors' layout.
        this.host = licenseManager
        this.store = activity
        this.geoIpUrl = geoIpUrl
        this.ipAsnBusy = ipAsnBusy
        this.ipAsnInfo = ipAsnInfo
        this.launcher = licenseHelper
        this.backTarget = licenceService
        this.pickTarget = pickTarget
        this.customUrlType = customUrlType
        this.ipAsnEnabled = ipAsnEnabled
        // ipAsnUrl is declared as u0.v0_2 but receives a u0.a1_2 here; the mode-1 branch casts it
        // back to u0.a1_2 before passing it on.
        this.ipAsnUrl = counterState
    }

    /**
     * Returns unit on every path. changedFlags must be a Number and composerArg must be a u0.p_2,
     * or the casts throw.
     */
    override fun invoke(composerArg: Any?, changedFlags: Any?): Any? {
        val mode = this.mode
        val pickTarget = this.pickTarget
        val shape: h9.b0_2 = n1.d0_2.a
        val unit: nh.x_2 = nh.x_2.a
        // The value read back from composer.N() is compared by identity with this object; a match
        // forces the cached action to be rebuilt even when no input reports a change.
        val empty: u0.r0_2 = u0.l_2.a
        val store = this.store
        val launcher = this.launcher
        val scope = this.scope
        val host = this.host
        val backTarget = this.backTarget
        // Any mode other than 0 or 1 falls into the notification branch, although only the value 2
        // is set by a constructor.
        when (mode) {
            0 -> {
                val composer = composerArg as u0.p_2
                // Only the low two bits of the flags are tested. For example, flags 6 gives 6 and
                // 3 = 2 and may take the composer.T() path when composer.C() is true, while flags
                // 7 gives 3 and always draws.
                if (((changedFlags as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    val fill: FillElement = androidx.compose.foundation.layout.d.c
                    val colorsLocal: u0.j2_2 = r0.b1_2.a
                    val rootModifier: g1.r_2 =
                        androidx.compose.foundation.a_2.b(fill, (composer.j(colorsLocal) as r0.z0_2).n, shape)
                    // These casts rely on the GeoIP constructor's field layout, so this branch
                    // works only for instances built by that constructor.
                    val activity = host as GeoIpDatabaseActivity
                    val settings = store as AppSettings
                    val coroutineScope = scope as mi.u_2
                    val pickLauncher = launcher as c.l_2
                    val dispatcher = backTarget as b.h0_2

                    // Root box node
                    val boxPolicy: c2.i0_2 = z.o_2.d(g1.c_2.a, false)
                    // The hash is read before the node is created and later compared against
                    // composer.N(), so this call must stay ahead of composer.d0().
                    val boxHash = u0.b_2.r(composer)
                    val boxLocals: u0.g1_2 = composer.l()
                    val boxModifier: g1.r_2 = g1.a_2.c(rootModifier, composer)
                    val nodeFactory: e2.i = e2.j.b
                    composer.d0()
                    // composer.R picks between composer.k with the shared node factory and
                    // composer.n0(); the same pattern repeats for the column and the row.
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    val setPolicy: e2.h_2 = e2.j.f
                    u0.b_2.z(setPolicy, boxPolicy, composer)
                    val setLocals: e2.h_2 = e2.j.e
                    u0.b_2.z(setLocals, boxLocals, composer)
                    val setHash: e2.h_2 = e2.j.g
                    // q.f0_2.v is called when composer.R is set or when the value read back
                    // differs from boxHash; otherwise the stored hash is left alone.
                    if (composer.R || composer.N() != boxHash) {
                        q.f0_2.v(boxHash, composer, boxHash, setHash)
                    }
                    val setModifier: e2.h_2 = e2.j.d
                    u0.b_2.z(setModifier, boxModifier, composer)

                    // Scrollable column node
                    val columnModifier: g1.r_2 = b9.w_2.c(
                        androidx.compose.foundation.layout.c_2.l(z.d.n(fill), 8f, 0.0f, 2),
                        b9.w_2.b(composer), true
                    )
                    // The column is given 8f of padding from fill and then passed through b9.w_2.c
                    // with b9.w_2.b(composer) and true. Its policy comes from z.k_2.c and
                    // g1.c_2.n.
                    val columnPolicy: z.r_2 = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                    val columnHash = u0.b_2.r(composer)
                    val columnLocals: u0.g1_2 = composer.l()
                    val columnNodeModifier: g1.r_2 = g1.a_2.c(columnModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setPolicy, columnPolicy, composer)
                    u0.b_2.z(setLocals, columnLocals, composer)
                    if (composer.R || composer.N() != columnHash) {
                        q.f0_2.v(columnHash, composer, columnHash, setHash)
                    }
                    u0.b_2.z(setModifier, columnNodeModifier, composer)

                    // Title row node
                    val modifier: g1.o_2 = g1.o_2.a
                    // The row width comes from d.c(modifier, 1.0f) and is combined with 56f. Its
                    // children are laid out with g1.c_2.l as the cross-axis alignment.
                    val rowModifier: g1.r_2 = androidx.compose.foundation.layout.d.e(
                        androidx.compose.foundation.layout.d.c(modifier, 1.0f), 56f
                    )
                    val centerVertically: g1.i = g1.c_2.l
                    val rowPolicy: z.f1_2 = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
                    val rowHash = u0.b_2.r(composer)
                    val rowLocals: u0.g1_2 = composer.l()
                    val rowNodeModifier: g1.r_2 = g1.a_2.c(rowModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setPolicy, rowPolicy, composer)
                    u0.b_2.z(setLocals, rowLocals, composer)
                    if (composer.R || composer.N() != rowHash) {
                        q.f0_2.v(rowHash, composer, rowHash, setHash)
                    }
                    u0.b_2.z(setModifier, rowNodeModifier, composer)
                    composer.Z(145222085)
                    // The back action is rebuilt when composer.h(dispatcher) is true or when
                    // nothing usable is stored yet. Otherwise the object stored by composer.k0 is
                    // reused between passes.
                    val dispatcherChanged = composer.h(dispatcher)
                    var backAction = composer.N()
                    if (dispatcherChanged || backAction === empty) {
                        // Code 8 here and code 10 in the notification branch are the only
                        // difference between the two screens' back actions.
                        backAction = BackPressAction(dispatcher, 8)
                        composer.k0(backAction)
                    }
                    val onBack = backAction as ci.a_2
                    composer.p(false)
                    // The back button gets the cached onBack and GeoIpScreenParts.backIcon. The
                    // third argument is the literal false.
                    r0.t3_2.f(onBack, null, false, null, GeoIpScreenParts.backIcon, composer, 196608)
                    val title = b9.r_2.b(R.string.set_geoip_database, composer)
                    val titleColor = (composer.j(colorsLocal) as r0.z0_2).o
                    val titleSize = b9.a7_2.f(24)
                    val titleWeight: t2.k_2 = t2.k_2.f
                    r0.x5_2.b(
                        title, androidx.compose.foundation.layout.c_2.n(modifier, 4f, 0.0f, 0.0f, 0.0f, 14),
                        titleColor, titleSize, titleWeight,
                        null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199728, 0, 131024
                    )
                    // This p(true) ends the title row opened earlier; the spacer below then sits
                    // directly in the column.
                    composer.p(true)
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, 12f), composer)

                    // GeoIP database group
                    val geoIpTitle = b9.r_2.b(R.string.geoip_group_geoip, composer)
                    // The state object itself, not its value, goes to DatabaseUpdateAction, while
                    // the unwrapped FileInfo? value goes to DatabaseScreen.
                    val geoIpInfoState = geoIpInfo
                    val geoIpInfoValue = geoIpInfoState.value as FileInfo?
                    val geoIpBusyState = geoIpBusy
                    val geoIpBusyValue = geoIpBusyState.value as Boolean
                    val geoIpEnabledValue = geoIpEnabled.value as Boolean
                    val geoIpUrlState = geoIpUrl
                    val geoIpUrlValue = geoIpUrlState.value as String
                    composer.Z(-1570193495)
                    // Uses or rather than ||, so both composer.h and composer.f run on every pass
                    // even when the first returns true.
                    val geoIpUpdateChanged = composer.h(coroutineScope) or composer.f(activity)
                    var geoIpUpdate = composer.N()
                    val ipAsnBusyState = this.ipAsnBusy
                    val ipAsnInfoState = ipAsnInfo
                    if (geoIpUpdateChanged || geoIpUpdate === empty) {
                        // Both update actions get both busy states and both info states; only the
                        // last argument differs, 0 for GeoIP and 1 for IP/ASN, and it selects
                        // which database the action works on.
                        geoIpUpdate = DatabaseUpdateAction(
                            coroutineScope, geoIpBusyState, ipAsnBusyState, activity,
                            geoIpInfoState, ipAsnInfoState, 0
                        )
                        composer.k0(geoIpUpdate)
                    }
                    val onGeoIpUpdate = geoIpUpdate as ci.a_2
                    composer.p(false)
                    composer.Z(-1570190542)
                    val geoIpLauncherChanged = composer.h(pickLauncher)
                    var geoIpPick = composer.N()
                    if (geoIpLauncherChanged || geoIpPick === empty) {
                        // Both pick actions share pickLauncher and pickTarget; the index 0 or 1 is
                        // all that tells the GeoIP pick apart from the IP/ASN pick.
                        geoIpPick = DatabasePickAction(pickLauncher, pickTarget, 0)
                        composer.k0(geoIpPick)
                    }
                    val onGeoIpPick = geoIpPick as ci.a_2
                    // q.f0_2.j with its key stands in for a separate composer.Z call followed by
                    // composer.N(); the composer.p(false) after the setter closes it.
                    var geoIpCustomUrl = q.f0_2.j(-1570183439, composer, false)
                    val customUrlTypeState = customUrlType
                    if (geoIpCustomUrl === empty) {
                        // Built only when the read-back equals empty, with no input check, so the
                        // setter keeps the customUrlTypeState it was first built with. Codes 21,
                        // 22 and 23 give three distinct setters on the same state.
                        geoIpCustomUrl = StateSetter(customUrlTypeState, 21)
                        composer.k0(geoIpCustomUrl)
                    }
                    val onGeoIpCustomUrl = geoIpCustomUrl as ci.a_2
                    composer.p(false)
                    // The trailing 12582912 is passed unchanged alongside the composer to both
                    // DatabaseScreen calls.
                    activity.DatabaseScreen(
                        geoIpTitle, geoIpInfoValue, geoIpBusyValue, geoIpEnabledValue, geoIpUrlValue,
                        onGeoIpUpdate, onGeoIpPick, onGeoIpCustomUrl, composer, 12582912
                    )

                    // IP/ASN database group
                    val ipAsnTitle = b9.r_2.b(R.string.geoip_group_ipasn, composer)
                    // These values are read after the GeoIP group has been drawn, so they reflect
                    // the states as of this point in the same pass.
                    val ipAsnInfoValue = ipAsnInfoState.value as FileInfo?
                    val ipAsnBusyValue = ipAsnBusyState.value as Boolean
                    val ipAsnEnabledValue = this.ipAsnEnabled.value as Boolean
                    val ipAsnUrlState = ipAsnUrl
                    val ipAsnUrlValue = ipAsnUrlState.value as String
                    composer.Z(-1570168983)
                    val ipAsnUpdateChanged = composer.h(coroutineScope) or composer.f(activity)
                    var ipAsnUpdate = composer.N()
                    // The IP/ASN update action is cached under its own key, -1570168983, so it
                    // never replaces the GeoIP action even though its inputs are identical.
                    if (ipAsnUpdateChanged || ipAsnUpdate === empty) {
                        ipAsnUpdate = DatabaseUpdateAction(
                            coroutineScope, geoIpBusyState, ipAsnBusyState, activity,
                            geoIpInfoState, ipAsnInfoState, 1
                        )
                        composer.k0(ipAsnUpdate)
                    }
                    val onIpAsnUpdate = ipAsnUpdate as ci.a_2
                    composer.p(false)
                    composer.Z(-1570166030)
                    val ipAsnLauncherChanged = composer.h(pickLauncher)
                    var ipAsnPick = composer.N()
                    if (ipAsnLauncherChanged || ipAsnPick === empty) {
                        ipAsnPick = DatabasePickAction(pickLauncher, pickTarget, 1)
                        composer.k0(ipAsnPick)
                    }
                    val onIpAsnPick = ipAsnPick as ci.a_2
                    var ipAsnCustomUrl = q.f0_2.j(-1570158927, composer, false)
                    if (ipAsnCustomUrl === empty) {
                        // The only difference from the GeoIP setter is code 22.
                        ipAsnCustomUrl = StateSetter(customUrlTypeState, 22)
                        composer.k0(ipAsnCustomUrl)
                    }
                    val onIpAsnCustomUrl = ipAsnCustomUrl as ci.a_2
                    composer.p(false)
                    activity.DatabaseScreen(
                        ipAsnTitle, ipAsnInfoValue, ipAsnBusyValue, ipAsnEnabledValue, ipAsnUrlValue,
                        onIpAsnUpdate, onIpAsnPick, onIpAsnCustomUrl, composer, 12582912
                    )
                    // The spacer after both groups uses 24f, twice the 12f spacer under the title;
                    // the following p(true) ends the column.
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, 24f), composer)
                    composer.p(true)

                    // Custom URL dialog, shown while a database type is selected
                    composer.Z(-786935504)
                    // The dialog depends only on customUrlType being non-null. Setting it to a
                    // DatabaseType opens the dialog, and the setters built from it are what change
                    // it.
                    if (customUrlTypeState.value as DatabaseType? != null) {
                        val type = (customUrlTypeState.value as DatabaseType?)!!
                        val dialogTitle = activity.getString(R.string.geoip_custom_url_title, activity.labelFor(type))
                        // Any type other than DatabaseType.GEOIP shows the IP/ASN URL, so a new
                        // DatabaseType would fall into the IP/ASN branch.
                        val dialogUrl = if (type == DatabaseType.GEOIP) {
                            geoIpUrlState.value as String
                        } else {
                            ipAsnUrlState.value as String
                        }
                        composer.Z(-786924173)
                        // The dismiss setter has no change check, because its only input is
                        // customUrlTypeState.
                        var dismissAction = composer.N()
                        if (dismissAction === empty) {
                            dismissAction = StateSetter(customUrlTypeState, 23)
                            composer.k0(dismissAction)
                        }
                        val onDismiss = dismissAction as ci.a_2
                        composer.p(false)
                        composer.Z(-786921540)
                        // The confirm handler is rebuilt when type, settings or activity changes.
                        // The URL states and customUrlTypeState it also receives are not part of
                        // this check.
                        val confirmChanged = composer.f(type) or composer.h(settings) or composer.f(activity)
                        var confirmAction = composer.N()
                        if (confirmChanged || confirmAction === empty) {
                            // The handler gets both URL states and the type state, so it can act
                            // on whichever URL matches type and then change customUrlType.
                            confirmAction = CustomUrlHandler(
                                type, settings, activity, geoIpUrlState, ipAsnUrlState, customUrlTypeState
                            )
                            composer.k0(confirmAction)
                        }
                        val onConfirm = confirmAction as ci.c_2
                        composer.p(false)
                        // The dialog gets a ci.a_2 for dismiss and a ci.c_2 for confirm; the two
                        // are different callable types, so they cannot be swapped.
                        activity.ProviderNotice(dialogTitle, dialogUrl, onDismiss, onConfirm, composer, 384)
                    }
                    composer.p(false)
                    // The message dialog is emitted on every pass, outside the customUrlType
                    // check; what it shows is driven by activity.messageState.
                    val messageState: u0.d1_2 = activity.messageState
                    composer.Z(-786898188)
                    val activityChanged = composer.f(activity)
                    var messageDismiss = composer.N()
                    if (activityChanged || messageDismiss === empty) {
                        // Rebuilt only when composer.f(activity) reports a change or nothing is
                        // cached yet; code 14 is what ActivityAction receives here.
                        messageDismiss = ActivityAction(14, activity)
                        composer.k0(messageDismiss)
                    }
                    val onMessageDismiss = messageDismiss as ci.a_2
                    composer.p(false)
                    MessageDialog(
                        messageState, onMessageDismiss, null, GeoIpScreenParts.messageContent, composer, 3072, 4
                    )
                    // Ends the root box. After this, each of the three nodes opened with
                    // composer.d0 in this branch has one matching p(true).
                    composer.p(true)
                }
                // Reached whether the body was drawn or composer.T() was taken.
                return unit
            }
            1 -> {
                // In this branch store holds the LicenseActivity, as the license constructor set
                // it.
                val activity = store as LicenseActivity
                val composer = composerArg as u0.p_2
                if (((changedFlags as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    // The button is enabled exactly when isBusy(pickTarget) is false.
                    val enabled = !isBusy(pickTarget)
                    composer.Z(1992270784)
                    // Seven checks are joined with the non-short-circuit or, so every composer.f
                    // or composer.h call runs on each pass. The f calls take the state holders,
                    // and the h calls take the scope, manager and activity.
                    val firstChanged = composer.f(geoIpInfo) or composer.f(geoIpBusy) or composer.f(geoIpEnabled) or
                        composer.h(scope as mi.u_2) or composer.h(host as LicenseManager) or
                        composer.h(activity) or composer.f(geoIpUrl)
                    val ipAsnBusyState = this.ipAsnBusy
                    // Adds four more checks, eleven in all. customUrlType, pickTarget,
                    // ipAsnEnabled and counterState reach the action without being part of the
                    // check.
                    val inputsChanged = firstChanged or composer.f(ipAsnBusyState) or composer.f(ipAsnInfo) or
                        composer.h(launcher as LicenseHelper) or composer.h(backTarget as LicenceService)
                    val licenceService = backTarget as LicenceService
                    val coroutineScope = scope as mi.u_2
                    val licenseManager = host as LicenseManager
                    val licenseHelper = launcher as LicenseHelper
                    // ipAsnUrl holds counterState only in this mode; the other branches read it as
                    // a URL state.
                    val counterState = ipAsnUrl as u0.a1_2
                    var action = composer.N()
                    if (inputsChanged || action === empty) {
                        // CustomUrlSaveAction receives fifteen arguments in a fixed order that
                        // mixes license objects with state holders. Reordering them here without
                        // changing its constructor would pass the wrong holders.
                        action = CustomUrlSaveAction(
                            activity, coroutineScope, licenseManager, licenceService, customUrlType,
                            geoIpInfo, geoIpBusy, geoIpEnabled, this.pickTarget, this.ipAsnEnabled,
                            geoIpUrl, ipAsnBusyState, ipAsnInfo, counterState, licenseHelper
                        )
                        composer.k0(action)
                    }
                    val onClick = action as ci.a_2
                    composer.p(false)
                    // Only onClick, enabled and LicenseScreenParts.buttonContent vary; 805306368
                    // and 506 are passed unchanged.
                    r0.t3_2.i(
                        onClick, null, enabled, null, null, null,
                        LicenseScreenParts.buttonContent, composer, 805306368, 506
                    )
                }
                return unit
            }
            else -> {
                // This branch repeats the GeoIP frame of box, column and title row, but fills it
                // with notification groups instead of database groups.
                val composer = composerArg as u0.p_2
                if (((changedFlags as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    val fill: FillElement = androidx.compose.foundation.layout.d.c
                    val colorsLocal: u0.j2_2 = r0.b1_2.a
                    val rootModifier: g1.r_2 =
                        androidx.compose.foundation.a_2.b(fill, (composer.j(colorsLocal) as r0.z0_2).n, shape)
                    // These casts follow the notification constructor, where scope and launcher
                    // hold u0.v0_2 values instead of a scope and a launcher.
                    val dispatcher = backTarget as b.h0_2
                    val activity = host as NotificationSettingsActivity
                    val settings = store as AppSettings
                    // scopeState and launcherState are not used by this branch itself; they go
                    // only to NotificationEventsContent.
                    val scopeState = scope as u0.v0_2
                    val launcherState = launcher as u0.v0_2

                    // Root box node
                    val boxPolicy: c2.i0_2 = z.o_2.d(g1.c_2.a, false)
                    val boxHash = u0.b_2.r(composer)
                    val boxLocals: u0.g1_2 = composer.l()
                    val boxModifier: g1.r_2 = g1.a_2.c(rootModifier, composer)
                    val nodeFactory: e2.i = e2.j.b
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    val setPolicy: e2.h_2 = e2.j.f
                    u0.b_2.z(setPolicy, boxPolicy, composer)
                    val setLocals: e2.h_2 = e2.j.e
                    u0.b_2.z(setLocals, boxLocals, composer)
                    val setHash: e2.h_2 = e2.j.g
                    if (composer.R || composer.N() != boxHash) {
                        q.f0_2.v(boxHash, composer, boxHash, setHash)
                    }
                    val setModifier: e2.h_2 = e2.j.d
                    u0.b_2.z(setModifier, boxModifier, composer)

                    // Scrollable column node
                    val fillModifier: g1.r_2 = z.d.n(fill)
                    // The same 8f value pads both the column and the footer text.
                    val horizontalPadding = 8f
                    val columnModifier: g1.r_2 = b9.w_2.c(
                        androidx.compose.foundation.layout.c_2.l(fillModifier, horizontalPadding, 0.0f, 2),
                        b9.w_2.b(composer), true
                    )
                    val columnPolicy: z.r_2 = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                    val columnHash = u0.b_2.r(composer)
                    val columnLocals: u0.g1_2 = composer.l()
                    val columnNodeModifier: g1.r_2 = g1.a_2.c(columnModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setPolicy, columnPolicy, composer)
                    u0.b_2.z(setLocals, columnLocals, composer)
                    if (composer.R || composer.N() != columnHash) {
                        q.f0_2.v(columnHash, composer, columnHash, setHash)
                    }
                    u0.b_2.z(setModifier, columnNodeModifier, composer)

                    // Title row node
                    val modifier: g1.o_2 = g1.o_2.a
                    val rowModifier: g1.r_2 = androidx.compose.foundation.layout.d.e(
                        androidx.compose.foundation.layout.d.c(modifier, 1.0f), 56f
                    )
                    val centerVertically: g1.i = g1.c_2.l
                    val rowPolicy: z.f1_2 = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
                    val rowHash = u0.b_2.r(composer)
                    val rowLocals: u0.g1_2 = composer.l()
                    val rowNodeModifier: g1.r_2 = g1.a_2.c(rowModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setPolicy, rowPolicy, composer)
                    u0.b_2.z(setLocals, rowLocals, composer)
                    if (composer.R || composer.N() != rowHash) {
                        q.f0_2.v(rowHash, composer, rowHash, setHash)
                    }
                    u0.b_2.z(setModifier, rowNodeModifier, composer)
                    // Uses its own key, -899036708, instead of the GeoIP branch's key, and builds
                    // the back action with code 10.
                    composer.Z(-899036708)
                    val dispatcherChanged = composer.h(dispatcher)
                    var backAction = composer.N()
                    if (dispatcherChanged || backAction === empty) {
                        backAction = BackPressAction(dispatcher, 10)
                        composer.k0(backAction)
                    }
                    val onBack = backAction as ci.a_2
                    composer.p(false)
                    r0.t3_2.f(onBack, null, false, null, NotificationScreenParts.backIcon, composer, 196608)
                    val title = b9.r_2.b(R.string.set_notifications, composer)
                    val titleColor = (composer.j(colorsLocal) as r0.z0_2).o
                    val titleSize = b9.a7_2.f(24)
                    val titleWeight: t2.k_2 = t2.k_2.f
                    r0.x5_2.b(
                        title, androidx.compose.foundation.layout.c_2.n(modifier, 4f, 0.0f, 0.0f, 0.0f, 14),
                        titleColor, titleSize, titleWeight,
                        null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199728, 0, 131024
                    )
                    // Ends the title row, so the groups below are children of the column.
                    composer.p(true)
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, 12f), composer)
                    val geoIpInfoState = geoIpInfo
                    // The first group has no title argument and wraps ActivityContent with code 14
                    // and the geoIpInfo state, under key 981983608.
                    b9.z_2.d(
                        null, null,
                        c1.k_2.d(981983608, ActivityContent(activity, 14, geoIpInfoState), composer),
                        composer, 390, 2
                    )
                    // The footer uses size 12 and color field s, while the title uses size 24 with
                    // color field o and weight t2.k_2.f.
                    val footer = b9.r_2.b(R.string.notifset_footer, composer)
                    val footerColor = (composer.j(colorsLocal) as r0.z0_2).s
                    val footerSize = b9.a7_2.f(12)
                    r0.x5_2.b(
                        footer, androidx.compose.foundation.layout.c_2.l(modifier, horizontalPadding, 0.0f, 2),
                        footerColor, footerSize, null,
                        null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3120, 0, 131056
                    )
                    // The config group hands settings and four state holders to
                    // SettingsSectionContent with code 2, under key 412324463.
                    b9.z_2.d(
                        b9.r_2.b(R.string.notifset_group_config, composer), null,
                        c1.k_2.d(
                            412324463,
                            SettingsSectionContent(settings, geoIpBusy, geoIpInfoState, geoIpEnabled, geoIpUrl, 2),
                            composer
                        ),
                        composer, 384, 2
                    )
                    // The events group passes every remaining state holder, including both scope
                    // and launcher states, under key 514801456.
                    b9.z_2.d(
                        b9.r_2.b(R.string.notifset_group_events, composer), null,
                        c1.k_2.d(
                            514801456,
                            NotificationEventsContent(
                                settings, this.ipAsnBusy, geoIpInfoState, ipAsnInfo, this.pickTarget,
                                customUrlType, this.ipAsnEnabled, ipAsnUrl, scopeState, launcherState
                            ),
                            composer
                        ),
                        composer, 384, 2
                    )
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, 24f), composer)
                    // The first p(true) ends the column and the second ends the root box, matching
                    // the two remaining composer.d0 calls.
                    composer.p(true)
                    composer.p(true)
                }
                // Same shared result as the other branches.
                return unit
            }
        }
    }
}
