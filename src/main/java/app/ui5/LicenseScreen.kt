/*
 * Draws a license screen from many shared state holders: a top bar whose title and back action
 * follow the current page, an animated page area built by LicensePageContent, a set of dialogs and
 * a notice host at the end. Most dialogs are composed only while their holder reads true or
 * non-null. The prompt dialog is the exception: it is always composed and receives busyState as
 * its visibility flag. Callbacks for the bar and the dialogs are objects built from the same
 * holders the page content gets, so every part reads one shared set of states. Each callback
 * object is rebuilt only when one of its checked inputs reports a change or nothing was stored
 * yet; otherwise the stored object is reused.
 */
package app.ui5

import android.content.SharedPreferences
import androidx.compose.foundation.layout.FillElement
import app.events.EventSink
import app.licensing.LicenseOperation
import app.licensing.LicenseRepository
import app.licensing.LicenseStore
import app.ui1.MessageContents
import app.ui2.TextContents
import app.ui3.CancelButtons
import app.ui3.StateActions
import app.ui3.StateButtons
import app.ui3.StateResets
import app.ui4.TransitionSpecs
import app.util2.LicenseDialogs
import app.util2.PromptDialogs
import app.widgets.NoticeHosts
import com.calreza.chute.LicenseActivity

/**
 * All holders come in through the constructor and are shared with the callbacks built in invoke.
 * screenState, busyState, deviceState, viewModel, repository, activity and eventSink are passed to
 * many of those callbacks, so one holder's value can be seen by many handlers at once.
 */
