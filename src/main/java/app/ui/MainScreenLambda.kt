/*
 * Builds one of three composable bodies from a single Function3 class, and the kind field that
 * each constructor fixes decides which one: kind 0 is an import-source sheet with eight option
 * rows, kind 1 is the main screen with a wide and a narrow arrangement, and any other kind is a
 * group of eight notification switches. Every constructor stores its ten arguments in the same
 * shared slots (flagState, first, extra, second through eighth), and invoke casts them back
 * according to kind, so what a slot means depends only on which constructor ran. Click and toggle
 * objects are taken from composer.N() unless a change check, or the u0.l_2.a sentinel, calls for
 * building a new one.
 */
package app.ui

import config.SettingsStore
import androidx.compose.foundation.layout.FillElement
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import app.ui3.xb_2

// kind 0: 导入配置来源菜单；kind 1: 主界面内容；其他: 通知设置分组
class MainScreenLambda : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Constructor for the notification group. settingsStore goes to first and flagState backs the
     * first switch. flagState1 goes to extra, where invoke reads it as the master enabled flag.
     * flagState2 to flagState8 fill second to eighth in the order the switches are emitted.
     */
    constructor(
        settingsStore: SettingsStore,
        flagState: u0.v0_2,
        flagState1: u0.v0_2,
        flagState2: u0.v0_2,
        flagState3: u0.v0_2,
        flagState4: u0.v0_2,
        flagState5: u0.v0_2,
        flagState6: u0.v0_2,
        flagState7: u0.v0_2,
        flagState8: u0.v0_2
    ) {
        // kind 2 matches neither explicit case of the when in invoke, so it selects the else
        // branch; any value other than 0 and 1 would land there too.
        this.kind = 2
        this.first = settingsStore
        this.flagState = flagState
        this.extra = flagState1
        this.second = flagState2
        this.third = flagState3
        this.fourth = flagState4
        this.fifth = flagState5
        this.sixth = flagState6
        this.seventh = flagState7
        this.eighth = flagState8
    }

    /**
     * Set by whichever constructor ran and read once per invoke to choose the branch. The slots
     * below carry no useful static type, so kind is the only thing that tells invoke how to cast
     * them.
     */
    @kotlin.jvm.JvmField
    val kind: Int

    /**
     * Shared slot that holds the blank-configuration callback for kind 0, the panel state for kind
     * 1 and the SettingsStore for kind 2. invoke casts it per kind, so an object stored under the
     * wrong kind fails with ClassCastException at the cast.
     */
    @kotlin.jvm.JvmField
    val first: Any?

    @kotlin.jvm.JvmField
    val flagState: u0.v0_2

    /**
     * Holds the add-subscription callback for kind 0, the MainActivity for kind 1 and the master
     * notifications flag for kind 2.
     */
    @kotlin.jvm.JvmField
    val extra: Any?

    @kotlin.jvm.JvmField
    val second: Any?

    @kotlin.jvm.JvmField
    val third: Any?

    @kotlin.jvm.JvmField
    val fourth: Any?

    @kotlin.jvm.JvmField
    val fifth: Any?

    @kotlin.jvm.JvmField
    val sixth: Any?

    @kotlin.jvm.JvmField
    val seventh: Any?

    @kotlin.jvm.JvmField
    val eighth: Any?

    constructor(  // kind==0, 导入配置来源选择菜单
        onBlankConfig: Function0<Unit>, onAddSubscription: Function0<Unit>, onImportLocalFile: Function0<Unit>,
        onImportClipboard: Function0<Unit>, onDownloadUrl: Function0<Unit>, onDownloadQr: Function0<Unit>,
        onWifiUpload: Function0<Unit>, onRemoteServer: Function0<Unit>, onDismiss: Function0<Unit>,
        flagState: u0.v0_2
    ) {
        // The eight option callbacks fill first, extra and second through seventh in menu order.
        // Rows are emitted in that same order, so moving an assignment here changes which label
        // runs which callback.
        this.kind = 0
        this.first = onBlankConfig
        this.extra = onAddSubscription
        this.second = onImportLocalFile
        this.third = onImportClipboard
        this.fourth = onDownloadUrl
        this.fifth = onDownloadQr
        this.sixth = onWifiUpload
        this.seventh = onRemoteServer
        // onDismiss is kept out of the option slots. invoke reads eighth only to hand it to the
        // click object of every row, so it never becomes a row of its own.
        this.eighth = onDismiss
        // flagState is not used to draw the sheet. It is only passed into each row's
        // SheetItemClick.
        this.flagState = flagState
    }
    /**
     * connectedState goes to flagState because invoke reads that slot as a Boolean to pick the
     * hint text and to drive the animated sections. statusText is the only plain String slot, and
     * the activity sits in extra.
     */
    constructor(
        connectedState: u0.v0_2, panelState: u0.a1_2, activity: MainActivity,
        profileName: u0.v0_2, statusText: String, counterState: u0.a1_2,
        buttonState: u0.v0_2, overlayState: u0.b1_2,
        overlayTarget: u0.b1_2, dialogVisible: u0.v0_2
    ) {
        this.kind = 1
        this.flagState = connectedState
        this.first = panelState
        this.extra = activity
        this.second = profileName
        this.third = statusText
        this.fourth = counterState
        this.fifth = buttonState
        this.sixth = overlayState
        this.seventh = overlayTarget
        this.eighth = dialogVisible
    }

    /**
     * Returns Unit on every path. receiver is cast to z.t_2 for kinds 0 and 2 and to z.q_2 for
     * kind 1, composerArg to u0.p_2, and changedArg must be a Number whose Int value holds the
     * change bits tested before each body.
     */
    override fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        when (kind) {
            0 -> {
                val sheetScope = receiver as z.t_2
                val composer = composerArg as u0.p_2
                val changed = (changedArg as Number).toInt()
                // The body is skipped when the change bits masked with 0x11 equal 16 and
                // composer.C() returns true. For example, changed = 16 gives 16 and 0x11 = 16, so
                // it may skip; changed = 17 gives 17, so the body runs.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    // Each pair joins a label read by dg.g_2.c from a string resource with the
                    // callback from the matching slot. The loop below walks this list in order, so
                    // the list order is the on-screen order.
                    val options = listOf(
                        Pair(dg.g_2.c(R.string.cfg_option_blank_configuration, composer), first as () -> Unit),
                        Pair(dg.g_2.c(R.string.cfg_option_add_subscription, composer), extra as () -> Unit),
                        Pair(dg.g_2.c(R.string.cfg_option_import_local_file, composer), second as () -> Unit),
                        Pair(dg.g_2.c(R.string.cfg_option_import_from_clipboard, composer), third as () -> Unit),
                        Pair(dg.g_2.c(R.string.cfg_option_download_url, composer), fourth as () -> Unit),
                        Pair(dg.g_2.c(R.string.cfg_option_download_qr, composer), fifth as () -> Unit),
                        Pair(dg.g_2.c(R.string.cfg_option_wifi_upload, composer), sixth as () -> Unit),
                        Pair(dg.g_2.c(R.string.cfg_option_remote_server, composer), seventh as () -> Unit)
                    )
                    // The title and the note are emitted once, before any row. Both take their
                    // color from the s field of the r0.y0_2 object that composer.j returns for
                    // r0.a1_2.a.
                    val title = dg.g_2.c(R.string.cfg_add_configuration_from, composer)
                    val colorSchemeLocal: u0.j2_2 = r0.a1_2.a
                    val titleColor = (composer.j(colorSchemeLocal) as r0.y0_2).s
                    val titleSize = e9.m0.b(13)
                    val fillWidth: FillElement = androidx.compose.foundation.layout.c_2.a
                    // topPadding goes into the title's modifier and, as the last value, into the
                    // note's modifier, so changing it affects both texts.
                    val topPadding = 10f
                    r0.v5_2.b(title, androidx.compose.foundation.layout.b_2.m(fillWidth, 0.0f, topPadding, 0.0f, 0.0f, 13), titleColor, titleSize,
                        null, null, 0L, a3.k_2(3), 0L, 0, false, 0, 0, null, composer, 3120, 0, 130544)
                    val note = dg.g_2.c(R.string.cfg_import_formats_note, composer)
                    val noteColor = (composer.j(colorSchemeLocal) as r0.y0_2).s
                    val noteSize = e9.m0.b(11)
                    // sidePadding is passed twice to the note's modifier and again to the closing
                    // spacer after the loop.
                    val sidePadding = 24f
                    r0.v5_2.b(note, androidx.compose.foundation.layout.b_2.l(fillWidth, sidePadding, 2f, sidePadding, topPadding), noteColor, noteSize, null, null,
                        0L, a3.k_2(3), 0L, 0, false, 0, 0, null, composer, 3072, 0, 130544)
                    // This composer.Z call is matched by the composer.p(false) after the loop, and
                    // every row adds its own balanced calls inside it.
                    composer.Z(-1014247150)
                    // onDismiss is cast once, outside the loop, and the same reference is given to
                    // every row's click object.
                    val onDismiss = eighth as () -> Unit
                    for (option in options) {
                        val label = option.first
                        val action = option.second
                        // A new row modifier is built for each option from c_2.a and 52f. Nothing
                        // is carried over from the previous row.
                        val rowModifier = androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 52f)
                        composer.Z(-642696869)
                        // Kotlin's `or` on Booleans does not short-circuit, so composer.f runs for
                        // both onDismiss and the row action. A new click object is needed when
                        // either reports true or when composer.N() returns the sentinel.
                        val invalid = composer.f(onDismiss) or composer.f(action)
                        var cachedClick = composer.N()
                        if (invalid || cachedClick === u0.l_2.a) {
                            // The row click is built from flagState, onDismiss and the row's own
                            // action. What it does with them is up to SheetItemClick. The new
                            // object is handed to composer.k0 so that a later pass can get it back
                            // from composer.N().
                            cachedClick = SheetItemClick(this.flagState, onDismiss, action)
                            composer.k0(cachedClick)
                        }
                        val onClick = cachedClick as () -> Unit
                        composer.p(false)
                        // The cached onClick goes in as the fifth argument of a_2.e, together with
                        // rowModifier. The result is what g1.a_2.c turns into the modifier applied
                        // to the row node.
                        val clickableRow = androidx.compose.foundation.a_2.e(rowModifier, false, null, null, onClick, 7)
                        val centerVertically: g1.i = g1.c_2.l
                        val rowPolicy = z.d1_2.a(z.k_2.e, centerVertically, composer, 54)
                        // keyHash is the hash of composer.S. It is compared with composer.N()
                        // further down to decide whether applyKeyHash runs.
                        val keyHash = java.lang.Long.hashCode(composer.S)
                        val localMap = composer.l()
                        val materialized = g1.a_2.c(clickableRow, composer)
                        val factory = e2.j.b
                        // composer.d0 here is paired with the composer.p(true) after the label.
                        // composer.R selects composer.k(factory) over composer.n0().
                        composer.d0()
                        if (composer.R) {
                            composer.k(factory)
                        } else {
                            composer.n0()
                        }
                        // The row policy, local map, key hash and materialized modifier are
                        // applied in this fixed order through the e2.j setters f, e, g and d. The
                        // key-hash step runs only when composer.R is true or composer.N() differs
                        // from keyHash.
                        u0.b_2.x(e2.j.f, rowPolicy, composer)
                        u0.b_2.x(e2.j.e, localMap, composer)
                        val setKeyHash = e2.j.g
                        if (composer.R || composer.N() != keyHash) {
                            q3.ComposeOutlines.applyKeyHash(keyHash, composer, keyHash, setKeyHash)
                        }
                        u0.b_2.x(e2.j.d, materialized, composer)
                        // Each row shows only its label, at e9.m0.b(16), with no modifier of its
                        // own. Clicks come from the row's modifier built above.
                        r0.v5_2.b(label, null, 0L, e9.m0.b(16), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                            3072, 0, 131062)
                        composer.p(true)
                    }
                    composer.p(false)
                    // A final spacer, built from g1.o_2.a and sidePadding, follows the last row.
                    z.d.d(androidx.compose.foundation.layout.c_2.d(g1.o_2.a, sidePadding), composer)
                }
            }

            // Main screen. It chooses between the wide arrangement, which returns early, and the
            // narrow arrangement that follows it.
            1 -> {
                val boxScope = receiver as z.q_2
                val composer = composerArg as u0.p_2
                val changed = (changedArg as Number).toInt()
                val panelState = this.first as u0.a1_2
                val dialogVisible = this.eighth as u0.v0_2
                val profileName: u0.i2 = this.second as u0.v0_2
                val activity = this.extra as MainActivity
                // suspendedSsid is read from the activity before the skip check. Its value is only
                // consulted later, in the wide branch, to build the notice.
                val suspendedSsid = activity.suspendedSsid
                // When (changed and 6) is 0, bit 4 or bit 2 is added according to
                // composer.f(boxScope), and the result is then masked with 0x13. For example,
                // changed = 16 with f false gives 18, which may skip. With f true it gives 20, and
                // 20 and 0x13 = 16, so the body runs.
                if (((if ((changed and 6) == 0) changed or (if (composer.f(boxScope)) 4 else 2) else changed) and 0x13) == 18 && composer.C()) {
                    composer.T()
                } else {
                    val maxWidth = boxScope.a()
                    // The wide arrangement needs two checks to pass: first that the width from
                    // boxScope.a() is at least ChuteTools.wideLayoutMinWidth. If either check
                    // fails, control falls through to the narrow arrangement.
                    val wideMinWidth = ChuteTools.wideLayoutMinWidth
                    val compare = java.lang.Float.compare(maxWidth, wideMinWidth)
                    val connected = this.flagState
                    val empty = u0.l_2.a
                    if (compare >= 0) {
                        val density = boxScope.a
                        val constraints = boxScope.b
                        // Second check: when b3.a_2.d(constraints) is false, the value compared is
                        // positive infinity, which is greater than any finite width, so the narrow
                        // arrangement is used. Otherwise density.F of b3.a_2.h(constraints) must
                        // not exceed boxScope.a().
                        if (java.lang.Float.compare(if (b3.a_2.d(constraints)) density.F(b3.a_2.h(constraints)) else Float.POSITIVE_INFINITY, boxScope.a()) <= 0) {
                            // 宽屏布局
                            composer.Z(1211596863)
                            val fillMax: FillElement = androidx.compose.foundation.layout.c_2.a
                            val statusText = this.third as String
                            val topArrangement = z.k_2.c
                            val columnPolicy = z.r_2.a(topArrangement, g1.c_2.n, composer, 0)
                            val keyHash = java.lang.Long.hashCode(composer.S)
                            val localMap = composer.l()
                            val materialized = g1.a_2.c(fillMax, composer)
                            val factory = e2.j.b
                            // This composer.d0 starts the outer column and is paired with the
                            // composer.p(true) after the first animated section. The factory and
                            // the four setters fetched here are reused for the two nested nodes
                            // below.
                            composer.d0()
                            if (composer.R) {
                                composer.k(factory)
                            } else {
                                composer.n0()
                            }
                            val setPolicy = e2.j.f
                            u0.b_2.x(setPolicy, columnPolicy, composer)
                            val setLocalMap = e2.j.e
                            u0.b_2.x(setLocalMap, localMap, composer)
                            val setKeyHash = e2.j.g
                            if (composer.R || composer.N() != keyHash) {
                                q3.ComposeOutlines.applyKeyHash(keyHash, composer, keyHash, setKeyHash)
                            }
                            val setModifier = e2.j.d
                            u0.b_2.x(setModifier, materialized, composer)
                            composer.Z(558104759)
                            // Each header action is rebuilt when composer.h(activity) reports true
                            // or when the sentinel comes back; otherwise the stored object is
                            // reused. Selectors 5 and 6 are fixed here and mean whatever
                            // MainActivityAction gives them.
                            val activityChanged1 = composer.h(activity)
                            var cachedHeaderFirst = composer.N()
                            if (activityChanged1 || cachedHeaderFirst === empty) {
                                cachedHeaderFirst = MainActivityAction(activity, 5)
                                composer.k0(cachedHeaderFirst)
                            }
                            val headerFirstAction = cachedHeaderFirst as () -> Unit
                            composer.p(false)
                            composer.Z(558106870)
                            val activityChanged2 = composer.h(activity)
                            var cachedHeaderSecond = composer.N()
                            if (activityChanged2 || cachedHeaderSecond === empty) {
                                cachedHeaderSecond = MainActivityAction(activity, 6)
                                composer.k0(cachedHeaderSecond)
                            }
                            val headerSecondAction = cachedHeaderSecond as () -> Unit
                            composer.p(false)
                            // HeaderActions comes first in the column, followed by a spacer of the
                            // spacing value.
                            ChuteTools.HeaderActions(headerFirstAction, headerSecondAction, composer, 0)
                            val spacing = 12f
                            val modifierRoot = g1.o_2.a
                            z.d.d(androidx.compose.foundation.layout.c_2.d(modifierRoot, spacing), composer)
                            // profileName's value must be a String, because the cast fails on
                            // anything else, including null.
                            val profile = profileName.value as String
                            composer.Z(558116869)
                            val activityChanged3 = composer.h(activity)
                            var cachedProfileClick = composer.N()
                            if (activityChanged3 || cachedProfileClick === empty) {
                                // Selector 7 is used here, while the narrow arrangement uses 8 for
                                // its profile click, so the two arrangements can give different
                                // behavior.
                                cachedProfileClick = MainActivityAction(activity, 7)
                                composer.k0(cachedProfileClick)
                            }
                            val onProfileClick = cachedProfileClick as () -> Unit
                            composer.p(false)
                            ChuteTools.ProfileSelector(profile, onProfileClick, composer, 0)
                            composer.Z(558121735)
                            var cachedStatusClick = composer.N()
                            // Unlike the activity-based actions, this one has no change check. The
                            // first StateAction built from dialogVisible stays in place as long as
                            // composer.N() keeps returning it.
                            if (cachedStatusClick === empty) {
                                cachedStatusClick = StateAction(dialogVisible, 26)
                                composer.k0(cachedStatusClick)
                            }
                            val onStatusClick = cachedStatusClick as () -> Unit
                            composer.p(false)
                            ChuteTools.StatusLabel(statusText, onStatusClick, 0.0f, composer, 48, 4)
                            z.d.d(androidx.compose.foundation.layout.c_2.d(modifierRoot, spacing), composer)
                            // Notice precedence: a non-null suspendedSsid wins; otherwise
                            // pausedByNetwork, which must be a Boolean, chooses the paused text;
                            // otherwise the notice is null.
                            val notice: String?
                            if (suspendedSsid.value != null) {
                                composer.Z(558130647)
                                val ssid = suspendedSsid.value as String?
                                notice = dg.g_2.d(R.string.main_suspended_by_ssid,
                                    arrayOf<Any>(ssid ?: ""), composer)
                                composer.p(false)
                            } else if (activity.pausedByNetwork.value as Boolean) {
                                // groupedString receives its own number and the composer, the same
                                // way the other two branches place their Z and p calls around
                                // their work.
                                notice = app.background.StringOutlines.groupedString(composer, 558139316, R.string.main_paused_by_network, composer, false)
                            } else {
                                // Even with no notice, this branch emits a Z and p(false) pair, so
                                // each of the three branches makes the same structure of calls.
                                composer.Z(122543512)
                                composer.p(false)
                                notice = null
                            }
                            ChuteTools.NetworkNotice(notice, composer, 0)
                            // The first animated section turns on connected and holds a
                            // MainContentLambda built from panelState, selector 7 and the
                            // activity.
                            androidx.compose.animation.b_2.b(connected.value as Boolean, null, s.a0_2.a(null, 3),
                                s.a0_2.b(null, 3), null, c1.k_2.d(1185925007, MainContentLambda(panelState, 7, activity), composer), composer,
                                1600518)
                            // Matches the composer.d0 that started the outer column. Everything
                            // after this belongs to the button column and the overlay.
                            composer.p(true)
                            // The width check above means the numerator is not negative when
                            // boxScope.a() returns the same width. For example, a width of
                            // wideMinWidth plus half of wideLayoutWidthSpan gives 0.5. xb_2.e gets
                            // the bounds 0 and 1.
                            val fraction = xb_2.e((boxScope.a() - wideMinWidth) / ChuteTools.wideLayoutWidthSpan, 0.0f, 1.0f)
                            val buttonSizeNarrow = ChuteTools.powerButtonSizeNarrow
                            // buttonSize and accentSize are both derived from the same fraction.
                            // lerp gets the wide size, the narrow size, the fraction and the
                            // narrow size again.
                            val buttonSize = q3.ComposeOutlines.lerp(ChuteTools.powerButtonSizeWide, buttonSizeNarrow, fraction, buttonSizeNarrow)
                            val accentSizeNarrow = ChuteTools.accentSizeNarrow
                            val accentSize = q3.ComposeOutlines.lerp(ChuteTools.accentSizeWide, accentSizeNarrow, fraction, accentSizeNarrow)
                            val centerStartBias = g1.j(0.0f, 0.5f)
                            val boxScopeInstance = androidx.compose.foundation.layout.a_2.a
                            val alignedColumn = boxScopeInstance.a(fillMax, centerStartBias)
                            val centerHorizontally: g1.h_2 = g1.c_2.p
                            val counterState = this.fourth as u0.a1_2
                            val buttonState = this.fifth as u0.v0_2
                            // The button column is a second node, aligned by boxScopeInstance.a
                            // with centerStartBias. It reuses the factory and setters of the outer
                            // column, and its hash check follows the same rule.
                            val buttonColumnPolicy = z.r_2.a(topArrangement, centerHorizontally, composer, 48)
                            val buttonColumnHash = java.lang.Long.hashCode(composer.S)
                            val buttonColumnLocals = composer.l()
                            val buttonColumnModifier = g1.a_2.c(alignedColumn, composer)
                            // This d0 is paired with the second of the two composer.p(true) calls
                            // after the power button.
                            composer.d0()
                            if (composer.R) {
                                composer.k(factory)
                            } else {
                                composer.n0()
                            }
                            u0.b_2.x(setPolicy, buttonColumnPolicy, composer)
                            u0.b_2.x(setLocalMap, buttonColumnLocals, composer)
                            if (composer.R || composer.N() != buttonColumnHash) {
                                q3.ComposeOutlines.applyKeyHash(buttonColumnHash, composer, buttonColumnHash, setKeyHash)
                            }
                            u0.b_2.x(setModifier, buttonColumnModifier, composer)
                            // The hint depends only on connected: disconnect text when true, start
                            // text when false. Each call passes its own number.
                            val hint = if (connected.value as Boolean)
                                app.background.StringOutlines.groupedString(composer, 125777278, R.string.main_tap_to_disconnect, composer, false)
                            else
                                app.background.StringOutlines.groupedString(composer, 125909183, R.string.main_tap_to_start_vpn, composer, false)
                            // The hint color comes from a fixed literal through n1.d0_2.e rather
                            // than from the color scheme that the sheet texts use.
                            val hintColor = n1.d0_2.e(3439329279L)
                            val hintSize = e9.m0.b(13)
                            r0.v5_2.b(hint, androidx.compose.foundation.layout.b_2.m(modifierRoot, 0.0f, 0.0f, 0.0f, 14f, 7), hintColor,
                                hintSize, null, null, 0L, a3.k_2(3), 0L, 0, false, 0, 0, null, composer, 3504, 0,
                                130544)
                            // An inner box holds the accented section and the power button. Its
                            // composer.d0 is paired with the first composer.p(true) after the
                            // button.
                            val boxPolicy = z.o_2.d(g1.c_2.e, false)
                            val boxHash = java.lang.Long.hashCode(composer.S)
                            val boxLocals = composer.l()
                            val boxModifier = g1.a_2.c(fillMax, composer)
                            composer.d0()
                            if (composer.R) {
                                composer.k(factory)
                            } else {
                                composer.n0()
                            }
                            u0.b_2.x(setPolicy, boxPolicy, composer)
                            u0.b_2.x(setLocalMap, boxLocals, composer)
                            if (composer.R || composer.N() != boxHash) {
                                q3.ComposeOutlines.applyKeyHash(boxHash, composer, boxHash, setKeyHash)
                            }
                            u0.b_2.x(setModifier, boxModifier, composer)
                            // The second animated section also turns on connected and holds
                            // ScaledContent built from accentSize and the same connected state.
                            androidx.compose.animation.b_2.c(connected.value as Boolean, null, s.a0_2.a(null, 3),
                                s.a0_2.b(null, 3), null, c1.k_2.d(-1202592974, ScaledContent(accentSize, connected), composer), composer,
                                200064, 18)
                            composer.Z(-371624257)
                            var cachedAnimatable = composer.N()
                            // The animatable starts at 0.0f. It is built only when the sentinel
                            // comes back, with no change check, so it is kept across passes.
                            if (cachedAnimatable === empty) {
                                cachedAnimatable = t.d.a(0.0f)
                                composer.k0(cachedAnimatable)
                            }
                            val animatable = cachedAnimatable as t.c_2
                            composer.p(false)
                            // The counter value is read here and passed together with the effect
                            // to u0.b_2.f. The effect object is rebuilt only when
                            // composer.h(animatable) reports true or the sentinel comes back.
                            val counter = counterState.g()
                            composer.Z(-371620170)
                            val animatableChanged = composer.h(animatable)
                            var cachedEffect = composer.N()
                            if (animatableChanged || cachedEffect === empty) {
                                cachedEffect = app.background.LaunchedEffectBlock(counterState, animatable, null, 7)
                                composer.k0(cachedEffect)
                            }
                            val effect = cachedEffect as Function2<Any?, Any?, Any?>
                            composer.p(false)
                            u0.b_2.f(effect, counter, composer)
                            val sizedButton = androidx.compose.foundation.layout.c_2.j(modifierRoot, buttonSize)
                            composer.Z(-371592430)
                            val animatableChanged2 = composer.h(animatable)
                            var cachedOffset = composer.N()
                            if (animatableChanged2 || cachedOffset === empty) {
                                // The offset block reads the same animatable the effect was given,
                                // and b_2.g applies that block to the sized button modifier.
                                cachedOffset = AnimatableOffset(animatable, 0)
                                composer.k0(cachedOffset)
                            }
                            val offsetBlock = cachedOffset as Function1<Any?, Any?>
                            composer.p(false)
                            val buttonModifier = androidx.compose.foundation.layout.b_2.g(sizedButton, offsetBlock)
                            composer.Z(-371582280)
                            val activityChanged4 = composer.h(activity)
                            var cachedPowerChange = composer.N()
                            if (activityChanged4 || cachedPowerChange === empty) {
                                // Selector 4 is the wide power callback. The narrow arrangement
                                // builds MainActivityCallback with 3 instead.
                                cachedPowerChange = MainActivityCallback(activity, 4)
                                composer.k0(cachedPowerChange)
                            }
                            val onPowerChange = cachedPowerChange as Function1<Any?, Any?>
                            composer.p(false)
                            // PowerButton gets connected and buttonState directly, not values read
                            // from them, along with the cached callback.
                            app.ui3.PowerButtons.PowerButton(buttonModifier, connected, buttonState, onPowerChange, composer, 432)
                            // The inner box's node ends first, then the button column's, which is
                            // the reverse of the order in which they started.
                            composer.p(true)
                            composer.p(true)
                            // The third animated section, aligned through boxScopeInstance with
                            // g1.c_2.h, uses the sixth and seventh slots as u0.b1_2 states inside
                            // a MainContentLambda with selector 6.
                            androidx.compose.animation.b_2.c(connected.value as Boolean, boxScopeInstance.a(modifierRoot, g1.c_2.h),
                                s.a0_2.a(null, 3), s.a0_2.b(null, 3), null,
                                c1.k_2.d(412469701, MainContentLambda(this.sixth as u0.b1_2, 6, this.seventh as u0.b1_2), composer), composer,
                                200064, 16)
                            composer.p(false)
                            // Returning here skips the narrow code below. The narrow arrangement
                            // runs only when one of the two width checks fails.
                            return Unit
                        }
                    }
                    // 窄屏布局
                    composer.Z(1210122100)
                    // panel and panelState are the same slot, first, read twice. CompactLayout
                    // receives panel, and the callback below is built from panelState.
                    val panel = this.first as u0.a1_2
                    composer.Z(1424514576)
                    val activityChanged1 = composer.h(activity)
                    var cachedPanelChange = composer.N()
                    if (activityChanged1 || cachedPanelChange === empty) {
                        // The panel callback captures panelState as well as the activity, but it
                        // is rebuilt only on the activity check or the sentinel.
                        cachedPanelChange = ActivityCallback(panelState, activity, 0)
                        composer.k0(cachedPanelChange)
                    }
                    val onPanelChange = cachedPanelChange as Function1<Any?, Any?>
                    composer.p(false)
                    val profile = profileName.value as String
                    composer.Z(1424520134)
                    val activityChanged2 = composer.h(activity)
                    var cachedProfileClick = composer.N()
                    if (activityChanged2 || cachedProfileClick === empty) {
                        cachedProfileClick = MainActivityAction(activity, 8)
                        composer.k0(cachedProfileClick)
                    }
                    val onProfileClick = cachedProfileClick as () -> Unit
                    composer.p(false)
                    val statusText = this.third as String
                    composer.Z(1424524616)
                    var cachedStatusClick = composer.N()
                    if (cachedStatusClick === empty) {
                        // Same dialogVisible state as the wide arrangement, but with selector 27
                        // instead of 26, and likewise built only once.
                        cachedStatusClick = StateAction(dialogVisible, 27)
                        composer.k0(cachedStatusClick)
                    }
                    val onStatusClick = cachedStatusClick as () -> Unit
                    composer.p(false)
                    composer.Z(1424527192)
                    val activityChanged3 = composer.h(activity)
                    var cachedAction9 = composer.N()
                    if (activityChanged3 || cachedAction9 === empty) {
                        // Actions 9, 10, 11 and 4 each follow the rule used above: rebuilt when
                        // composer.h(activity) reports true or when the sentinel comes back.
                        cachedAction9 = MainActivityAction(activity, 9)
                        composer.k0(cachedAction9)
                    }
                    val activityAction9 = cachedAction9 as () -> Unit
                    composer.p(false)
                    composer.Z(1424529175)
                    val activityChanged4 = composer.h(activity)
                    var cachedAction10 = composer.N()
                    if (activityChanged4 || cachedAction10 === empty) {
                        cachedAction10 = MainActivityAction(activity, 10)
                        composer.k0(cachedAction10)
                    }
                    val activityAction10 = cachedAction10 as () -> Unit
                    composer.p(false)
                    composer.Z(1424531356)
                    val activityChanged5 = composer.h(activity)
                    var cachedAction11 = composer.N()
                    if (activityChanged5 || cachedAction11 === empty) {
                        cachedAction11 = MainActivityAction(activity, 11)
                        composer.k0(cachedAction11)
                    }
                    val activityAction11 = cachedAction11 as () -> Unit
                    composer.p(false)
                    composer.Z(1424533593)
                    val activityChanged6 = composer.h(activity)
                    var cachedAction4 = composer.N()
                    if (activityChanged6 || cachedAction4 === empty) {
                        cachedAction4 = MainActivityAction(activity, 4)
                        composer.k0(cachedAction4)
                    }
                    val activityAction4 = cachedAction4 as () -> Unit
                    composer.p(false)
                    composer.Z(1424535642)
                    val activityChanged7 = composer.h(activity)
                    var cachedPowerChange = composer.N()
                    if (activityChanged7 || cachedPowerChange === empty) {
                        cachedPowerChange = MainActivityCallback(activity, 3)
                        composer.k0(cachedPowerChange)
                    }
                    val onPowerChange = cachedPowerChange as Function1<Any?, Any?>
                    composer.p(false)
                    // CompactLayout receives every narrow callback, and the fourth to seventh
                    // slots are cast at the call itself. A slot of the wrong type fails here
                    // rather than inside CompactLayout.
                    ChuteTools.CompactLayout(connected, panel, onPanelChange, profile, onProfileClick, statusText, onStatusClick, activityAction9,
                        activityAction10, activityAction11, activityAction4, onPowerChange, this.fourth as u0.a1_2, this.fifth as u0.v0_2,
                        this.sixth as u0.b1_2, this.seventh as u0.b1_2, androidx.compose.foundation.layout.c_2.b, composer,
                        1572918)
                    composer.p(false)
                }
            }

            else -> {
                // Notification group: the master flag sits in extra, and the eight switch states
                // run from flagState through eighth in display order.
                val groupScope = receiver as z.t_2
                val composer = composerArg as u0.p_2
                val changed = (changedArg as Number).toInt()
                val tailscaleEvents = this.eighth as u0.v0_2
                val exitIpChanged = this.seventh as u0.v0_2
                val networkChanged = this.sixth as u0.v0_2
                val policyGroupSwitch = this.fifth as u0.v0_2
                val configUpdateFailed = this.fourth as u0.v0_2
                val trafficSurge = this.third as u0.v0_2
                val proxyNodeUnavailable = this.second as u0.v0_2
                val notificationsEnabled = this.extra as u0.v0_2
                val settingsStore = this.first as SettingsStore
                // Same skip rule as the import sheet: the body is skipped when the bits masked
                // with 0x11 equal 16 and composer.C() returns true.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val massFailureTitle = dg.g_2.c(R.string.notifset_mass_connection_failure, composer)
                    // The first switch is backed by flagState, the one slot that the kind-2
                    // constructor does not fill from flagState1 to flagState8.
                    val massFailure = this.flagState
                    val massFailureChecked = massFailure.value as Boolean
                    // Only this switch takes its enabled value from
                    // NotificationSettings.readEnabled. The other seven cast
                    // notificationsEnabled.value to Boolean directly, so a change to readEnabled
                    // affects this switch alone.
                    val massFailureEnabled = NotificationSettings.readEnabled(notificationsEnabled)
                    composer.Z(-898908816)
                    val storeChanged1 = composer.h(settingsStore)
                    var cachedToggle1 = composer.N()
                    // The sentinel is fetched after the first composer.N() call, and it is then
                    // shared by all eight cache checks.
                    val empty = u0.l_2.a
                    // Each toggle is rebuilt when composer.h(settingsStore) reports true or when
                    // the sentinel comes back. The selectors run 8 to 15 in the same order as the
                    // switches.
                    if (storeChanged1 || cachedToggle1 === empty) {
                        cachedToggle1 = SettingToggle(settingsStore, massFailure, 8)
                        composer.k0(cachedToggle1)
                    }
                    val onMassFailureToggle = cachedToggle1 as Function1<Any?, Any?>
                    composer.p(false)
                    // SwitchItem argument order: 0, 48, toggle, title, null, composer, checked,
                    // enabled, false. The seven switches below repeat this order.
                    app.ui3.SettingsItems.SwitchItem(0, 48, onMassFailureToggle, massFailureTitle, null, composer, massFailureChecked, massFailureEnabled, false)
                    val proxyNodeTitle = dg.g_2.c(R.string.notifset_proxy_node_unavailable, composer)
                    val proxyNodeChecked = proxyNodeUnavailable.value as Boolean
                    // From here on, the master flag's raw value is passed as the enabled argument
                    // of each remaining switch.
                    val proxyNodeEnabled = notificationsEnabled.value as Boolean
                    composer.Z(-898891670)
                    val storeChanged2 = composer.h(settingsStore)
                    var cachedToggle2 = composer.N()
                    if (storeChanged2 || cachedToggle2 === empty) {
                        cachedToggle2 = SettingToggle(settingsStore, proxyNodeUnavailable, 9)
                        composer.k0(cachedToggle2)
                    }
                    val onProxyNodeToggle = cachedToggle2 as Function1<Any?, Any?>
                    composer.p(false)
                    app.ui3.SettingsItems.SwitchItem(0, 48, onProxyNodeToggle, proxyNodeTitle, null, composer, proxyNodeChecked, proxyNodeEnabled, false)
                    val trafficSurgeTitle = dg.g_2.c(R.string.notifset_traffic_surge, composer)
                    val trafficSurgeChecked = trafficSurge.value as Boolean
                    val trafficSurgeEnabled = notificationsEnabled.value as Boolean
                    composer.Z(-898875202)
                    val storeChanged3 = composer.h(settingsStore)
                    var cachedToggle3 = composer.N()
                    if (storeChanged3 || cachedToggle3 === empty) {
                        cachedToggle3 = SettingToggle(settingsStore, trafficSurge, 10)
                        composer.k0(cachedToggle3)
                    }
                    val onTrafficSurgeToggle = cachedToggle3 as Function1<Any?, Any?>
                    composer.p(false)
                    app.ui3.SettingsItems.SwitchItem(0, 48, onTrafficSurgeToggle, trafficSurgeTitle, null, composer, trafficSurgeChecked, trafficSurgeEnabled, false)
                    val configUpdateTitle = dg.g_2.c(R.string.notifset_config_update_failed, composer)
                    val configUpdateChecked = configUpdateFailed.value as Boolean
                    val configUpdateEnabled = notificationsEnabled.value as Boolean
                    composer.Z(-898858678)
                    val storeChanged4 = composer.h(settingsStore)
                    var cachedToggle4 = composer.N()
                    if (storeChanged4 || cachedToggle4 === empty) {
                        cachedToggle4 = SettingToggle(settingsStore, configUpdateFailed, 11)
                        composer.k0(cachedToggle4)
                    }
                    val onConfigUpdateToggle = cachedToggle4 as Function1<Any?, Any?>
                    composer.p(false)
                    app.ui3.SettingsItems.SwitchItem(0, 48, onConfigUpdateToggle, configUpdateTitle, null, composer, configUpdateChecked, configUpdateEnabled, false)
                    val policyGroupTitle = dg.g_2.c(R.string.notifset_policy_group_switch, composer)
                    val policyGroupChecked = policyGroupSwitch.value as Boolean
                    val policyGroupEnabled = notificationsEnabled.value as Boolean
                    composer.Z(-898841848)
                    val storeChanged5 = composer.h(settingsStore)
                    var cachedToggle5 = composer.N()
                    if (storeChanged5 || cachedToggle5 === empty) {
                        cachedToggle5 = SettingToggle(settingsStore, policyGroupSwitch, 12)
                        composer.k0(cachedToggle5)
                    }
                    val onPolicyGroupToggle = cachedToggle5 as Function1<Any?, Any?>
                    composer.p(false)
                    app.ui3.SettingsItems.SwitchItem(0, 48, onPolicyGroupToggle, policyGroupTitle, null, composer, policyGroupChecked, policyGroupEnabled, false)
                    val networkChangedTitle = dg.g_2.c(R.string.notifset_network_changed, composer)
                    val networkChangedChecked = networkChanged.value as Boolean
                    val networkChangedEnabled = notificationsEnabled.value as Boolean
                    composer.Z(-898825310)
                    val storeChanged6 = composer.h(settingsStore)
                    var cachedToggle6 = composer.N()
                    if (storeChanged6 || cachedToggle6 === empty) {
                        cachedToggle6 = SettingToggle(settingsStore, networkChanged, 13)
                        composer.k0(cachedToggle6)
                    }
                    val onNetworkChangedToggle = cachedToggle6 as Function1<Any?, Any?>
                    composer.p(false)
                    app.ui3.SettingsItems.SwitchItem(0, 48, onNetworkChangedToggle, networkChangedTitle, null, composer, networkChangedChecked, networkChangedEnabled, false)
                    val exitIpTitle = dg.g_2.c(R.string.notifset_exit_ip_changed, composer)
                    val exitIpChecked = exitIpChanged.value as Boolean
                    val exitIpEnabled = notificationsEnabled.value as Boolean
                    composer.Z(-898808992)
                    val storeChanged7 = composer.h(settingsStore)
                    var cachedToggle7 = composer.N()
                    if (storeChanged7 || cachedToggle7 === empty) {
                        cachedToggle7 = SettingToggle(settingsStore, exitIpChanged, 14)
                        composer.k0(cachedToggle7)
                    }
                    val onExitIpToggle = cachedToggle7 as Function1<Any?, Any?>
                    composer.p(false)
                    app.ui3.SettingsItems.SwitchItem(0, 48, onExitIpToggle, exitIpTitle, null, composer, exitIpChecked, exitIpEnabled, false)
                    val tailscaleTitle = dg.g_2.c(R.string.notifset_tailscale_events, composer)
                    val tailscaleChecked = tailscaleEvents.value as Boolean
                    val tailscaleEnabled = notificationsEnabled.value as Boolean
                    composer.Z(-898792636)
                    val storeChanged8 = composer.h(settingsStore)
                    var cachedToggle8 = composer.N()
                    if (storeChanged8 || cachedToggle8 === empty) {
                        cachedToggle8 = SettingToggle(settingsStore, tailscaleEvents, 15)
                        composer.k0(cachedToggle8)
                    }
                    val onTailscaleToggle = cachedToggle8 as Function1<Any?, Any?>
                    composer.p(false)
                    // The last switch, selector 15, backed by the eighth slot, ends the group.
                    app.ui3.SettingsItems.SwitchItem(0, 48, onTailscaleToggle, tailscaleTitle, null, composer, tailscaleChecked, tailscaleEnabled, false)
                }
            }
        }
        // Kinds 0 and 2 and the narrow path of kind 1 all reach this single return.
        return Unit
    }
}
