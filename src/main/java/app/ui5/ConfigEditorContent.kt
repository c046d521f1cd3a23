/*
 * Builds the structured configuration editor screen as one callback that takes a composer and an
 * integer flag. It lays out a full-screen box holding a column with the header, an optional host
 * card, an optional license note, an animated page area, a draft error line and an open-file row,
 * followed by a run of dialogs. Nearly every input is a state whose .value is read during the
 * pass, so the header label, enabled flag, subtitle, notes and visible dialogs all follow the
 * current StructuredEditorMode and those values. Each callback is read back with composer.N() and
 * rebuilt, then handed to composer.k0(), only when that value is the shared empty marker or a
 * composer.f/g/h check on its inputs returns true. Each dialog checks its own state, so several
 * can be requested in the same pass.
 */
package app.ui5

import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement

import app.util2.HostViews

import com.calreza.chute.ConfigurationStructuredEditorActivity

import java.util.ArrayList

/**
 * Holds every state, label map and callback target the editor body needs, and implements ci.e_2 so
 * the body runs through invoke. Nothing is computed at construction and all state reads happen
 * inside invoke, so one instance can be invoked repeatedly and reflects the latest values each
 * time.
 */
class ConfigEditorContent(
    val localAllowed: Boolean,
    val configuration: app.chute.core.Configuration?,
    val editorState: app.editor.StructuredEditorState,
    modeState: u0.d1_2<*>,
    nameState: u0.d1_2<*>,
    val activity2: e1.r_2<*>,
    itemsState: u0.d1_2<*>,
    draftState: u0.d1_2<*>,
    val readOnly: Boolean,
    val activity: ConfigurationStructuredEditorActivity,
    titleState: u0.d1_2<*>,
    fileNameState: u0.d1_2<*>,
    val hostState: hf.HostEntry?,
    val validationState: u0.v0_2<*>,
    val sourceState: u0.v0_2<*>,
    val resultState: u0.v0_2<*>,
    val sharedState: u0.v0_2<*>,
    val selectionState: u0.v0_2<*>,
    val groupState: u0.v0_2<*>,
    val ruleState: u0.v0_2<*>,
    val ruleLabels: Map<*, *>,
    val sectionLabels: ArrayList<*>,
    val scope: mi.u_2,
    val dispatcher: zf.EditorContext,
    val policyState: u0.v0_2<*>,
    val proxyState: u0.v0_2<*>,
    val ruleProviderState: u0.v0_2<*>,
    val dnsState: u0.v0_2<*>,
    val advancedState: u0.v0_2<*>,
    val hostsState: u0.v0_2<*>,
    warningState: u0.v0_2<*>,
    val errorState: u0.v0_2<*>,
    val logState: u0.v0_2<*>,
    val loadingState: u0.v0_2<*>,
    val saveState: u0.v0_2<*>,
    val exportState: u0.v0_2<*>,
    val importState: u0.v0_2<*>,
    val previewState: u0.v0_2<*>,
    val policyLabels: Map<*, *>,
    val sectionTabs: Map<*, *>,
    val extraMap: Map<*, *>
) : ci.e_2<Any?, Any?, Any?> {
    /**
     * These six constructor parameters arrive as u0.d1_2 and are stored as u0.v0_2, the type the
     * body reads .value from and passes on to callbacks; warningState is stored as u0.i2 the same
     * way.
     */
    val modeState: u0.v0_2<*> = modeState
    val nameState: u0.v0_2<*> = nameState
    val itemsState: u0.v0_2<*> = itemsState
    val draftState: u0.v0_2<*> = draftState
    val titleState: u0.v0_2<*> = titleState
    val fileNameState: u0.v0_2<*> = fileNameState
    val warningState: u0.i2<*> = warningState

    /**
     * o1 must be the composer and o2 a Number, or the casts throw ClassCastException. When the low
     * two bits of o2 equal 2 and composer.C() returns true, only composer.T() runs and nothing
     * below is emitted. For example, o2 = 6 gives 6 and 3 = 2, while o2 = 7 gives 3 and always
     * takes the full path.
     */
    override fun invoke(o1: Any?, o2: Any?): Any? {
        val composer = o1 as u0.p_2
        if (((o2 as Number).toInt() and 3) == 2 && composer.C()) {
            composer.T()
        } else {
            // Root box filling the screen with the theme background
            val fillMaxSize: FillElement = androidx.compose.foundation.layout.d.c
            // The background color comes from the theme object returned by composer.j(r0.b1_2.a),
            // so it is re-read on every pass; fillMaxSize is reused below as the base of the
            // column modifier.
            val background: g1.r_2 = androidx.compose.foundation.a_2.b(
                fillMaxSize, (composer.j(r0.b1_2.a) as r0.z0_2).n, n1.d0_2.a
            )
            val boxPolicy: c2.i0_2 = z.o_2.d(g1.c_2.a, false)
            val boxHash = u0.b_2.r(composer)
            val boxLocals: u0.g1_2 = composer.l()
            val boxModifier: g1.r_2 = g1.a_2.c(background, composer)
            val nodeFactory: e2.i = e2.j.b
            // Node setup keeps a fixed order: composer.d0(), then composer.k(nodeFactory) when
            // composer.R is true or composer.n0() otherwise, then measure policy, locals, hash and
            // modifier. The column and the file row repeat this sequence with the same setters, so
            // a change to one copy belongs in all three.
            composer.d0()
            if (composer.R) {
                composer.k(nodeFactory)
            } else {
                composer.n0()
            }
            val setMeasurePolicy: e2.h_2 = e2.j.f
            u0.b_2.z(setMeasurePolicy, boxPolicy, composer)
            val setLocals: e2.h_2 = e2.j.e
            u0.b_2.z(setLocals, boxLocals, composer)
            val setHash: e2.h_2 = e2.j.g
            // The hash setter runs only when composer.R is true or composer.N() differs from
            // boxHash, so an unchanged hash skips q.f0_2.v.
            if (composer.R || composer.N() != boxHash) {
                q.f0_2.v(boxHash, composer, boxHash, setHash)
            }
            val setModifier: e2.h_2 = e2.j.d
            u0.b_2.z(setModifier, boxModifier, composer)

            // Column holding header, page content and footer
            val columnBase: g1.r_2 = z.d.m(z.d.n(fillMaxSize))
            // spacing (8) is both the column's padding argument and the height of the spacers
            // after the host card, after the license note and before the draft error, so changing
            // it moves all of them together.
            val spacing = 8f
            val columnModifier: g1.r_2 = androidx.compose.foundation.layout.c_2.l(columnBase, spacing, 0.0f, 2)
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
            u0.b_2.z(setMeasurePolicy, columnPolicy, composer)
            u0.b_2.z(setLocals, columnLocals, composer)
            if (composer.R || composer.N() != columnHash) {
                q.f0_2.v(columnHash, composer, columnHash, setHash)
            }
            u0.b_2.z(setModifier, columnNodeModifier, composer)

            // Label choice, checked in this order: Main with localAllowed gives el_make_local,
            // Main without it gives el_save, any mode in detailModes gives el_done, and any other
            // mode gives no label. Each branch opens one composer.Z group and closes it with
            // composer.p(false), the null branch included, and new branches must keep that
            // pairing.
            val mode = modeState.value as app.settings.StructuredEditorMode
            val main = app.settings.StructuredEditorMode.Main
            val actionLabel: String?
            if (mode == main && localAllowed) {
                composer.Z(1368556415)
                actionLabel = b9.r_2.b(com.calreza.chute.R.string.el_make_local, composer)
                composer.p(false)
            } else if (modeState.value as app.settings.StructuredEditorMode == main) {
                composer.Z(1368559545)
                actionLabel = b9.r_2.b(com.calreza.chute.R.string.el_save, composer)
                composer.p(false)
            } else {
                val current = modeState.value as app.settings.StructuredEditorMode
                if (app.settings.StructuredEditorMode.detailModes.contains(current)) {
                    composer.Z(1368562041)
                    actionLabel = b9.r_2.b(com.calreza.chute.R.string.el_done, composer)
                    composer.p(false)
                } else {
                    composer.Z(-524182108)
                    composer.p(false)
                    actionLabel = null
                }
            }

            // actionEnabled uses the same mode split as the label. Main with localAllowed is
            // always enabled. Main without it needs a non-null configuration and
            // editorState.hasChanges true. A detail mode needs a non-null DraftValidation whose
            // valid is true. Any other mode is disabled. Example: a detail mode with validation
            // null shows the el_done label but leaves it disabled.
            val modeForAction = modeState.value as app.settings.StructuredEditorMode
            val config = configuration
            val actionEnabled: Boolean
            if (modeForAction != main || !localAllowed) {
                if (modeState.value as app.settings.StructuredEditorMode == main) {
                    actionEnabled = config != null && (editorState.hasChanges.value as Boolean)
                } else {
                    val current = modeState.value as app.settings.StructuredEditorMode
                    if (app.settings.StructuredEditorMode.detailModes.contains(current)) {
                        val validation = validationState.value as app.settings.DraftValidation?
                        actionEnabled = validation != null && validation.valid
                    } else {
                        actionEnabled = false
                    }
                }
            } else {
                actionEnabled = true
            }

            // The title comes from the current mode's titleRes. A subtitle exists only in Main:
            // the configuration name, or el_missing_configuration when the configuration or its
            // name is null.
            val title = b9.r_2.b((modeState.value as app.settings.StructuredEditorMode).titleRes, composer)
            composer.Z(1368587979)
            val subtitle: String?
            if (modeState.value as app.settings.StructuredEditorMode == main) {
                val name: String? = if (config != null) config.name else null
                subtitle = name ?: b9.r_2.b(com.calreza.chute.R.string.el_missing_configuration, composer)
            } else {
                subtitle = null
            }
            composer.p(false)

            composer.Z(1368592773)
            // The back handler is rebuilt only when one of these seven checks returns true or
            // nothing has been stored yet; otherwise the stored EditorBackHandler is reused across
            // passes.
            val backChanged = composer.f(modeState) or composer.f(nameState) or composer.f(activity2) or
                composer.f(itemsState) or composer.f(draftState) or composer.g(readOnly) or composer.h(activity)
            var backAction = composer.N()
            val empty: u0.r0_2 = u0.l_2.a
            if (backChanged || backAction === empty) {
                backAction = EditorBackHandler(
                    modeState, nameState, sourceState, activity2, readOnly, activity, itemsState,
                    validationState, draftState, resultState, 1
                )
                composer.k0(backAction)
            }
            val onBack = backAction as ci.a_2<*>
            composer.p(false)

            // onAction follows the same branches as the label, so a label and its callback always
            // come from the same case. The make-local callback is built once, only when nothing is
            // stored. The save callback is rebuilt when the configuration, localAllowed,
            // draftState, activity, titleState or fileNameState check reports a change. The done
            // callback is rebuilt when nameState or modeState does. The last case pairs a null
            // label with a null callback.
            val modeForCallback = modeState.value as app.settings.StructuredEditorMode
            val onAction: ci.a_2<*>?
            if (modeForCallback == main && localAllowed) {
                composer.Z(-523036533)
                composer.Z(1368601175)
                var makeLocal = composer.N()
                if (makeLocal === empty) {
                    makeLocal = app.tunnel.StateCallback(sharedState, 25)
                    composer.k0(makeLocal)
                }
                onAction = makeLocal as ci.a_2<*>
                composer.p(false)
                composer.p(false)
            } else if (modeState.value as app.settings.StructuredEditorMode == main) {
                composer.Z(-522941425)
                composer.Z(1368604243)
                // SaveConfigurationAction also receives selectionState, groupState and ruleState;
                // the same selectionState and groupState drive the confirm dialog and the host
                // dialog further down.
                val saveChanged = composer.h(config) or composer.g(localAllowed) or composer.f(draftState) or
                    composer.h(activity) or composer.f(titleState) or composer.f(fileNameState)
                var save = composer.N()
                if (saveChanged || save === empty) {
                    save = SaveConfigurationAction(
                        config, localAllowed, activity, draftState, titleState, fileNameState,
                        selectionState, groupState, ruleState
                    )
                    composer.k0(save)
                }
                onAction = save as ci.a_2<*>
                composer.p(false)
                composer.p(false)
            } else {
                val current = modeState.value as app.settings.StructuredEditorMode
                if (app.settings.StructuredEditorMode.detailModes.contains(current)) {
                    composer.Z(-522854408)
                    composer.Z(1368607050)
                    val doneChanged = composer.f(nameState) or composer.f(modeState)
                    var done = composer.N()
                    if (doneChanged || done === empty) {
                        done = app.settings.ModeStateAction(nameState, validationState, modeState, 2)
                        composer.k0(done)
                    }
                    onAction = done as ci.a_2<*>
                    composer.p(false)
                    composer.p(false)
                } else {
                    composer.Z(-522488764)
                    composer.p(false)
                    onAction = null
                }
            }

            // EditorHeader takes title, subtitle, back callback, label, enabled flag and action
            // callback in that order, and a 12-unit spacer follows it.
            EditorHeader.render(title, subtitle, onBack, actionLabel, actionEnabled, onAction, composer, 0)
            val modifierCompanion: g1.o_2 = g1.o_2.a
            z.d.d(androidx.compose.foundation.layout.d.e(modifierCompanion, 12f), composer)

            composer.Z(1368624265)
            // The host card and its spacer appear only when hostState is non-null. The
            // composer.Z/p(false) pair around them is emitted either way.
            val host = hostState
            if (host != null) {
                HostViews.hostCard(host, localAllowed, composer, 0, 0)
                z.d.d(androidx.compose.foundation.layout.d.e(modifierCompanion, spacing), composer)
            }
            composer.p(false)

            // Modes that need a license show a note while the app is unlicensed
            val noteCandidate: Int? = when ((modeState.value as app.settings.StructuredEditorMode).ordinal) {
                21, 22, 23, 24, 25, 26, 27, 28 -> com.calreza.chute.R.string.lic_note_rewrite
                29, 30 -> com.calreza.chute.R.string.lic_note_scripts
                33, 34 -> com.calreza.chute.R.string.lic_note_mitm
                35 -> com.calreza.chute.R.string.lic_note_capture
                else -> null
            }
            var note: Int? = null
            if (noteCandidate != null && !(activity.licensedState.value as Boolean)) {
                note = noteCandidate
            }
            composer.Z(1368632712)
            if (note != null) {
                val noteText = b9.r_2.b(note, composer)
                composer.Z(684707061)
                // The note click runs ActivityAction(activity, 0), rebuilt only when the activity
                // check reports a change. The open-file button below uses ActivityAction(activity,
                // 1) under the same rule, and the two differ only in that trailing argument.
                val activityChanged = composer.h(activity)
                var noteAction = composer.N()
                if (activityChanged || noteAction === empty) {
                    noteAction = ActivityAction(activity, 0)
                    composer.k0(noteAction)
                }
                val onNoteClick = noteAction as ci.a_2<*>
                composer.p(false)
                app.license.Notices.notice(noteText, onNoteClick, null, composer, 0, 4)
                z.d.d(androidx.compose.foundation.layout.d.e(modifierCompanion, spacing), composer)
            }
            composer.p(false)

            // pageContent captures almost every state so the page body can read and update them
            // itself. It is built on every pass under a fixed key and handed to
            // AnimatedPageContent instead of being emitted here.
            val pageContent: c1.f_2 = c1.k_2.d(
                -805306789,
                EditorPageContent(
                    config, titleState, localAllowed, activity, editorState, fileNameState, draftState,
                    activity2, modeState, itemsState, nameState, readOnly, ruleLabels, sectionLabels, scope,
                    dispatcher, validationState, sourceState, resultState, policyState, proxyState,
                    ruleProviderState, dnsState, advancedState, hostsState, warningState, errorState, logState,
                    loadingState, saveState, exportState, importState, previewState
                ),
                composer
            )
            // pageState combines the current mode, itemsState.value (cast to Int, so that state
            // must hold an Int) and activity2.size. It is rebuilt on every pass and passed first,
            // with the weighted modifier and transitionSpec, to androidx.compose.animation.a_2.a
            // under the label configuration-editor-page.
            val pageState = EditorPageState(
                app.editor.EditorPage(modeState.value as app.settings.StructuredEditorMode, itemsState.value as Int),
                activity2.size
            )
            // The page fills the width and carries LayoutWeightElement(1.0f, true), so it takes
            // the column height left over after the header, cards, note and footer. The literal
            // weight 1.0 passes the positive-weight check.
            val pageModifier: g1.r_2 = androidx.compose.foundation.layout.d.c(modifierCompanion, 1.0f)
            if (!(1.0f > 0.0)) {
                a0.a_2.a("invalid weight; must be greater than zero")
            }
            val weightedModifier: g1.r_2 = pageModifier.e(LayoutWeightElement(1.0f, true))
            composer.Z(1370332960)
            var transition = composer.N()
            // transitionSpec depends on no input, so it is built once, only when nothing is
            // stored.
            if (transition === empty) {
                transition = app.onboarding.TransitionSpecs(8)
                composer.k0(transition)
            }
            val transitionSpec = transition as ci.c_2<*, *>
            composer.p(false)
            val animatedContent: c1.f_2 = c1.k_2.d(
                -1130170048,
                AnimatedPageContent(pageState, policyLabels, sectionTabs, validationState, nameState, extraMap, pageContent),
                composer
            )
            androidx.compose.animation.a_2.a(
                pageState, weightedModifier, transitionSpec, null, "configuration-editor-page", null,
                animatedContent, composer, 1597824
            )

            // The draftState text is shown as an error only when ki.n_2.O is false for it and it
            // differs from the localized el_valid_configuration string, so the valid message
            // itself is never shown as an error.
            val validText = b9.r_2.b(com.calreza.chute.R.string.el_valid_configuration, composer)
            composer.Z(1370419763)
            if (!ki.n_2.O(draftState.value as String) && (draftState.value as String) != validText) {
                z.d.d(androidx.compose.foundation.layout.d.e(modifierCompanion, spacing), composer)
                app.settings.ErrorViews.errorText(draftState.value as String, composer, 48)
            }
            composer.p(false)

            composer.Z(1370428028)
            // The open-file row needs all of the following: a non-null configuration, isLocal()
            // false, Main mode, and a file-name extra on the launching intent for which ki.n_2.O
            // is false (a missing extra is treated as an empty string). Inside the branch,
            // composer.p(true) pairs with the row's composer.d0().
            if (config != null && !config.isLocal()) {
                val fileName = activity.intent.getStringExtra("com.calreza.chute.extra.FILE_NAME")
                if (!ki.n_2.O(fileName ?: "") && modeState.value as app.settings.StructuredEditorMode == main) {
                    z.d.d(androidx.compose.foundation.layout.d.e(modifierCompanion, 4f), composer)
                    val rowModifier: g1.r_2 = androidx.compose.foundation.layout.d.c(modifierCompanion, 1.0f)
                    val rowPolicy: z.f1_2 = z.d1_2.a(z.k_2.b, g1.c_2.k, composer, 6)
                    val rowHash = u0.b_2.r(composer)
                    val rowLocals: u0.g1_2 = composer.l()
                    val rowNodeModifier: g1.r_2 = g1.a_2.c(rowModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setMeasurePolicy, rowPolicy, composer)
                    u0.b_2.z(setLocals, rowLocals, composer)
                    if (composer.R || composer.N() != rowHash) {
                        q.f0_2.v(rowHash, composer, rowHash, setHash)
                    }
                    u0.b_2.z(setModifier, rowNodeModifier, composer)
                    composer.Z(686509028)
                    val activityChanged = composer.h(activity)
                    var fileAction = composer.N()
                    if (activityChanged || fileAction === empty) {
                        fileAction = ActivityAction(activity, 1)
                        composer.k0(fileAction)
                    }
                    val onFileClick = fileAction as ci.a_2<*>
                    composer.p(false)
                    r0.t3_2.i(
                        onFileClick, null, false, null, null, null, EditorComposables.openFileLabel,
                        composer, 805306368, 510
                    )
                    composer.p(true)
                }
            }
            composer.p(false)
            // This composer.p(true) pairs with the column's composer.d0(). Everything after it,
            // the dialogs included, is emitted after the column and before the box's final
            // composer.p(true).
            composer.p(true)

            // The first dialog reads dnsState.value directly, while the next five get their
            // Boolean from vj.ComposerGroups.nextGroupValue with a group key and their own state.
            // All six sit between this composer.Z and the composer.p(false) after the proxy
            // dialog.
            composer.Z(1650447993)
            if (dnsState.value as Boolean) {
                composer.Z(1650450685)
                // The dismiss callbacks in this section capture only their own state and a fixed
                // number, so each is built once, when nothing is stored. The confirm and dismiss
                // slot contents are built on every pass.
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = app.tunnel.StateCallback(dnsState, 26)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        502602114,
                        ScopedConfirmContent(scope, fileNameState, activity, draftState, dnsState, ruleProviderState, 1),
                        composer
                    ),
                    null,
                    c1.k_2.d(2022870592, app.settings.StateComposable(dnsState, 23), composer),
                    EditorComposables.dnsDialogTitle, EditorComposables.dnsDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276
                )
            }
            // The rule-provider dialog differs from its neighbours. It uses a fixed
            // StaticAction(12) dismiss, takes EditorComposables.ruleProviderConfirm as its confirm
            // content and has no dismiss-button content.
            if (vj.ComposerGroups.nextGroupValue(composer, false, 1650480739, ruleProviderState) as Boolean) {
                composer.Z(1650483709)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = q5.StaticAction(12)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss, EditorComposables.ruleProviderConfirm, null, null,
                    EditorComposables.ruleProviderDialogTitle, EditorComposables.ruleProviderDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1769526, 0, 16284
                )
            }
            if (vj.ComposerGroups.nextGroupValue(composer, false, 1650493514, resultState) as Boolean) {
                composer.Z(1650496119)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = app.tunnel.StateCallback(resultState, 27)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(609790010, app.binding.ActivityStateContent(activity, 15, resultState), composer),
                    null,
                    c1.k_2.d(1298916728, app.settings.StateComposable(resultState, 24), composer),
                    EditorComposables.resultDialogTitle, EditorComposables.resultDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276
                )
            }
            // The source dialog's confirm content takes the same ten inputs as EditorBackHandler,
            // in a different order.
            if (vj.ComposerGroups.nextGroupValue(composer, false, 1650523464, sourceState) as Boolean) {
                composer.Z(1650526107)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = app.tunnel.StateCallback(sourceState, 28)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        1835455803,
                        DialogConfirmContent(
                            modeState, nameState, activity2, itemsState, draftState, readOnly, activity,
                            sourceState, validationState, resultState
                        ),
                        composer
                    ),
                    null,
                    c1.k_2.d(-1770384775, app.settings.StateComposable(sourceState, 16), composer),
                    EditorComposables.sourceDialogTitle, EditorComposables.sourceDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276
                )
            }
            if (vj.ComposerGroups.nextGroupValue(composer, false, 1650556289, sharedState) as Boolean) {
                composer.Z(1650558905)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = app.tunnel.StateCallback(sharedState, 29)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        -1233845700,
                        app.settings.ActivityConfirmContent(fileNameState, draftState, activity, sharedState, 5),
                        composer
                    ),
                    null,
                    c1.k_2.d(-544718982, app.settings.StateComposable(sharedState, 17), composer),
                    EditorComposables.sharedDialogTitle, EditorComposables.sharedDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276
                )
            }
            if (vj.ComposerGroups.nextGroupValue(composer, false, 1650587951, proxyState) as Boolean) {
                composer.Z(1650590455)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(proxyState, 0)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                // The proxy dialog's confirm content also takes localAllowed and dismisses with
                // DismissStateAction(proxyState, 0). The later dialogs use DismissStateAction with
                // 1 to 4 on their own states.
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        -8179907,
                        ItemConfirmContent(
                            activity, activity2, draftState, modeState, itemsState, nameState, proxyState,
                            validationState, localAllowed
                        ),
                        composer
                    ),
                    null,
                    c1.k_2.d(680946811, app.settings.StateComposable(proxyState, 18), composer),
                    EditorComposables.proxyDialogTitle, EditorComposables.proxyDialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276
                )
            }
            composer.p(false)

            // The screen-issue dialog appears while policyState holds a ScreenIssues. Seven
            // localized labels are paired with eight EditorScreen values and made into a map by
            // oh.a0_2.g. MapLabeler(8, screenNames) is rebuilt only when the composer.f check on
            // that map reports a change. The text is built by oh.m_2.P from issues.screens with a
            // newline separator and that labeler.
            val issues = policyState.value as ScreenIssues?
            composer.Z(1650623374)
            if (issues != null) {
                val policyGroupLabel = b9.r_2.b(com.calreza.chute.R.string.el_screen_policy_group, composer)
                val ruleLabel = b9.r_2.b(com.calreza.chute.R.string.el_screen_rule, composer)
                val policyLabel = b9.r_2.b(com.calreza.chute.R.string.el_screen_policy, composer)
                val proxyProviderLabel = b9.r_2.b(com.calreza.chute.R.string.el_screen_proxy_provider, composer)
                val ruleProviderLabel = b9.r_2.b(com.calreza.chute.R.string.el_screen_rule_provider, composer)
                val advancedLabel = b9.r_2.b(com.calreza.chute.R.string.el_screen_advanced, composer)
                val dnsLabel = b9.r_2.b(com.calreza.chute.R.string.el_screen_dns, composer)
                val screenPairs = arrayOf(
                    nh.i(app.editor.EditorScreen.Group, policyGroupLabel),
                    nh.i(app.editor.EditorScreen.Rule, ruleLabel),
                    nh.i(app.editor.EditorScreen.Policy, policyLabel),
                    nh.i(app.editor.EditorScreen.ProxyProvider, proxyProviderLabel),
                    nh.i(app.editor.EditorScreen.RuleProvider, ruleProviderLabel),
                    nh.i(app.editor.EditorScreen.GlobalUnderlying, advancedLabel),
                    nh.i(app.editor.EditorScreen.Dns, dnsLabel),
                    nh.i(app.editor.EditorScreen.Host, dnsLabel)
                )
                val screenNames = oh.a0_2.g(*screenPairs)
                val screens: List<*> = issues.screens
                composer.Z(1370668956)
                val namesChanged = composer.f(screenNames)
                var labeler = composer.N()
                if (namesChanged || labeler === empty) {
                    labeler = app.license.MapLabeler(8, screenNames)
                    composer.k0(labeler)
                }
                val toLabel = labeler as ci.c_2<*, *>
                composer.p(false)
                val issueText = oh.m_2.P(screens, "\n", null, null, toLabel, 30)
                composer.Z(1370675765)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(policyState, 1)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                val confirmButton: c1.f_2 = c1.k_2.d(
                    -1381057009, app.settings.IssueConfirmContent(fileNameState, issues, policyState, 10), composer
                )
                val dismissButton: c1.f_2 = c1.k_2.d(-1278969779, app.settings.StateComposable(policyState, 19), composer)
                // The title and text slots here are built from the issues value and from
                // issueText, unlike the other dialogs, which use fixed EditorComposables entries.
                val dialogTitle: c1.f_2 = c1.k_2.d(-1176882549, app.binding.ValueContent(12, issues), composer)
                val dialogText: c1.f_2 = c1.k_2.d(-1125838934, app.animation.TextContent(issueText, 15), composer)
                r0.t3_2.a(
                    onDismiss, confirmButton, null, dismissButton, dialogTitle, dialogText,
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276
                )
            }
            composer.p(false)

            // The export dialog, and the preview dialog below it, show the String held in
            // exportState or previewState as their text and have only a confirm slot. A null value
            // hides the dialog.
            val exportMessage = exportState.value as String?
            composer.Z(1650710267)
            if (exportMessage != null) {
                composer.Z(1370717271)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(exportState, 2)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(1673095920, app.settings.StateComposable(exportState, 20), composer),
                    null, null, EditorComposables.exportDialogTitle,
                    c1.k_2.d(1413664501, app.animation.TextContent(exportMessage, 16), composer),
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1769526, 0, 16284
                )
            }
            composer.p(false)

            val previewMessage = previewState.value as String?
            composer.Z(1650731127)
            if (previewMessage != null) {
                composer.Z(1370738136)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(previewState, 3)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(-1396205583, app.settings.StateComposable(previewState, 21), composer),
                    null, null, EditorComposables.previewDialogTitle,
                    c1.k_2.d(-1655637002, app.animation.TextContent(previewMessage, 17), composer),
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1769526, 0, 16284
                )
            }
            composer.p(false)

            // The confirm dialog appears while selectionState holds a ConfirmRequest. Its confirm
            // content takes the same nine inputs as SaveConfigurationAction plus the request, and
            // ConfirmRequestText fills the title slot with 0 and the text slot with 1 from that
            // same request.
            val request = selectionState.value as ConfirmRequest?
            composer.Z(1650753489)
            if (request != null) {
                composer.Z(1370758900)
                var dismiss = composer.N()
                if (dismiss === empty) {
                    dismiss = DismissStateAction(selectionState, 4)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                r0.t3_2.a(
                    onDismiss,
                    c1.k_2.d(
                        -1347776616,
                        DialogConfirmContent(
                            config, localAllowed, draftState, activity, titleState, fileNameState,
                            selectionState, groupState, ruleState, request
                        ),
                        composer
                    ),
                    null,
                    c1.k_2.d(1912155094, app.settings.StateComposable(selectionState, 22), composer),
                    c1.k_2.d(877119508, ConfirmRequestText(request, 0), composer),
                    c1.k_2.d(-1787881933, ConfirmRequestText(request, 1), composer),
                    null, 0L, 0L, 0L, 0L, 0.0f, null, composer, 1772598, 0, 16276
                )
            }
            composer.p(false)

            // The host dialog appears while groupState holds a HostEntry and goes through
            // HostViews.hostDialog instead of the shared dialog call. Confirm is rebuilt when the
            // draftState, activity or scope check reports a change, and dismiss only when the
            // activity check does. Both receive groupState and ruleState, the same pair
            // SaveConfigurationAction receives.
            val pendingHost = groupState.value as hf.HostEntry?
            composer.Z(1650830218)
            if (pendingHost != null) {
                composer.Z(1370838817)
                val confirmChanged = composer.f(draftState) or composer.h(activity) or composer.h(scope)
                var confirm = composer.N()
                if (confirmChanged || confirm === empty) {
                    confirm = com.CalreZa.KLNEKit.DNS.ScopedActivityAction(
                        activity, scope, ruleState, groupState, draftState, 5
                    )
                    composer.k0(confirm)
                }
                val onConfirm = confirm as ci.a_2<*>
                composer.p(false)
                composer.Z(1370901078)
                val activityChanged = composer.h(activity)
                var dismiss = composer.N()
                if (activityChanged || dismiss === empty) {
                    dismiss = HostDismissAction(activity, groupState, ruleState, 0)
                    composer.k0(dismiss)
                }
                val onDismiss = dismiss as ci.a_2<*>
                composer.p(false)
                HostViews.hostDialog(pendingHost, onConfirm, onDismiss, composer, 0)
            }
            composer.p(false)
            // This final composer.p(true) pairs with the box's composer.d0(). Both branches of
            // invoke then return nh.x_2.a.
            composer.p(true)
        }
        return nh.x_2.a
    }
}
