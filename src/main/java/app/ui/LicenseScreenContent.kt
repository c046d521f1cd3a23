/*
 * Lays out the license screen in a box holding a column with a top bar, an area animated on the
 * current LicenseScreenStep, and two spacer calls. After the column come a showProgress-driven
 * view, two optional alert dialogs and a message host. The title follows licenseStatus. The
 * animated content, the callbacks and the dialogs share the state holders passed in, so flags such
 * as showProgress, showDialog and showFooter decide what appears on the next invoke. Each callback
 * is created only when the value from p1.N() equals u0.l_2.a or a checked input reports true, and
 * is then passed to p1.k0.
 */
package app.ui

import androidx.compose.foundation.layout.FillElement
import androidx.compose.runtime.MutableState
import app.license.ConfigSource
import app.license.LicenseService
import app.license.LicenseState
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

/**
 * Holds no state of its own; every MutableState and u0.a1_2 field is shared with
 * AnimatedScreenContent and the callbacks built below, so their writes are read here on later
 * invokes.
 */
class LicenseScreenContent(
    val viewModel: ni.u_2,
    val licenseStore: ConfigSource,
    val activity: LicenseActivity,
    val navigator: vf.d,
    val scope: b.g0_2,
    val licenseStatus: MutableState<LicenseScreenStep>,
    val activationState: MutableState<LicenseState>,
    val licenseSession: LicenseService,
    val keyInput: MutableState<String>,
    val emailInput: MutableState<String>,
    val nameInput: MutableState<String>,
    val codeInput: MutableState<String>,
    val errorMessage: u0.a1_2,
    val showDialog: MutableState<Boolean>,
    val isBusy: MutableState<Boolean>,
    val showRetry: MutableState<Boolean>,
    val showBanner: MutableState<Boolean>,
    val pendingAction: u0.a1_2,
    val showProgress: MutableState<Boolean>,
    val showRestore: MutableState<Boolean>,
    val showResult: MutableState<Boolean>,
    val showWarning: MutableState<Boolean>,
    val showFooter: MutableState<Boolean>,
) : Function2<u0.p_2, Int, Unit> {

    /**
     * The suppression covers the casts of stored values to function types, whose generic parts
     * cannot be checked at run time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: u0.p_2,
        p2: Int
    ) {

        // As in the other content classes, p2's low two bits equal to 2 together with p1.C() being
        // true leads only to p1.T().
        if ((p2 and 0x3) == 0x2 && p1.C()) {
            p1.T()
        } else {
            // Full-size box with the theme background
            val fillMaxSize: FillElement = androidx.compose.foundation.layout.c_2.b
            // The color is read from p1.j(r0.a1_2.a) and cast to r0.y0_2, so any other value there
            // makes the cast throw.
            val background = androidx.compose.foundation.a_2.b(
                fillMaxSize,
                (p1.j(r0.a1_2.a) as r0.y0_2).n,
                n1.d0_2.a
            )
            val boxPolicy = z.o_2.d(g1.c_2.a, false)
            val compositeKeyHash = u0.b_2.q(p1)
            val localMap = p1.l()
            val boxModifier = g1.a_2.c(background, p1)
            // constructor and the setters fetched below are reused for the inner column, which
            // repeats the same start, set and hash-check sequence.
            val constructor = e2.j.b
            p1.d0()
            if (p1.R) {
                p1.k(constructor)
            } else {
                p1.n0()
            }
            val setMeasurePolicy = e2.j.f
            u0.b_2.x(setMeasurePolicy, boxPolicy, p1)
            val setLocalMap = e2.j.e
            u0.b_2.x(setLocalMap, localMap, p1)
            val setCompositeKeyHash = e2.j.g
            if (p1.R || p1.N() != compositeKeyHash) {
                q3.j.w(compositeKeyHash, p1, compositeKeyHash, setCompositeKeyHash)
            }
            val setModifier = e2.j.d
            u0.b_2.x(setModifier, boxModifier, p1)

            // Scrollable column inside the box
            val columnModifier = q6.j1_2.f(
                androidx.compose.foundation.layout.b_2.k(z.d.n(fillMaxSize), 8.0f, 0.0f, 2),
                q6.j1_2.e(p1),
                true
            )
            val columnPolicy = z.r_2.a(z.k_2.c, g1.c_2.n, p1, 0)
            val columnKeyHash = u0.b_2.q(p1)
            val columnLocalMap = p1.l()
            val materializedColumn = g1.a_2.c(columnModifier, p1)
            p1.d0()
            if (p1.R) {
                p1.k(constructor)
            } else {
                p1.n0()
            }
            u0.b_2.x(setMeasurePolicy, columnPolicy, p1)
            u0.b_2.x(setLocalMap, columnLocalMap, p1)
            if (p1.R || p1.N() != columnKeyHash) {
                q3.j.w(columnKeyHash, p1, columnKeyHash, setCompositeKeyHash)
            }
            u0.b_2.x(setModifier, materializedColumn, p1)

            // Step 0 shows lic_title only when activationState reports a license, and an empty
            // title otherwise. Steps 1 and 2 show the activation and bind titles. Any higher
            // ordinal throws b7.f0_2, after p1.p(false), so each branch pairs its p1.Z with a
            // p1.p(false).
            val title: String = when (licenseStatus.value.ordinal) {
                0 -> {
                    p1.Z(1581543748)
                    val licensedTitle = if (activationState.value.isLicensed()) dg.g_2.c(R.string.lic_title, p1) else ""
                    p1.p(false)
                    licensedTitle
                }
                1 -> {
                    p1.Z(1990669113)
                    val activationTitle = dg.g_2.c(R.string.lic_activation_title, p1)
                    p1.p(false)
                    activationTitle
                }
                2 -> {
                    p1.Z(1990672307)
                    val bindTitle = dg.g_2.c(R.string.lic_bind_title, p1)
                    p1.p(false)
                    bindTitle
                }
                else -> {
                    p1.Z(1990667293)
                    p1.p(false)
                    throw b7.f0_2(false, 10)
                }
            }

            p1.Z(1990689223)
            // onBack is rebuilt when p1.h(scope) is true or nothing is stored; it captures
            // licenseStatus, the same state that picks the title.
            val scopeChanged = p1.h(scope)
            var onBack = p1.N()
            val empty = u0.l_2.a
            if (scopeChanged || onBack == empty) {
                onBack = BackNavigationAction(scope, 8, licenseStatus)
                p1.k0(onBack)
            }
            p1.p(false)
            activity.TopBar(title, onBack as () -> Unit, p1, 0)

            val modifierCompanion = g1.o_2.a
            z.d.d(androidx.compose.foundation.layout.c_2.d(modifierCompanion, 12.0f), p1)
            val step = licenseStatus.value
            val fillMaxSizeModifier: FillElement = androidx.compose.foundation.layout.c_2.a
            p1.Z(1990706446)
            // transitionSpec has no checked inputs, so it is built once, when the stored value
            // equals u0.l_2.a, and reused on every later invoke.
            var transitionSpec = p1.N()
            if (transitionSpec == empty) {
                transitionSpec = StatelessLambdas(11)
                p1.k0(transitionSpec)
            }
            p1.p(false)
            // The animated area is keyed on step and labelled "license-screen", and
            // AnimatedScreenContent receives the same state holders this screen reads.
            androidx.compose.animation.a_2.a(
                step, fillMaxSizeModifier, transitionSpec as (Any?) -> Any?, null, "license-screen", null,
                c1.k_2.d(
                    884867699,
                    AnimatedScreenContent(
                        activity, viewModel, licenseStore, navigator, licenseSession, activationState,
                        keyInput, emailInput, nameInput, codeInput, errorMessage, licenseStatus,
                        showDialog, isBusy, showRetry, showBanner, pendingAction, showProgress,
                        showRestore, showResult, showWarning, showFooter
                    ),
                    p1
                ),
                p1, 1597872
            )
            z.d.d(androidx.compose.foundation.layout.c_2.d(modifierCompanion, 24.0f), p1)
            // This p1.p(true) follows the column's p1.d0(), so the views and dialogs below sit
            // outside the column but inside the box.
            p1.p(true)

            val progressVisible = showProgress.value
            p1.Z(535393033)
            // dismissProgress is built once from showProgress and then reused.
            var dismissProgress = p1.N()
            if (dismissProgress == empty) {
                dismissProgress = StateResetAction(showProgress, 8)
                p1.k0(dismissProgress)
            }
            p1.p(false)
            p1.Z(535395774)
            // The non-short-circuit or makes all four checks run on every pass, even when an
            // earlier one is already true.
            val inputsChanged = p1.h(viewModel) or p1.h(licenseStore) or p1.f(activity) or p1.h(navigator)
            var confirm = p1.N()
            if (inputsChanged || confirm == empty) {
                val callback = LicenseActionCallback(
                    navigator, activity, showProgress, errorMessage, viewModel, codeInput, licenseStore, activationState
                )
                p1.k0(callback)
                confirm = callback
            }
            // cancel captures showProgress and licenseStatus and has no checked inputs, so it is
            // built only when the value from q3.j.k equals u0.l_2.a.
            var cancel = q3.j.k(535412859, p1, false)
            if (cancel == empty) {
                cancel = DialogDismissAction(showProgress, licenseStatus, 0)
                p1.k0(cancel)
            }
            p1.p(false)
            // The view gets the current showProgress value and the three callbacks; confirm also
            // carries errorMessage, codeInput, licenseStore and activationState.
            e9.v_2.a(
                progressVisible,
                dismissProgress as () -> Unit,
                confirm as () -> Unit,
                cancel as () -> Unit,
                p1,
                3120
            )

            p1.Z(535420341)
            // This dialog is emitted only while showDialog is true; its first two slots come from
            // LicenseActionLambda and TextContentLambda(showDialog, 14).
            if (showDialog.value) {
                p1.Z(535422153)
                var dismissDialog = p1.N()
                if (dismissDialog == empty) {
                    dismissDialog = StateResetAction(showDialog, 9)
                    p1.k0(dismissDialog)
                }
                p1.p(false)
                r0.s3_2.a(
                    dismissDialog as () -> Unit,
                    c1.k_2.d(
                        -808067288,
                        LicenseActionLambda(
                            activity, viewModel, licenseStore, licenseSession, codeInput, showDialog, activationState, navigator
                        ),
                        p1
                    ),
                    null,
                    c1.k_2.d(-1343981338, TextContentLambda(showDialog, 14), p1),
                    LicenseComposables.confirmDialogTitle,
                    LicenseComposables.confirmDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, p1,
                    1772598, 16276
                )
            }
            // Closes the previous group, opens the next one and reads the footer flag
            if (a6.m_2.e(p1, false, 535473524, showFooter) as Boolean) {
                // This dialog mirrors the one above, but it fills only the first content slot and
                // passes null for the next two.
                p1.Z(535476493)
                var dismissFooter = p1.N()
                if (dismissFooter == empty) {
                    dismissFooter = StateResetAction(showFooter, 10)
                    p1.k0(dismissFooter)
                }
                p1.p(false)
                r0.s3_2.a(
                    dismissFooter as () -> Unit,
                    c1.k_2.d(463828831, TextContentLambda(showFooter, 15), p1),
                    null,
                    null,
                    LicenseComposables.noticeDialogTitle,
                    LicenseComposables.noticeDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, p1,
                    1769526, 16284
                )
            }
            // This closes the group that a6.m_2.e opened before reading showFooter, so it runs
            // whether or not the footer dialog is shown.
            p1.p(false)

            val messageState = activity.messageState
            p1.Z(535495558)
            val activityChanged = p1.f(activity)
            var onMessage = p1.N()
            // onMessage is rebuilt when p1.f(activity) is true, which ties the message host's
            // callback to the current activity.
            if (activityChanged || onMessage == empty) {
                onMessage = ActivityAction(activity, 0)
                p1.k0(onMessage)
            }
            p1.p(false)
            cg.c_2.a(messageState, onMessage as () -> Unit, null, LicenseComposables.messageHostContent, p1, 3072, 4)
            // This last p1.p(true) follows the box's p1.d0(), so the message host sits inside the
            // box.
            p1.p(true)
        }
    }
}
