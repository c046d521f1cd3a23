/*
 * Renders the main screen inside a scope that supplies its constraints and width, choosing between
 * a wide layout and a compact one. The wide layout has two columns. The first stacks the header,
 * status line, summary card, profile row, page content, notice and Wi-Fi panel. The second holds
 * the hint text, glow and connect button, and a stats panel sits below them. Four remembered int
 * states are attached through IntStateSetter objects to the first column, the page content and the
 * controls column. fitContent and ContentOffset read those states back, so the page content's
 * height and position follow the last measured values. The compact layout passes the same states,
 * plus callbacks built here, to MainScreen.CompactLayout.
 */
package app.ui5

import androidx.compose.foundation.layout.FillElement
import app.common.AnimatableOffset
import app.common.ContentFit
import app.common.IntStateSetter
import app.common.Profile
import app.components.StatsPanelContent
import app.controls.ConnectButton
import app.panels.PanelContent
import app.tasks.StateEffectTask
import app.util2.mb_2
import com.calreza.chute.MainActivity
import com.calreza.chute.R

/**
 * summary is a plain String and is not read through a state, unlike connected, statusText and the
 * other u0 fields. A new summary therefore needs a new instance of this class.
 */
class MainScreenContent2(
    @JvmField val connected: u0.v0_2,
    @JvmField val wifiState: u0.a1_2,
    @JvmField val mainActivity: MainActivity,
    @JvmField val statusText: u0.v0_2,
    @JvmField val summary: String,
    @JvmField val pageContent: c1.f_2,
    @JvmField val effect: u0.a1_2,
    @JvmField val startTime: u0.v0_2,
    @JvmField val bottomInfoFirst: u0.b1_2,
    @JvmField val bottomInfoSecond: u0.b1_2,
    @JvmField val proxyState: u0.v0_2,
    @JvmField val sessionStarted: u0.v0_2,
) : ci.f_2 {

    companion object {
        // Works out how far the page content is pushed down and how tall it may grow
        // so that it fits between the header column and the control section.
        @JvmStatic
        fun fitContent(
            columnSize: u0.a1_2,
            contentSize: u0.a1_2,
            controlsTop: u0.a1_2,
            controlsSize: u0.a1_2,
            availableHeight: Int,
            gap: Int,
        ): ContentFit {
            // The four states are read when fitContent is called. Before anything is measured they
            // hold the initial values set below: 0, 0, -1 and 0.
            val column = columnSize.g()
            val content = contentSize.g()
            val top = controlsTop.g()
            val controls = controlsSize.g()
            // controlsTop starts at -1, so until the controls column reports a position this
            // returns offset 0 and no max height (null).
            if (top < 0) {
                return ContentFit(0, null)
            }
            // above takes the controls top, then subtracts the gap and the part of the column that
            // is not the page content. Example: column 900, content 300, top 700 and gap 24 give
            // 700 - 24 - (900 - 300) = 76. above is negative when the rest of the column already
            // reaches past the controls.
            val above = top - gap - (column - content)
            // free is the height left below the controls within availableHeight. With
            // availableHeight 1000 and controls 200 it is 1000 - (700 + 200) = 100. A negative
            // result is raised to 0, so free never reduces maxHeight.
            var free = availableHeight - (top + controls)
            if (free < 0) {
                free = 0
            }
            // maxHeight is above + free, which is 76 + 100 = 176 in the example.
            val maxHeight: Int? = above + free
            // content - above (300 - 76 = 224 in the example) goes to mb_2.c along with 0 and free
            // (100) to give the offset.
            val offset = mb_2.c(content - above, 0, free)
            return ContentFit(offset, maxHeight)
        }
    }

    /**
     * The three arguments are cast without checks, so a caller passing other types gets a
     * ClassCastException.
     */
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val scope = scopeArg as androidx.compose.foundation.layout.b_2
        val composer = composerArg as u0.p_2
        val changed = (changedArg as Number).toInt()
        val constraints = scope.b
        // When bits 2 and 4 of changed are both clear, they are filled from composer.f(scope): 4
        // if it is true, 2 if not. Example: changed 16 with f false gives dirty 18.
        val dirty = if ((changed and 6) == 0) changed or (if (composer.f(scope)) 4 else 2) else changed
        // dirty 18 masked with 0x13 stays 18, so when composer.C() is true only composer.T() runs
        // and none of the layout below is built. dirty 4 or 2 always runs the body.
        if ((dirty and 0x13) == 18 && composer.C()) {
            composer.T()
        } else {
            val maxWidth = scope.b()
            val wideMinWidth = MainScreen.WideLayoutMinWidth
            // widthCompare >= 0 means maxWidth is at least WideLayoutMinWidth. A narrower width
            // skips straight to the compact branch.
            val widthCompare = maxWidth.compareTo(wideMinWidth)
            val empty = u0.l_2.a
            if (widthCompare >= 0) {
                val density = scope.a
                // When b3.a_2.d(constraints) is false the height counts as positive infinity. The
                // comparison below then fails, so the compact layout is used.
                val maxHeight = if (b3.a_2.d(constraints)) density.F(b3.a_2.h(constraints)) else Float.POSITIVE_INFINITY
                // Wide layout only when the screen is at least as wide as it is tall.
                if (maxHeight.compareTo(scope.b()) <= 0) {
                    composer.Z(1217814099)
                    composer.Z(1424762663)
                    // Each measurement state is created only when the read value is the empty
                    // marker, and the same object is reused on later passes. That reuse keeps
                    // measured values between passes.
                    var columnSizeValue = composer.N()
                    if (columnSizeValue === empty) {
                        columnSizeValue = u0.a1_2(0)
                        composer.k0(columnSizeValue)
                    }
                    val columnSize = columnSizeValue as u0.a1_2
                    var contentSizeValue = q.f0_2.j(1424765383, composer, false)
                    if (contentSizeValue === empty) {
                        contentSizeValue = u0.a1_2(0)
                        composer.k0(contentSizeValue)
                    }
                    val contentSize = contentSizeValue as u0.a1_2
                    var controlsTopValue = q.f0_2.j(1424767880, composer, false)
                    if (controlsTopValue === empty) {
                        controlsTopValue = u0.a1_2(-1)
                        composer.k0(controlsTopValue)
                    }
                    val controlsTop = controlsTopValue as u0.a1_2
                    var controlsSizeValue = q.f0_2.j(1424770503, composer, false)
                    if (controlsSizeValue === empty) {
                        controlsSizeValue = u0.a1_2(0)
                        composer.k0(controlsSizeValue)
                    }
                    val controlsSize = controlsSizeValue as u0.a1_2
                    composer.p(false)
                    val localDensity = composer.j(f2.k1_2.h) as b3.c_2
                    val gapPx = localDensity.g0(MainScreen.ContentGap)
                    // availableHeight is the constraint value from b3.a_2.g less TopInset plus
                    // BottomInset after localDensity.g0. It and gapPx feed fitContent here and
                    // ContentOffset below.
                    val availableHeight = b3.a_2.g(constraints) -
                        localDensity.g0(MainScreen.TopInset + MainScreen.BottomInset)
                    // Only maxHeight is used here. It is recomputed on every pass from the current
                    // state values and stays null until controlsTop is no longer negative.
                    val contentMaxHeight = fitContent(
                        columnSize, contentSize, controlsTop, controlsSize, availableHeight, gapPx
                    ).maxHeight
                    val modifier = g1.o_2.a
                    val fillWidth = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                    composer.Z(1424805674)
                    var columnSizeSetterValue = composer.N()
                    if (columnSizeSetterValue === empty) {
                        // The IntStateSetter objects have no change check. Each is built once
                        // around a state object that is itself remembered, so the setter and its
                        // state stay paired.
                        columnSizeSetterValue = IntStateSetter(3, columnSize)
                        composer.k0(columnSizeSetterValue)
                    }
                    val columnSizeSetter = columnSizeSetterValue as ci.c_2
                    composer.p(false)
                    val columnModifier = androidx.compose.ui.layout.a_2.f(fillWidth, columnSizeSetter)
                    val arrangement = z.k_2.c
                    val columnPolicy = z.q_2.a(arrangement, g1.c_2.n, composer, 0)
                    val columnHash = composer.S.hashCode()
                    val columnLocals = composer.l()
                    val columnMaterialized = g1.a_2.c(columnModifier, composer)
                    val nodeFactory = e2.j.b
                    // The same node sequence is repeated for the controls column and the box
                    // below. It creates the node through composer.k(nodeFactory) or calls
                    // composer.n0(), then sets the measure policy, the locals and the materialized
                    // modifier.
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    val setMeasurePolicy = e2.j.f
                    u0.b_2.z(setMeasurePolicy, columnPolicy, composer)
                    val setLocals = e2.j.e
                    u0.b_2.z(setLocals, columnLocals, composer)
                    val setHash = e2.j.g
                    // The hash step runs only when composer.R is true or the read value differs
                    // from columnHash.
                    if (composer.R || composer.N() != columnHash) {
                        q.f0_2.v(columnHash, composer, columnHash, setHash)
                    }
                    val setModifier = e2.j.d
                    u0.b_2.z(setModifier, columnMaterialized, composer)
                    composer.Z(558361559)
                    // This callback and the other ActivityAction objects are rebuilt when the
                    // check on mainActivity reports a change or nothing is stored yet. Otherwise
                    // the earlier object is reused.
                    val headerFirstChanged = composer.h(mainActivity)
                    var headerFirstValue = composer.N()
                    if (headerFirstChanged || headerFirstValue === empty) {
                        headerFirstValue = ActivityAction(mainActivity, 10)
                        composer.k0(headerFirstValue)
                    }
                    val headerFirst = headerFirstValue as ci.a_2
                    composer.p(false)
                    composer.Z(558363670)
                    val headerSecondChanged = composer.h(mainActivity)
                    var headerSecondValue = composer.N()
                    if (headerSecondChanged || headerSecondValue === empty) {
                        headerSecondValue = ActivityAction(mainActivity, 11)
                        composer.k0(headerSecondValue)
                    }
                    val headerSecond = headerSecondValue as ci.a_2
                    composer.p(false)
                    MainScreen.Header(headerFirst, headerSecond, composer, 0)
                    val spacing = 12f
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, spacing), composer)
                    val status = statusText.value as String?
                    composer.Z(558373669)
                    val statusChanged = composer.h(mainActivity)
                    var statusActionValue = composer.N()
                    if (statusChanged || statusActionValue === empty) {
                        statusActionValue = ActivityAction(mainActivity, 12)
                        composer.k0(statusActionValue)
                    }
                    val statusAction = statusActionValue as ci.a_2
                    composer.p(false)
                    MainScreen.StatusLine(status, statusAction, composer, 0)
                    composer.Z(558378535)
                    var proxyActionValue = composer.N()
                    if (proxyActionValue === empty) {
                        // There is no change check here, so this StateAction keeps the proxyState
                        // object seen on the first pass even if a later pass supplies another one.
                        proxyActionValue = StateAction(proxyState, 26)
                        composer.k0(proxyActionValue)
                    }
                    val proxyAction = proxyActionValue as ci.a_2
                    composer.p(false)
                    MainScreen.SummaryCard(summary, proxyAction, 0.0f, composer, 48, 4)
                    val profileState = mainActivity.profileState
                    val suspendedSsid = mainActivity.suspendedSsid
                    val profile = profileState.value as Profile?
                    val profileBusy = mainActivity.profileBusy.value as Boolean
                    composer.Z(558387290)
                    val profileChanged = composer.h(mainActivity)
                    var profileActionValue = composer.N()
                    if (profileChanged || profileActionValue === empty) {
                        profileActionValue = ActivityAction(mainActivity, 13)
                        composer.k0(profileActionValue)
                    }
                    val profileAction = profileActionValue as ci.a_2
                    composer.p(false)
                    MainScreen.ProfileRow(profile, profileBusy, profileAction, spacing, composer, 3072)
                    val spacingDp = b3.f_2(spacing)
                    composer.Z(558397102)
                    var contentSizeSetterValue = composer.N()
                    if (contentSizeSetterValue === empty) {
                        contentSizeSetterValue = IntStateSetter(4, contentSize)
                        composer.k0(contentSizeSetterValue)
                    }
                    val contentSizeSetter = contentSizeSetterValue as ci.c_2
                    composer.p(false)
                    // The page content receives contentMaxHeight (null before the controls are
                    // placed), the 12 spacing, and a modifier carrying contentSizeSetter, which is
                    // tied to contentSize.
                    pageContent.b(
                        contentMaxHeight,
                        spacingDp,
                        androidx.compose.ui.layout.a_2.f(modifier, contentSizeSetter),
                        composer,
                        3504
                    )
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, spacing), composer)
                    val notice: String?
                    if (suspendedSsid.value != null) {
                        composer.Z(558407287)
                        val ssid = suspendedSsid.value as String?
                        notice = b9.r_2.c(R.string.main_suspended_by_ssid, arrayOf<Any>(ssid ?: ""), composer)
                        composer.p(false)
                    } else if (mainActivity.pausedByNetwork.value as Boolean) {
                        notice = vj.d.m(composer, 558415956, R.string.main_paused_by_network, composer, false)
                    } else {
                        composer.Z(131119352)
                        composer.p(false)
                        notice = null
                    }
                    MainScreen.NoticeText(notice, composer, 0)
                    // connected.value is read on every pass and also drives the glow, the hint and
                    // the stats panel, so all four switch on the same flag.
                    androidx.compose.animation.b_2.b(
                        connected.value as Boolean, null, s.a0_2.a(null, 3),
                        s.a0_2.b(null, 3), null,
                        c1.k_2.d(1185925007, PanelContent(wifiState, 13, mainActivity), composer),
                        composer, 1600518
                    )
                    composer.p(true)
                    // Blend factor between the smallest and the largest wide layout.
                    val blend = mb_2.b((scope.b() - wideMinWidth) / MainScreen.WideLayoutBlendRange, 0.0f, 1.0f)
                    val buttonMin = MainScreen.ButtonMinSize
                    // buttonSize and glowSize both come from the same blend, each passed to
                    // q.f0_2.b with its Max constant, its Min constant and blend.
                    val buttonSize = q.f0_2.b(MainScreen.ButtonMaxSize, buttonMin, blend, buttonMin)
                    val glowMin = MainScreen.GlowMinSize
                    val glowSize = q.f0_2.b(MainScreen.GlowMaxSize, glowMin, blend, glowMin)
                    // The controls column fills the width. Its modifier chain adds the top setter,
                    // the size setter and finally contentOffset, in that order.
                    val controlsAligned = scope.a(
                        androidx.compose.foundation.layout.d.c(modifier, 1.0f),
                        g1.j(0.0f, 0.5f)
                    )
                    composer.Z(1424970019)
                    var controlsTopSetterValue = composer.N()
                    if (controlsTopSetterValue === empty) {
                        controlsTopSetterValue = IntStateSetter(5, controlsTop)
                        composer.k0(controlsTopSetterValue)
                    }
                    val controlsTopSetter = controlsTopSetterValue as ci.c_2
                    composer.p(false)
                    val controlsPlaced = androidx.compose.ui.layout.a_2.e(controlsAligned, controlsTopSetter)
                    composer.Z(1424973611)
                    var controlsSizeSetterValue = composer.N()
                    if (controlsSizeSetterValue === empty) {
                        controlsSizeSetterValue = IntStateSetter(6, controlsSize)
                        composer.k0(controlsSizeSetterValue)
                    }
                    val controlsSizeSetter = controlsSizeSetterValue as ci.c_2
                    composer.p(false)
                    val controlsSized = androidx.compose.ui.layout.a_2.f(controlsPlaced, controlsSizeSetter)
                    composer.Z(1424979633)
                    // ContentOffset takes the same six inputs as fitContent. It is rebuilt only
                    // when the checks on availableHeight or gapPx report a change, while the four
                    // states it holds are the same remembered objects.
                    val offsetChanged = composer.d(availableHeight) or composer.d(gapPx)
                    var contentOffsetValue = composer.N()
                    if (offsetChanged || contentOffsetValue === empty) {
                        contentOffsetValue = ContentOffset(
                            columnSize, contentSize, controlsTop, controlsSize, availableHeight, gapPx
                        )
                        composer.k0(contentOffsetValue)
                    }
                    val contentOffset = contentOffsetValue as ci.c_2
                    composer.p(false)
                    val controlsModifier = androidx.compose.foundation.layout.c_2.g(controlsSized, contentOffset)
                    val controlsPolicy = z.q_2.a(arrangement, g1.c_2.p, composer, 48)
                    val controlsHash = composer.S.hashCode()
                    val controlsLocals = composer.l()
                    val controlsMaterialized = g1.a_2.c(controlsModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setMeasurePolicy, controlsPolicy, composer)
                    u0.b_2.z(setLocals, controlsLocals, composer)
                    if (composer.R || composer.N() != controlsHash) {
                        q.f0_2.v(controlsHash, composer, controlsHash, setHash)
                    }
                    u0.b_2.z(setModifier, controlsMaterialized, composer)
                    // The hint text follows connected, offering to disconnect when connected and
                    // to start the VPN otherwise.
                    val hint = if (connected.value as Boolean)
                        vj.d.m(composer, 134829278, R.string.main_tap_to_disconnect, composer, false)
                    else
                        vj.d.m(composer, 134961183, R.string.main_tap_to_start_vpn, composer, false)
                    val hintColor = n1.d0_2.e(3439329279L)
                    val hintSize = b9.a7_2.f(13)
                    r0.x5_2.b(
                        hint, androidx.compose.foundation.layout.c_2.n(modifier, 0.0f, 0.0f, 0.0f, 14f, 7),
                        hintColor, hintSize, null, null, 0L, a3.k_2(3), 0L, 0, false, 0, 0, null,
                        composer, 3504, 0, 130544
                    )
                    val boxModifier = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                    val boxPolicy = z.o_2.d(g1.c_2.e, false)
                    val boxHash = composer.S.hashCode()
                    val boxLocals = composer.l()
                    val boxMaterialized = g1.a_2.c(boxModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setMeasurePolicy, boxPolicy, composer)
                    u0.b_2.z(setLocals, boxLocals, composer)
                    if (composer.R || composer.N() != boxHash) {
                        q.f0_2.v(boxHash, composer, boxHash, setHash)
                    }
                    u0.b_2.z(setModifier, boxMaterialized, composer)
                    androidx.compose.animation.b_2.c(
                        connected.value as Boolean, null, s.a0_2.a(null, 3),
                        s.a0_2.b(null, 3), null,
                        c1.k_2.d(-1202592974, ConnectedGlow(glowSize, connected), composer),
                        composer, 200064, 18
                    )
                    composer.Z(-371332257)
                    // The animatable is created once from t.d.a(0.0f) and shared by the effect
                    // task and the button offset.
                    var animatableValue = composer.N()
                    if (animatableValue === empty) {
                        animatableValue = t.d.a(0.0f)
                        composer.k0(animatableValue)
                    }
                    val animatable = animatableValue as t.c_2
                    composer.p(false)
                    val effectState = effect
                    // The current int of effect is read on each pass and passed to u0.b_2.f
                    // together with the task.
                    val effectKey: Int = effectState.g()
                    composer.Z(-371328170)
                    val animatableChanged = composer.h(animatable)
                    var effectTaskValue = composer.N()
                    if (animatableChanged || effectTaskValue === empty) {
                        // The task is rebuilt only when a different animatable object is seen. A
                        // new effect object alone does not rebuild it.
                        effectTaskValue = StateEffectTask(effectState, animatable, null, 18)
                        composer.k0(effectTaskValue)
                    }
                    val effectTask = effectTaskValue as ci.e_2
                    composer.p(false)
                    u0.b_2.f(effectTask, effectKey, composer)
                    val buttonSized = androidx.compose.foundation.layout.d.k(modifier, buttonSize)
                    composer.Z(-371300430)
                    val offsetAnimatableChanged = composer.h(animatable)
                    var buttonOffsetValue = composer.N()
                    if (offsetAnimatableChanged || buttonOffsetValue === empty) {
                        buttonOffsetValue = AnimatableOffset(animatable, 1)
                        composer.k0(buttonOffsetValue)
                    }
                    val buttonOffset = buttonOffsetValue as ci.c_2
                    composer.p(false)
                    val buttonModifier = androidx.compose.foundation.layout.c_2.g(buttonSized, buttonOffset)
                    composer.Z(-371290280)
                    val toggleChanged = composer.h(mainActivity)
                    var toggleCallbackValue = composer.N()
                    if (toggleChanged || toggleCallbackValue === empty) {
                        // The wide layout uses toggle code 3, while the compact branch uses code
                        // 4.
                        toggleCallbackValue = ActivityCallback(mainActivity, 3)
                        composer.k0(toggleCallbackValue)
                    }
                    val toggleCallback = toggleCallbackValue as ci.c_2
                    composer.p(false)
                    // ConnectButton receives the connected and startTime state objects themselves,
                    // not their current values.
                    ConnectButton.show(buttonModifier, connected, startTime, toggleCallback, composer, 432)
                    composer.p(true)
                    composer.p(true)
                    val showStats = connected.value as Boolean
                    // The stats panel is aligned through g1.c_2.h and only receives connected's
                    // current value as its flag.
                    val statsModifier = scope.a(modifier, g1.c_2.h)
                    androidx.compose.animation.b_2.c(
                        showStats, statsModifier, s.a0_2.a(null, 3), s.a0_2.b(null, 3), null,
                        c1.k_2.d(
                            412469701,
                            StatsPanelContent(bottomInfoFirst, bottomInfoSecond, sessionStarted, 18),
                            composer
                        ),
                        composer, 200064, 16
                    )
                    composer.p(false)
                    // Returning here means the compact code below runs only when either size check
                    // fails.
                    return nh.x_2.a
                }
            }
            composer.Z(1215665303)
            composer.Z(1424692784)
            val wifiChanged = composer.h(mainActivity)
            var wifiCallbackValue = composer.N()
            if (wifiChanged || wifiCallbackValue === empty) {
                // ActivityStateCallback is the only compact callback built around wifiState. It is
                // rebuilt only when mainActivity changes, so it keeps the first wifiState object
                // it saw.
                wifiCallbackValue = ActivityStateCallback(wifiState, mainActivity, 0)
                composer.k0(wifiCallbackValue)
            }
            val wifiCallback = wifiCallbackValue as ci.c_2
            composer.p(false)
            val status = statusText.value as String?
            composer.Z(1424698342)
            val statusChanged = composer.h(mainActivity)
            var statusActionValue = composer.N()
            if (statusChanged || statusActionValue === empty) {
                statusActionValue = ActivityAction(mainActivity, 5)
                composer.k0(statusActionValue)
            }
            val statusAction = statusActionValue as ci.a_2
            composer.p(false)
            composer.Z(1424702824)
            var proxyActionValue = composer.N()
            if (proxyActionValue === empty) {
                // The compact branch uses code 24 for the proxy action, where the wide branch uses
                // 26. Like the session action below, it has no change check.
                proxyActionValue = StateAction(proxyState, 24)
                composer.k0(proxyActionValue)
            }
            val proxyAction = proxyActionValue as ci.a_2
            composer.p(false)
            val activityContent = c1.k_2.d(-799349268, ActivityContent(mainActivity, 0), composer)
            composer.Z(1424721944)
            val headerPrimaryChanged = composer.h(mainActivity)
            var headerPrimaryValue = composer.N()
            if (headerPrimaryChanged || headerPrimaryValue === empty) {
                headerPrimaryValue = ActivityAction(mainActivity, 6)
                composer.k0(headerPrimaryValue)
            }
            val headerPrimary = headerPrimaryValue as ci.a_2
            composer.p(false)
            composer.Z(1424723927)
            val headerSecondaryChanged = composer.h(mainActivity)
            var headerSecondaryValue = composer.N()
            if (headerSecondaryChanged || headerSecondaryValue === empty) {
                headerSecondaryValue = ActivityAction(mainActivity, 7)
                composer.k0(headerSecondaryValue)
            }
            val headerSecondary = headerSecondaryValue as ci.a_2
            composer.p(false)
            composer.Z(1424726108)
            val extraChanged = composer.h(mainActivity)
            var extraActionValue = composer.N()
            if (extraChanged || extraActionValue === empty) {
                extraActionValue = ActivityAction(mainActivity, 8)
                composer.k0(extraActionValue)
            }
            val extraAction = extraActionValue as ci.a_2
            composer.p(false)
            composer.Z(1424728345)
            val profileChanged = composer.h(mainActivity)
            var profileActionValue = composer.N()
            if (profileChanged || profileActionValue === empty) {
                profileActionValue = ActivityAction(mainActivity, 9)
                composer.k0(profileActionValue)
            }
            val profileAction = profileActionValue as ci.a_2
            composer.p(false)
            composer.Z(1424730394)
            val toggleChanged = composer.h(mainActivity)
            var toggleCallbackValue = composer.N()
            if (toggleChanged || toggleCallbackValue === empty) {
                toggleCallbackValue = ActivityCallback(mainActivity, 4)
                composer.k0(toggleCallbackValue)
            }
            val toggleCallback = toggleCallbackValue as ci.c_2
            composer.p(false)
            composer.Z(1424740939)
            var sessionActionValue = composer.N()
            if (sessionActionValue === empty) {
                sessionActionValue = StateAction(sessionStarted, 25)
                composer.k0(sessionActionValue)
            }
            val sessionAction = sessionActionValue as ci.a_2
            composer.p(false)
            val fill: FillElement = androidx.compose.foundation.layout.d.c
            // Every callback, state and content lambda built above goes to CompactLayout in one
            // call, together with the fill modifier.
            MainScreen.CompactLayout(
                connected, wifiState, wifiCallback, status, statusAction, summary, proxyAction,
                activityContent, pageContent, headerPrimary, headerSecondary, extraAction, profileAction,
                toggleCallback, effect, startTime, bottomInfoFirst, bottomInfoSecond, sessionAction,
                fill, composer, 114819126
            )
            composer.p(false)
        }
        return nh.x_2.a
    }
}