class LicenseScreen(
    val busyState: u0.v0_2, val viewModel: mi.u_2, val repository: LicenseRepository, val activity: LicenseActivity,
    val deviceState: u0.v0_2, val screenState: u0.v0_2, val eventSink: EventSink, val showTitle: Boolean,
    val actions: b.h0_2, val licenseStore: LicenseStore, val dialogState: u0.v0_2, val startTime: Long,
    val prefs: SharedPreferences, val keyState: u0.v0_2, val inputState: u0.v0_2, val codeState: u0.v0_2,
    val emailState: u0.v0_2, scrollState: u0.v0_2, val tokenState: u0.v0_2, val progressState: u0.v0_2,
    val listState: u0.a1_2, val selectedState: u0.v0_2, val errorState: u0.v0_2, val groupsState: u0.v0_2,
    val bindState: u0.v0_2, val devicesState: u0.v0_2, val countState: u0.v0_2, val statusState: u0.v0_2,
    val pagerState: u0.a1_2, val resultState: u0.v0_2, val messageState: u0.v0_2, val confirmState: u0.v0_2,
    val retryState: u0.v0_2, val dismissState: u0.v0_2, val optionsState: u0.v0_2, val selectionState: u0.v0_2,
    val valueState: u0.v0_2, val labelState: u0.v0_2, val flagState: u0.v0_2,
) : ci.e_2 {

    /**
     * The scrollState parameter is not a property of its own. It is kept here under the type
     * u0.i2, and this field is what LicensePageContent receives.
     */
    val scrollState: u0.i2 = scrollState

    /**
     * Casts the first argument to the composer and the second to a Number of flags; an argument of
     * another type throws ClassCastException. Both branches end by returning nh.x_2.a.
     */
    override fun invoke(p0: Any?, p1: Any?): Any {
        val composer = p0 as u0.p_2
        val flags = p1 as Number
        // Nothing changed and the composer may skip: leave the previous content in place.
        if ((flags.toInt() and 3) == 2 && composer.C()) {
            composer.T()
        } else {
            // The outer modifier combines this fill element with field n of the value the composer
            // returns for r0.b1_2.a, plus n1.d0_2.a. Everything after it is laid out inside that
            // outer container.
            val parentBackground: FillElement = androidx.compose.foundation.layout.d.c
            val screenModifier = androidx.compose.foundation.a_2.b(
                parentBackground,
                (composer.j(r0.b1_2.a) as r0.z0_2).n,
                n1.d0_2.a,
            )
            val centerAlign = z.o_2.d(g1.c_2.a, false)
            val centerAlignToken = u0.b_2.r(composer)
            val centerAlignSet = composer.l()
            val centerAlignApply = g1.a_2.c(screenModifier, composer)
            composer.d0()
            // The R check picks between k(e2.j.b) and n0(). The inner content block repeats the
            // same order: this branch, then z with e2.j.f and e2.j.e, the token step and z with
            // e2.j.d. Keep the two blocks consistent when editing either one.
            if (composer.R) {
                composer.k(e2.j.b)
            } else {
                composer.n0()
            }
            u0.b_2.z(e2.j.f, centerAlign, composer)
            u0.b_2.z(e2.j.e, centerAlignSet, composer)
            // The token step runs when R is set or when the value the composer returns differs
            // from centerAlignToken by equality. Otherwise it is skipped.
            if (composer.R || !kotlin.jvm.internal.m_2.a(composer.N(), centerAlignToken)) {
                q.f0_2.v(centerAlignToken, composer, centerAlignToken, e2.j.g)
            }
            u0.b_2.z(e2.j.d, centerAlignApply, composer)
            // The inner content starts from parentBackground as well, passed through z.d.n and
            // given the 8f and 0f values. b9.w_2.c then combines it with b9.w_2.b(composer) and
            // true.
            val contentModifier = b9.w_2.c(
                androidx.compose.foundation.layout.c_2.l(z.d.n(parentBackground), 8f, 0f, 2),
                b9.w_2.b(composer),
                true,
            )
            val hAlign = z.k_2.c
            val vAlign = g1.c_2.n
            val rowArr = z.q_2.a(hAlign, vAlign, composer, 0)
            val contentToken = u0.b_2.r(composer)
            val contentSet = composer.l()
            val contentApply = g1.a_2.c(contentModifier, composer)
            composer.d0()
            if (composer.R) {
                composer.k(e2.j.b)
            } else {
                composer.n0()
            }
            u0.b_2.z(e2.j.f, rowArr, composer)
            u0.b_2.z(e2.j.e, contentSet, composer)
            if (composer.R || !kotlin.jvm.internal.m_2.a(composer.N(), contentToken)) {
                q.f0_2.v(contentToken, composer, contentToken, e2.j.g)
            }
            u0.b_2.z(e2.j.d, contentApply, composer)

            // Title of the top bar follows the page currently shown.
            val titleText: String = when ((screenState.getValue() as LicensePage).ordinal) {
                0 -> {
                    composer.Z(1613271690)
                    val text = if (showTitle) b9.r_2.b(com.calreza.chute.R.string.lic_title, composer) else ""
                    composer.p(false)
                    text
                }
                1 -> {
                    composer.Z(1991689116)
                    val text = b9.r_2.b(com.calreza.chute.R.string.lic_group_other_devices, composer)
                    composer.p(false)
                    text
                }
                2 -> {
                    composer.Z(1991692601)
                    val text = b9.r_2.b(com.calreza.chute.R.string.lic_activation_title, composer)
                    composer.p(false)
                    text
                }
                3 -> {
                    composer.Z(1991695795)
                    val text = b9.r_2.b(com.calreza.chute.R.string.lic_bind_title, composer)
                    composer.p(false)
                    text
                }
                else -> {
                    throw vj.d.e(1991687334, composer, false)
                }
            }

            composer.Z(1991712221)
            // The back action is rebuilt when any of these six inputs changes. The f checks cover
            // the two state holders and the h checks cover the plain objects. An input that
            // BackNavigation uses must appear here, or the stored object keeps its old reference.
            val backChanged = composer.f(screenState) or composer.h(actions) or composer.h(activity) or
                composer.h(viewModel) or composer.h(licenseStore) or composer.f(dialogState)
            var backAction = composer.N()
            val empty = u0.l_2.a
            if (backChanged || backAction === empty) {
                // The trailing 1 is passed along with the references. BackNavigation receives it
                // together with the actions, the activity, the view model, the license store and
                // both the screen and dialog states.
                backAction = BackNavigation(actions, screenState, activity, viewModel, licenseStore, dialogState, 1)
                composer.k0(backAction)
            }
            val onBack = backAction as ci.a_2
            composer.p(false)
            activity.TopBar(titleText, onBack, composer, 0)
            val baseModifier = g1.o_2.a
            z.d.d(androidx.compose.foundation.layout.d.e(baseModifier, 12f), composer)
            val currentPage = screenState.getValue() as LicensePage
            val fullWidth = androidx.compose.foundation.layout.d.c(baseModifier, 1.0f)
            composer.Z(1991720206)
            var transitionSpec = composer.N()
            // The transition spec has no change check: it is created once, when the empty marker
            // is read, and reused on every later pass.
            if (transitionSpec === empty) {
                transitionSpec = TransitionSpecs(13)
                composer.k0(transitionSpec)
            }
            val transition = transitionSpec as ci.c_2
            composer.p(false)
            // The animation is keyed on currentPage, so a new page value starts a transition from
            // one LicensePageContent rendering to the next. The label "license-screen" names this
            // animation. LicensePageContent receives showTitle, the start time and nearly every
            // state holder, including the scroll field.
            androidx.compose.animation.a_2.a(
                currentPage, fullWidth, transition, null, "license-screen", null,
                c1.k_2.d(
                    884867699,
                    LicensePageContent(
                        showTitle, activity, startTime, screenState, viewModel, repository, deviceState, busyState,
                        eventSink, licenseStore, prefs, dialogState, keyState, inputState, codeState, emailState,
                        scrollState, tokenState, progressState, listState, selectedState, errorState, groupsState,
                        bindState, devicesState, countState, statusState, pagerState, resultState, messageState,
                        confirmState, retryState, dismissState,
                    ),
                    composer,
                ),
                composer, 1597872,
            )
            z.d.d(androidx.compose.foundation.layout.d.e(baseModifier, 24f), composer)
            composer.p(true)

            // The prompt dialog is composed on every pass. busyState supplies only its visibility,
            // so hiding it depends on that holder turning false.
            val promptVisible = busyState.getValue() as Boolean
            composer.Z(536506185)
            val busyChanged = composer.f(busyState)
            var promptDismiss = composer.N()
            if (busyChanged || promptDismiss === empty) {
                // Dismiss, confirm and cancel each have their own object. Dismiss depends only on
                // busyState, so it is rebuilt only when that holder changes.
                promptDismiss = DialogDismiss(busyState, 24)
                composer.k0(promptDismiss)
            }
            val onPromptDismiss = promptDismiss as ci.a_2
            composer.p(false)
            composer.Z(536508563)
            // The confirm action is rebuilt when any of these seven inputs changes. LicenseActions
            // is built here with ten references, busyState first and screenState last.
            val promptConfirmChanged = composer.f(busyState) or composer.h(viewModel) or composer.h(repository) or
                composer.h(activity) or composer.f(deviceState) or composer.f(screenState) or composer.h(eventSink)
            var promptConfirm = composer.N()
            if (promptConfirmChanged || promptConfirm === empty) {
                val licenseActions = LicenseActions(
                    busyState, eventSink, activity, listState, viewModel, progressState, repository, emailState,
                    deviceState, screenState,
                )
                composer.k0(licenseActions)
                promptConfirm = licenseActions
            }
            val onPromptConfirm = promptConfirm as ci.a_2
            composer.p(false)
            composer.Z(536514395)
            val promptCancelChanged = composer.f(busyState) or composer.f(screenState)
            var promptCancel = composer.N()
            if (promptCancelChanged || promptCancel === empty) {
                // Cancel gets both busyState and screenState, with the value 5, and is rebuilt
                // only when one of those two holders changes.
                promptCancel = StateActions(busyState, screenState, 5)
                composer.k0(promptCancel)
            }
            val onPromptCancel = promptCancel as ci.a_2
            composer.p(false)
            PromptDialogs.PromptDialog(promptVisible, onPromptDismiss, onPromptConfirm, onPromptCancel, composer, 0)

            composer.Z(536521938)
            // The bind dialog appears only while bindState is true. Its dismiss object has no
            // change check, so the first DialogDismiss(bindState, 25) is reused for as long as it
            // stays stored.
            if (bindState.getValue() as Boolean) {
                composer.Z(536523689)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DialogDismiss(bindState, 25)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2
                composer.p(false)
                // Confirm content comes from BindConfirmButton, which gets the full set of holders
                // it needs. The cancel slot is DialogButton(bindState, 4). The title and text are
                // fixed values from LicenseScreenSingletons.
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        -808067288,
                        BindConfirmButton(
                            activity, viewModel, repository, licenseStore, deviceState, screenState, busyState,
                            progressState, bindState, emailState, listState, eventSink,
                        ),
                        composer,
                    ),
                    null, c1.k_2.d(-1343981338, DialogButton(bindState, 4), composer),
                    LicenseScreenSingletons.bindTitle, LicenseScreenSingletons.bindText, null, 0L, 0L, 0L, 0L, 0.0f,
                    null, composer, 1772598, 0, 16276,
                )
            }
            // This condition is vj.d.f's result for dismissState, cast to Boolean. The dialog has
            // only a confirm slot and no cancel slot, and passes 1769526 and 16284 where the
            // two-button dialogs pass 1772598 and 16276.
            if (vj.d.f(composer, false, 536577012, dismissState) as Boolean) {
                composer.Z(536579981)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DialogDismiss(dismissState, 26)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2
                composer.p(false)
                r0.t3_2.a(
                    onDismiss, c1.k_2.d(463828831, DialogButton(dismissState, 5), composer), null, null,
                    LicenseScreenSingletons.dismissTitle, LicenseScreenSingletons.dismissText, null, 0L, 0L, 0L, 0L,
                    0.0f, null, composer, 1769526, 0, 16284,
                )
            }
            // The message dialog's confirm slot is built by StateButtons from dialogState,
            // screenState and messageState with 12. Its cancel slot is CancelButtons(messageState,
            // 29).
            if (vj.d.f(composer, false, 536598830, messageState) as Boolean) {
                composer.Z(536601257)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DialogDismiss(messageState, 27)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(1112056288, StateButtons(dialogState, screenState, messageState as Any, 12), composer),
                    null, c1.k_2.d(1494729758, CancelButtons(messageState, 29), composer),
                    LicenseScreenSingletons.messageTitle, LicenseScreenSingletons.messageText, null, 0L, 0L, 0L, 0L,
                    0.0f, null, composer, 1772598, 0, 16276,
                )
            }
            composer.p(false)

            // A non-null result opens the result dialog. The result object is captured both by
            // ResultConfirmButton and by the TextContents body, so the confirm action and the text
            // show the same instance.
            val result = resultState.getValue() as LicenseResult?
            composer.Z(536633830)
            if (result != null) {
                composer.Z(1992179940)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DialogDismiss(resultState, 28)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        582457736,
                        ResultConfirmButton(
                            activity, viewModel, repository, licenseStore, optionsState, selectionState, valueState,
                            deviceState, screenState, busyState, progressState, resultState, emailState, selectedState,
                            labelState, listState, eventSink, result,
                        ),
                        composer,
                    ),
                    null, c1.k_2.d(412838794, DialogButton(resultState, 0), composer),
                    LicenseScreenSingletons.resultTitle, c1.k_2.d(158410381, TextContents(16, result), composer), null,
                    0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276,
                )
            }
            // The confirm dialog mirrors the result dialog's callbacks, but it gives
            // ConfirmDialogButton confirmState in place of resultState, captures no result, and
            // uses fixed title and text.
            if (vj.d.f(composer, false, 536668116, confirmState) as Boolean) {
                composer.Z(536670537)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DialogDismiss(confirmState, 29)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        1760283745,
                        ConfirmDialogButton(
                            activity, viewModel, repository, licenseStore, optionsState, selectionState, valueState,
                            deviceState, screenState, busyState, progressState, confirmState, emailState, selectedState,
                            labelState, listState, eventSink,
                        ),
                        composer,
                    ),
                    null, c1.k_2.d(2142957215, DialogButton(confirmState, 1), composer),
                    LicenseScreenSingletons.confirmTitle, LicenseScreenSingletons.confirmText, null, 0L, 0L, 0L, 0L,
                    0.0f, null, composer, 1772598, 0, 16276,
                )
            }
            // The retry dialog clears through DialogClear(retryState, 0) rather than
            // DialogDismiss. The cancel slot uses DialogButton(retryState, 2), and
            // RetryDialogButton gets no selectedState or labelState.
            if (vj.d.f(composer, false, 536702973, retryState) as Boolean) {
                composer.Z(536709893)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DialogClear(retryState, 0)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        -1886456094,
                        RetryDialogButton(
                            activity, viewModel, repository, licenseStore, optionsState, selectionState, valueState,
                            deviceState, screenState, busyState, progressState, retryState, emailState, listState,
                            eventSink,
                        ),
                        composer,
                    ),
                    null, c1.k_2.d(-1503782624, DialogButton(retryState, 2), composer),
                    LicenseScreenSingletons.retryTitle, LicenseScreenSingletons.retryText, null, 0L, 0L, 0L, 0L, 0.0f,
                    null, composer, 1772598, 0, 16276,
                )
            }
            composer.p(false)

            // While labelState holds a string, a one-button dialog shows it through
            // MessageContents(label, 21). Dismissing runs DialogClear(labelState, 1).
            val label = labelState.getValue() as String?
            composer.Z(536741991)
            if (label != null) {
                composer.Z(1992288452)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DialogClear(labelState, 1)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2
                composer.p(false)
                r0.t3_2.a(
                    onDismiss, c1.k_2.d(-5530218, DialogButton(labelState, 3), composer), null, null,
                    LicenseScreenSingletons.labelTitle, c1.k_2.d(1851159835, MessageContents(label, 21), composer),
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1769526, 0, 16284,
                )
            }
            composer.p(false)

            // A non-null pending action opens PendingActionDialog. isReset is true only for
            // RESET_LICENSE. The flag, selection and options values are read here on each pass and
            // handed to the dialog as plain values.
            val pending = valueState.getValue() as PendingAction?
            composer.Z(536763632)
            if (pending != null) {
                val isReset = pending.kind == LicenseOperation.RESET_LICENSE
                val pendingText = pending.text
                val pendingTime = pending.time
                val flagValue = flagState.getValue() as Boolean
                val selectionValue = selectionState.getValue() as Boolean
                val optionsValue = optionsState.getValue() as String?
                composer.Z(1992322385)
                // The confirm handler is rebuilt when any of these twelve inputs changes,
                // including the pending object itself. So a new pending value always gives a new
                // handler that captures it.
                val pendingConfirmChanged = composer.f(optionsState) or composer.h(viewModel) or
                    composer.h(licenseStore) or composer.h(activity) or composer.f(valueState) or
                    composer.h(repository) or composer.f(selectionState) or composer.f(deviceState) or
                    composer.f(screenState) or composer.f(busyState) or composer.h(eventSink) or composer.f(pending)
                var pendingConfirm = composer.N()
                if (pendingConfirmChanged || pendingConfirm === empty) {
                    // PendingActionConfirm is cast to ci.c_2 rather than ci.a_2. It is handed both
                    // flagState and labelState along with the pending object.
                    pendingConfirm = PendingActionConfirm(
                        pending, viewModel, flagState, optionsState, licenseStore, activity, repository, valueState,
                        emailState, selectionState, progressState, eventSink, deviceState, listState, screenState,
                        busyState, selectedState, labelState,
                    )
                    composer.k0(pendingConfirm)
                }
                val onPendingConfirm = pendingConfirm as ci.c_2
                composer.p(false)
                composer.Z(1992324867)
                val pendingSecondaryChanged = composer.f(optionsState) or composer.h(viewModel) or
                    composer.h(licenseStore) or composer.f(selectionState) or composer.f(valueState) or
                    composer.h(repository) or composer.h(activity) or composer.f(pending)
                var pendingSecondary = composer.N()
                if (pendingSecondaryChanged || pendingSecondary === empty) {
                    // The secondary action reuses the LicenseActions name, but with a different
                    // argument list from the prompt confirm: it starts from the pending object and
                    // carries the options, selection and value holders.
                    pendingSecondary = LicenseActions(
                        pending, viewModel, flagState, optionsState, licenseStore, selectionState, valueState,
                        repository, activity, emailState,
                    )
                    composer.k0(pendingSecondary)
                }
                val onPendingSecondary = pendingSecondary as ci.a_2
                composer.p(false)
                composer.Z(1992327111)
                val pendingDismissChanged = composer.f(valueState) or composer.f(optionsState) or
                    composer.f(selectionState)
                var pendingDismiss = composer.N()
                if (pendingDismissChanged || pendingDismiss === empty) {
                    // Dismissing passes all three holders the change check watches: value, options
                    // and selection, with the value 3.
                    pendingDismiss = StateResets(valueState, optionsState, selectionState, 3)
                    composer.k0(pendingDismiss)
                }
                val onPendingDismiss = pendingDismiss as ci.a_2
                composer.p(false)
                LicenseDialogs.PendingActionDialog(
                    isReset, pendingText, pendingTime, flagValue, selectionValue, optionsValue, onPendingConfirm,
                    onPendingSecondary, onPendingDismiss, composer, 0,
                )
            }
            composer.p(false)

            val deviceSelection = deviceState.getValue() as DeviceSelection?
            composer.Z(536792228)
            // The device dialog appears only while deviceState holds a selection. The dialog gets
            // just the selection's device, while the confirm handler gets the whole selection.
            if (deviceSelection != null) {
                val device = deviceSelection.device
                composer.Z(1992340856)
                // Eleven inputs trigger a rebuild of the confirm handler. Among them are keyState
                // and inputState, which this handler takes and the other dialogs here do not.
                val deviceConfirmChanged = composer.f(deviceState) or composer.h(deviceSelection) or
                    composer.h(viewModel) or composer.h(repository) or composer.h(activity) or
                    composer.f(screenState) or composer.f(busyState) or composer.h(eventSink) or
                    composer.f(keyState) or composer.f(inputState) or composer.h(licenseStore)
                var deviceConfirm = composer.N()
                if (deviceConfirmChanged || deviceConfirm === empty) {
                    deviceConfirm = DeviceDialogConfirm(
                        deviceSelection, deviceState, activity, keyState, inputState, screenState, listState,
                        licenseStore, viewModel, progressState, repository, emailState, eventSink, busyState,
                    )
                    composer.k0(deviceConfirm)
                }
                val onDeviceConfirm = deviceConfirm as ci.c_2
                composer.p(false)
                composer.Z(1992352514)
                val deviceChanged = composer.f(deviceState)
                var deviceDismiss = composer.N()
                if (deviceChanged || deviceDismiss === empty) {
                    // Dismiss uses DialogClear(deviceState, 2) and is rebuilt only when
                    // deviceState itself changes.
                    deviceDismiss = DialogClear(deviceState, 2)
                    composer.k0(deviceDismiss)
                }
                val onDeviceDismiss = deviceDismiss as ci.a_2
                composer.p(false)
                LicenseDialogs.DeviceDialog(device, onDeviceConfirm, onDeviceDismiss, composer, 8)
            }
            composer.p(false)

            // The notice comes from the activity's noticeState, not from a constructor holder. Its
            // dismiss object ActivityActions(activity, 1) is rebuilt only when a different
            // activity is passed.
            val notice = activity.noticeState
            composer.Z(536812774)
            val activityChanged = composer.h(activity)
            var noticeDismiss = composer.N()
            if (activityChanged || noticeDismiss === empty) {
                noticeDismiss = ActivityActions(activity, 1)
                composer.k0(noticeDismiss)
            }
            val onNoticeDismiss = noticeDismiss as ci.a_2
            composer.p(false)
            // 3072 and 4 are passed as the last two arguments, after the composer. The fixed
            // notice value comes from LicenseScreenSingletons.
            NoticeHosts.NoticeHost(notice, onNoticeDismiss, null, LicenseScreenSingletons.notice, composer, 3072, 4)
            composer.p(true)
        }
        // The return value is the same on both branches, so callers get nothing from it about what
        // was drawn.
        return nh.x_2.a
    }
}
