/*
 * Builds the configuration-selection screen as a composable function object whose `kind` picks one
 * of two bodies. Kind 0 emits three nested layout nodes: a root box filling the screen, a column
 * inside it, and a 56-high top bar row inside that. It then adds the configuration list and eleven
 * optional dialogs, each shown only while its state holder on `activity` is true or non-null. Any
 * other kind wraps a fresh kind-0 instance inside `SpinnerKt.Spinner`. Every callback goes through
 * the same cache pattern: read the slot with `N()`, rebuild when a change check is true or the
 * slot holds `u0.l_2.a`, store it with `k0`, then cast.
 */
package selection

import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import composeutil.ComposerOutlines
import di.Function0
import di.Function1
import di.Function2
import nodeutil.NodeOutlines
import oh.Unit
import app.ui3.ConfigScreensKt
import app.ui3.ImportDialogKt
import screens.TextUnits
import spinner.SpinnerKt

/**
 * `activity` supplies every piece of shown state and is the receiver of almost every callback.
 * `config` is used only for the back action and is passed on unchanged to the nested kind-0
 * instance that the spinner branch creates.
 */
class ScreenContentLambda(val activity: ConfigurationSelectionActivity, val config: b.g0_2, val kind: Int) : Function2<Any?, Any?, Any?> {
    /**
     * Both branches return `Unit`. The casts of `composerArg` to `u0.p_2` and `changedArg` to
     * `Number` throw `ClassCastException` for any other argument type, so callers must pass
     * exactly those.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        // Only 0 selects the screen body; every other value, for example 1 or -5, takes the `else`
        // branch and renders the spinner wrapper around a kind-0 instance.
        when (kind) {
            0 -> {
                val composer = composerArg as u0.p_2
                // Only the low two bits of `changedArg` are tested. For example, 6 gives 6 and 3 =
                // 2, so when `C()` also returns true, only `T()` runs and nothing is emitted. A
                // value of 3 gives 3, so the full body is built.
                if (((changedArg as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    // Root box filling the screen with the color scheme background
                    val fillMaxSize: FillElement = androidx.compose.foundation.layout.c_2.b
                    val colorSchemeLocal = r0.a1_2.a
                    // The background colour is field `n` of the object that `composer.j` returns
                    // for `colorSchemeLocal`. The title colour further down reads field `o` from
                    // the same local.
                    val rootModifier = androidx.compose.foundation.a_2.b(fillMaxSize, composer.j(colorSchemeLocal).n, n1.d0_2.a)
                    // The state holder is captured once and read twice, for the select button's
                    // flag and for the list's `selected` argument, so both see the same holder.
                    val selectedState = activity.selectedConfiguration
                    val rootPolicy = z.o_2.d(g1.c_2.a, false)
                    // The hash, the locals and the materialized modifier are all computed before
                    // `d0()` opens the node; the setters below then apply them to that node.
                    val rootHash = u0.b_2.q(composer)
                    val rootLocals = composer.l()
                    val rootMaterialized = g1.a_2.c(rootModifier, composer)
                    val nodeFactory = e2.j.b
                    composer.d0()
                    // When `R` is true, a new node is created through `k(nodeFactory)`; otherwise
                    // `n0()` runs instead. Either way the four setters that follow are applied.
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    val setMeasurePolicy = e2.j.f
                    // The setters run in the same order for all three nodes: measure policy,
                    // locals, composite key hash (conditionally), then modifier. The column and
                    // the row repeat this sequence step for step.
                    u0.b_2.x(setMeasurePolicy, rootPolicy, composer)
                    val setLocals = e2.j.e
                    u0.b_2.x(setLocals, rootLocals, composer)
                    val setHash = e2.j.g
                    // The composite key hash is pushed only when composer.R is true or
                    // the value from N() differs from rootHash, so an unchanged hash skips the
                    // update.
                    if (composer.R || composer.N() != rootHash) {
                        NodeOutlines.updateCompositeKeyHash(rootHash, composer, rootHash, setHash)
                    }
                    val setModifier = e2.j.d
                    u0.b_2.x(setModifier, rootMaterialized, composer)

                    // Main column
                    val columnModifier = androidx.compose.foundation.layout.b_2.k(z.d.m(z.d.n(fillMaxSize)), 8f, 0.0f, 2)
                    // The column's measure policy comes from `z.r_2.a` with `z.k_2.c` and
                    // `g1.c_2.n`. The row below instead uses `z.d1_2.a` with `z.k_2.a` and the
                    // vertical alignment `g1.c_2.l`.
                    val columnPolicy = z.r_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                    val columnHash = u0.b_2.q(composer)
                    val columnLocals = composer.l()
                    val columnMaterialized = g1.a_2.c(columnModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.x(setMeasurePolicy, columnPolicy, composer)
                    u0.b_2.x(setLocals, columnLocals, composer)
                    // The same hash-update rule as for the root applies here: the setter runs only
                    // when `R` is true or `N()` differs from `columnHash`.
                    if (composer.R || composer.N() != columnHash) {
                        NodeOutlines.updateCompositeKeyHash(columnHash, composer, columnHash, setHash)
                    }
                    u0.b_2.x(setModifier, columnMaterialized, composer)

                    // Top bar row
                    val topBarModifier = androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 56f)
                    val centerVertically = g1.c_2.l
                    val rowPolicy = z.d1_2.a(z.k_2.a, centerVertically, composer, 48)
                    val rowHash = u0.b_2.q(composer)
                    val rowLocals = composer.l()
                    val rowMaterialized = g1.a_2.c(topBarModifier, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.x(setMeasurePolicy, rowPolicy, composer)
                    u0.b_2.x(setLocals, rowLocals, composer)
                    if (composer.R || composer.N() != rowHash) {
                        NodeOutlines.updateCompositeKeyHash(rowHash, composer, rowHash, setHash)
                    }
                    u0.b_2.x(setModifier, rowMaterialized, composer)
                    // This group holds only the back callback. It is closed by the `p(false)`
                    // after the cast, before the back button is emitted.
                    composer.Z(1745859699)
                    // The back callback is keyed on `config`, not `activity`. A different `config`
                    // object forces a new `DispatcherActionLambda` even when `activity` is
                    // unchanged.
                    val configChanged = composer.h(config)
                    var backValue = composer.N()
                    val emptyValue = u0.l_2.a
                    // The lambda is rebuilt when the key changed or the slot holds `emptyValue`.
                    // For example, on the first pass `N()` yields `emptyValue`, so a
                    // `DispatcherActionLambda(config, 3)` is built and stored. Later passes with
                    // the same `config` cast whatever `N()` returned.
                    if (configChanged || backValue == emptyValue) {
                        backValue = DispatcherActionLambda(config, 3)
                        composer.k0(backValue)
                    }
                    val onBack = backValue as Function0<Unit>
                    composer.p(false)
                    // `onBack` is the first argument of `r0.s3_2.f`, and
                    // `SelectionComposables.backIcon` supplies the content.
                    r0.s3_2.f(onBack, null, false, null, SelectionComposables.backIcon, composer, 196608)
                    val title = dg.g_2.c(R.string.cfg_configurations, composer)
                    val titleColor = composer.j(colorSchemeLocal).o
                    // The title size is 24 sp, passed along with the bold-style weight `t2.k_2.f`
                    // and the colour read from `colorSchemeLocal`.
                    val titleSize = TextUnits.sp(24)
                    val titleWeight = t2.k_2.f
                    // `weight` is fixed at 1.0, so the guards below pass. The guards are kept
                    // because every `LayoutWeightElement` in this body is built with 1.0f, and any
                    // new value must stay above zero.
                    val weight = 1.0
                    if (!(weight > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    // The title's modifier is a `LayoutWeightElement(1.0f, true)` with 4f passed
                    // as the first padding value. Inside the row, this weight lets the title take
                    // the width left between the back button and the select button.
                    r0.v5_2.b(title,
                            androidx.compose.foundation.layout.b_2.m(LayoutWeightElement(1.0f, true), 4f, 0.0f,
                            0.0f, 0.0f, 14), titleColor, titleSize, titleWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 199680, 0,
                            131024)
                    // `hasSelection` is false exactly when `selectedConfiguration` holds null, and
                    // it is passed as the third argument of `r0.s3_2.i`.
                    val hasSelection = selectedState.value != null
                    composer.Z(1745895875)
                    // Unlike the back callback, this one is keyed on `activity`, so a new activity
                    // instance rebuilds `ActivityActionLambda(activity, 3)`.
                    val selectChanged = composer.h(activity)
                    var selectValue = composer.N()
                    if (selectChanged || selectValue == emptyValue) {
                        selectValue = ActivityActionLambda(activity, 3)
                        composer.k0(selectValue)
                    }
                    val onSelectButton = selectValue as Function0<Unit>
                    composer.p(false)
                    r0.s3_2.i(onSelectButton, null, hasSelection, null, null, null, SelectionComposables.selectButtonContent, composer, 805306368, 506)

                    // Menu actions; the first call also closes the top bar row
                    val menuChanged7 = ComposerOutlines.restartGroupChanged(composer, true, -1872509442, activity)
                    var menuValue7 = composer.N()
                    if (menuChanged7 || menuValue7 == emptyValue) {
                        menuValue7 = ActivityActionLambda(activity, 7)
                        composer.k0(menuValue7)
                    }
                    val menuAction7 = menuValue7 as Function0<Unit>
                    // Each `restartGroupChanged` call stands between two cached menu lambdas. Its
                    // Boolean result plays the same role as `h(...)` above: true forces a fresh
                    // `ActivityActionLambda` with the next kind.
                    val menuChanged14 = ComposerOutlines.restartGroupChanged(composer, false, -1872503354, activity)
                    var menuValue14 = composer.N()
                    if (menuChanged14 || menuValue14 == emptyValue) {
                        menuValue14 = ActivityActionLambda(activity, 14)
                        composer.k0(menuValue14)
                    }
                    val menuAction14 = menuValue14 as Function0<Unit>
                    val menuChanged16 = ComposerOutlines.restartGroupChanged(composer, false, -1872500930, activity)
                    var menuValue16 = composer.N()
                    if (menuChanged16 || menuValue16 == emptyValue) {
                        menuValue16 = ActivityActionLambda(activity, 16)
                        composer.k0(menuValue16)
                    }
                    val menuAction16 = menuValue16 as Function0<Unit>
                    val menuChanged17 = ComposerOutlines.restartGroupChanged(composer, false, -1872497503, activity)
                    var menuValue17 = composer.N()
                    if (menuChanged17 || menuValue17 == emptyValue) {
                        menuValue17 = ActivityActionLambda(activity, 17)
                        composer.k0(menuValue17)
                    }
                    val menuAction17 = menuValue17 as Function0<Unit>
                    val menuChanged18 = ComposerOutlines.restartGroupChanged(composer, false, -1872495194, activity)
                    var menuValue18 = composer.N()
                    if (menuChanged18 || menuValue18 == emptyValue) {
                        menuValue18 = ActivityActionLambda(activity, 18)
                        composer.k0(menuValue18)
                    }
                    val menuAction18 = menuValue18 as Function0<Unit>
                    val menuChanged19 = ComposerOutlines.restartGroupChanged(composer, false, -1872492593, activity)
                    var menuValue19 = composer.N()
                    if (menuChanged19 || menuValue19 == emptyValue) {
                        menuValue19 = ActivityActionLambda(activity, 19)
                        composer.k0(menuValue19)
                    }
                    val menuAction19 = menuValue19 as Function0<Unit>
                    val menuChanged20 = ComposerOutlines.restartGroupChanged(composer, false, -1872489992, activity)
                    var menuValue20 = composer.N()
                    if (menuChanged20 || menuValue20 == emptyValue) {
                        menuValue20 = ActivityActionLambda(activity, 20)
                        composer.k0(menuValue20)
                    }
                    val menuAction20 = menuValue20 as Function0<Unit>
                    val menuChanged21 = ComposerOutlines.restartGroupChanged(composer, false, -1872487908, activity)
                    var menuValue21 = composer.N()
                    if (menuChanged21 || menuValue21 == emptyValue) {
                        menuValue21 = ActivityActionLambda(activity, 21)
                        composer.k0(menuValue21)
                    }
                    val menuAction21 = menuValue21 as Function0<Unit>
                    val menuChanged11 = ComposerOutlines.restartGroupChanged(composer, false, -1872485818, activity)
                    var menuValue11 = composer.N()
                    if (menuChanged11 || menuValue11 == emptyValue) {
                        menuValue11 = ActivityActionLambda(activity, 11)
                        composer.k0(menuValue11)
                    }
                    val menuAction11 = menuValue11 as Function0<Unit>
                    // This `p(false)` closes the group that the last `restartGroupChanged` call
                    // opened, before `ActionsMenu` is emitted.
                    composer.p(false)
                    // `ActionsMenu` takes its callbacks by position, in the order of kinds 7, 14,
                    // 16, 17, 18, 19, 20, 21 and then 11. Reordering these arguments changes which
                    // menu entry triggers which activity action.
                    ConfigScreensKt.ActionsMenu(menuAction7, menuAction14, menuAction16, menuAction17, menuAction18, menuAction19,
                            menuAction20, menuAction21, menuAction11, composer, 0)

                    // Configuration list
                    val configurations = activity.configurations.value
                    val selected = selectedState.value
                    // This group caches the three `String` callbacks for the list,
                    // `ActivityCallbackLambda` kinds 3, 4 and 5, all keyed on `activity`.
                    composer.Z(-1872476630)
                    val listChanged3 = composer.h(activity)
                    var listValue3 = composer.N()
                    if (listChanged3 || listValue3 == emptyValue) {
                        listValue3 = ActivityCallbackLambda(activity, 3)
                        composer.k0(listValue3)
                    }
                    val listCallback3 = listValue3 as Function1<String, Unit>
                    val listChanged4 = ComposerOutlines.restartGroupChanged(composer, false, -1872474075, activity)
                    var listValue4 = composer.N()
                    if (listChanged4 || listValue4 == emptyValue) {
                        listValue4 = ActivityCallbackLambda(activity, 4)
                        composer.k0(listValue4)
                    }
                    val listCallback4 = listValue4 as Function1<String, Unit>
                    val listChanged5 = ComposerOutlines.restartGroupChanged(composer, false, -1872471432, activity)
                    var listValue5 = composer.N()
                    if (listChanged5 || listValue5 == emptyValue) {
                        listValue5 = ActivityCallbackLambda(activity, 5)
                        composer.k0(listValue5)
                    }
                    val listCallback5 = listValue5 as Function1<String, Unit>
                    composer.p(false)
                    // This guard repeats the check made for the title; with `weight` at 1.0 it
                    // passes before the list's `LayoutWeightElement` is built.
                    if (!(weight > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    // The list gets a `LayoutWeightElement(1.0f, true)`. In the column, this
                    // weight gives it the space left below the fixed-height top bar.
                    ConfigScreensKt.ConfigurationList(configurations, selected, listCallback3, listCallback4, listCallback5,
                            LayoutWeightElement(1.0f, true), composer, 0)
                    // This `p(true)` pairs with the column's `d0()`. The dialogs that follow are
                    // therefore emitted after the column ends, inside the root box.
                    composer.p(true)

                    // Dialogs
                    composer.Z(1568020269)
                    // Every dialog block follows the same shape: an outer `Z(id)` that always
                    // opens, a condition, an inner `Z(id)` with cached callbacks closed by
                    // `p(false)`, the dialog call, and then an outer `p(false)` that runs even
                    // when the condition is false.
                    if (activity.showTextEntryDialog.value) {
                        composer.Z(1568023656)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 22)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        val submitChanged = ComposerOutlines.restartGroupChanged(composer, false, 1568026258, activity)
                        var submitValue = composer.N()
                        if (submitChanged || submitValue == emptyValue) {
                            submitValue = ActivityCallbackLambda(activity, 6)
                            composer.k0(submitValue)
                        }
                        val onSubmit = submitValue as Function1<String, Unit>
                        composer.p(false)
                        ConfigScreensKt.TextEntryDialog(onDismiss, onSubmit, composer, 0)
                    }
                    // This closing runs whether or not the text entry dialog was shown, keeping
                    // the outer group balanced. Moving it inside the `if` would leave the group
                    // open whenever `showTextEntryDialog` is false.
                    composer.p(false)
                    // `promptDocument` is read once and used as both the condition and the
                    // captured value. The callbacks and the dialog therefore all see the same
                    // object from this pass.
                    val promptDocument = activity.promptDocument.value
                    composer.Z(1568035527)
                    if (promptDocument != null) {
                        composer.Z(-1872441175)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 23)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        // `or` is a non-short-circuit infix call, so `h(promptDocument)` runs even
                        // when `restartGroupChanged` already returned true. Using `||` would skip
                        // that call whenever the left side is true.
                        val firstChanged = ComposerOutlines.restartGroupChanged(composer, false, -1872438614, activity) or composer.h(promptDocument)
                        var firstValue = composer.N()
                        if (firstChanged || firstValue == emptyValue) {
                            // The two buttons get `DocumentActionLambda` kinds 9 and 0 for the
                            // same document. Across the file, kinds 0 through 9 are each used
                            // exactly once.
                            firstValue = DocumentActionLambda(activity, promptDocument, 9)
                            composer.k0(firstValue)
                        }
                        val onFirst = firstValue as Function0<Unit>
                        val secondChanged = ComposerOutlines.restartGroupChanged(composer, false, -1872431856, activity) or composer.h(promptDocument)
                        var secondValue = composer.N()
                        if (secondChanged || secondValue == emptyValue) {
                            secondValue = DocumentActionLambda(activity, promptDocument, 0)
                            composer.k0(secondValue)
                        }
                        val onSecond = secondValue as Function0<Unit>
                        composer.p(false)
                        ConfigScreensKt.DocumentPromptDialog(promptDocument, onDismiss, onFirst, onSecond, composer, 0)
                    }
                    composer.p(false)
                    val menuDocument = activity.menuDocument.value
                    composer.Z(1568059112)
                    // The menu dialog gets one dismiss action, `ActivityActionLambda` kind 2, and
                    // five document actions, kinds 1 through 5. Each action is keyed on both
                    // `activity` and `menuDocument`, so a different document rebuilds all five.
                    if (menuDocument != null) {
                        composer.Z(-1872417881)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 2)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        val option1Changed = ComposerOutlines.restartGroupChanged(composer, false, -1872415384, activity) or composer.h(menuDocument)
                        var option1Value = composer.N()
                        if (option1Changed || option1Value == emptyValue) {
                            option1Value = DocumentActionLambda(activity, menuDocument, 1)
                            composer.k0(option1Value)
                        }
                        val onOption1 = option1Value as Function0<Unit>
                        val option2Changed = ComposerOutlines.restartGroupChanged(composer, false, -1872408690, activity) or composer.h(menuDocument)
                        var option2Value = composer.N()
                        if (option2Changed || option2Value == emptyValue) {
                            option2Value = DocumentActionLambda(activity, menuDocument, 2)
                            composer.k0(option2Value)
                        }
                        val onOption2 = option2Value as Function0<Unit>
                        val option3Changed = ComposerOutlines.restartGroupChanged(composer, false, -1872402003, activity) or composer.h(menuDocument)
                        var option3Value = composer.N()
                        if (option3Changed || option3Value == emptyValue) {
                            option3Value = DocumentActionLambda(activity, menuDocument, 3)
                            composer.k0(option3Value)
                        }
                        val onOption3 = option3Value as Function0<Unit>
                        val option4Changed = ComposerOutlines.restartGroupChanged(composer, false, -1872395184, activity) or composer.h(menuDocument)
                        var option4Value = composer.N()
                        if (option4Changed || option4Value == emptyValue) {
                            option4Value = DocumentActionLambda(activity, menuDocument, 4)
                            composer.k0(option4Value)
                        }
                        val onOption4 = option4Value as Function0<Unit>
                        val option5Changed = ComposerOutlines.restartGroupChanged(composer, false, -1872388369, activity) or composer.h(menuDocument)
                        var option5Value = composer.N()
                        if (option5Changed || option5Value == emptyValue) {
                            option5Value = DocumentActionLambda(activity, menuDocument, 5)
                            composer.k0(option5Value)
                        }
                        val onOption5 = option5Value as Function0<Unit>
                        composer.p(false)
                        // As with `ActionsMenu`, the five options are matched by position to
                        // `DocumentMenuDialog`'s parameters.
                        ConfigScreensKt.DocumentMenuDialog(menuDocument, onDismiss, onOption1, onOption2, onOption3, onOption4, onOption5, composer, 0)
                    }
                    composer.p(false)
                    val editDocument = activity.editDocument.value
                    composer.Z(1568101664)
                    if (editDocument != null) {
                        composer.Z(-1872374555)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 4)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        val submitChanged = ComposerOutlines.restartGroupChanged(composer, false, -1872372105, activity) or composer.h(editDocument)
                        var submitValue = composer.N()
                        if (submitChanged || submitValue == emptyValue) {
                            // `DocumentCallbackLambda` takes the kind before the document, unlike
                            // `DocumentActionLambda`, which takes the document first. It is a
                            // `Function1<String, Unit>`, so the dialog hands the submitted text
                            // back through it.
                            submitValue = DocumentCallbackLambda(activity, 1, editDocument)
                            composer.k0(submitValue)
                        }
                        val onSubmit = submitValue as Function1<String, Unit>
                        composer.p(false)
                        ConfigScreensKt.DocumentEditDialog(editDocument, onDismiss, onSubmit, composer, 0)
                    }
                    composer.p(false)
                    val alertDocument = activity.alertDocument.value
                    composer.Z(1568119563)
                    // The alert has only one cached callback, the dismiss action. Its content
                    // lambdas are created on each pass through `c1.k_2.d` with fixed integer keys
                    // rather than through the `N()`/`k0` cache.
                    if (alertDocument != null) {
                        composer.Z(-1872359569)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 5)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        composer.p(false)
                        // This dialog is built inline with `r0.s3_2.a` instead of a
                        // `ConfigScreensKt` function. Three content slots are wrapped by
                        // `c1.k_2.d`: one from `ActivityValueContentLambda` carrying
                        // `alertDocument`, one from `ActivityContentLambda` kind 2, and one from
                        // `DocumentContentLambda` kind 0. The `documentDialogIcon` is passed as a
                        // separate argument.
                        r0.s3_2.a(onDismiss, c1.k_2.d(1291437191, ActivityValueContentLambda(activity, 2, alertDocument), composer), null,
                                c1.k_2.d(1209526469, ActivityContentLambda(activity, 2), composer), SelectionComposables.documentDialogIcon,
                                c1.k_2.d(1086660386, DocumentContentLambda(alertDocument, 0), composer), null, 0L, 0L, 0L, 0L, 0.0f, null, composer,
                                1772592, 16276)
                    }
                    composer.p(false)
                    val confirmDocument = activity.confirmDocument.value
                    composer.Z(1568169215)
                    // The confirm dialog pairs dismiss action kind 6 with document action kind 6;
                    // the shared number is a coincidence of two separate kind ranges.
                    if (confirmDocument != null) {
                        composer.Z(-1872307129)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 6)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        val confirmChanged = ComposerOutlines.restartGroupChanged(composer, false, -1872304554, activity) or composer.h(confirmDocument)
                        var confirmValue = composer.N()
                        if (confirmChanged || confirmValue == emptyValue) {
                            confirmValue = DocumentActionLambda(activity, confirmDocument, 6)
                            composer.k0(confirmValue)
                        }
                        val onConfirm = confirmValue as Function0<Unit>
                        composer.p(false)
                        ConfigScreensKt.DocumentConfirmDialog(confirmDocument, onDismiss, onConfirm, composer, 0)
                    }
                    composer.p(false)
                    val choiceDocument = activity.choiceDocument.value
                    composer.Z(1568186076)
                    // The choice dialog's two buttons use document action kinds 7 and 8, both
                    // keyed on `activity` and `choiceDocument` through the same `or` pattern.
                    if (choiceDocument != null) {
                        composer.Z(-1872290328)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 8)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        val firstChanged = ComposerOutlines.restartGroupChanged(composer, false, -1872287671, activity) or composer.h(choiceDocument)
                        var firstValue = composer.N()
                        if (firstChanged || firstValue == emptyValue) {
                            firstValue = DocumentActionLambda(activity, choiceDocument, 7)
                            composer.k0(firstValue)
                        }
                        val onFirst = firstValue as Function0<Unit>
                        val secondChanged = ComposerOutlines.restartGroupChanged(composer, false, -1872280873, activity) or composer.h(choiceDocument)
                        var secondValue = composer.N()
                        if (secondChanged || secondValue == emptyValue) {
                            secondValue = DocumentActionLambda(activity, choiceDocument, 8)
                            composer.k0(secondValue)
                        }
                        val onSecond = secondValue as Function0<Unit>
                        composer.p(false)
                        ConfigScreensKt.DocumentChoiceDialog(choiceDocument, onDismiss, onFirst, onSecond, composer, 0)
                    }
                    composer.p(false)
                    composer.Z(1568211022)
                    // The four source states are read only while `showSourceDialog` is true,
                    // before the inner group opens. When the dialog is hidden, none of them is
                    // read.
                    if (activity.showSourceDialog.value) {
                        val sourceInput = activity.sourceInput.value
                        val sourceLoading = activity.sourceLoading.value
                        val sourceError = activity.sourceError.value
                        val sourceOptions = activity.sourceOptions.value
                        composer.Z(1568222625)
                        val inputChanged = composer.h(activity)
                        var inputValue = composer.N()
                        if (inputChanged || inputValue == emptyValue) {
                            // The input callback is `ActivityCallbackLambda` kind 1 and the option
                            // callback is kind 2. With kinds 3 to 6 used elsewhere, each kind from
                            // 1 through 6 appears exactly once in this file.
                            inputValue = ActivityCallbackLambda(activity, 1)
                            composer.k0(inputValue)
                        }
                        val onInput = inputValue as Function1<String, Unit>
                        val firstChanged = ComposerOutlines.restartGroupChanged(composer, false, 1568224901, activity)
                        var firstValue = composer.N()
                        if (firstChanged || firstValue == emptyValue) {
                            firstValue = ActivityActionLambda(activity, 9)
                            composer.k0(firstValue)
                        }
                        val onFirst = firstValue as Function0<Unit>
                        val secondChanged = ComposerOutlines.restartGroupChanged(composer, false, 1568228182, activity)
                        var secondValue = composer.N()
                        if (secondChanged || secondValue == emptyValue) {
                            secondValue = ActivityActionLambda(activity, 10)
                            composer.k0(secondValue)
                        }
                        val onSecond = secondValue as Function0<Unit>
                        val optionChanged = ComposerOutlines.restartGroupChanged(composer, false, 1568231116, activity)
                        var optionValue = composer.N()
                        if (optionChanged || optionValue == emptyValue) {
                            optionValue = ActivityCallbackLambda(activity, 2)
                            composer.k0(optionValue)
                        }
                        val onOption = optionValue as Function1<String, Unit>
                        composer.p(false)
                        // The state values are passed first and the callbacks after, in the order
                        // input, first action, second action, then option.
                        ConfigScreensKt.SourceInputDialog(sourceInput, sourceLoading, sourceError, sourceOptions, onInput, onFirst, onSecond,
                                onOption, composer, 0)
                    }
                    composer.p(false)
                    val pendingImport = activity.pendingImport.value
                    composer.Z(1568235665)
                    // The import dialog receives only `pendingImport` and a dismiss action, kind
                    // 12; any other behaviour is left to `ImportDialogKt.ImportDialog`.
                    if (pendingImport != null) {
                        composer.Z(-1872243096)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 12)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        composer.p(false)
                        ImportDialogKt.ImportDialog(pendingImport, onDismiss, composer, 0)
                    }
                    composer.p(false)
                    composer.Z(1568241148)
                    // The pair dialog's submit callback is a `Function2<String, String, Unit>`, so
                    // the dialog returns two strings at once.
                    if (activity.showPairDialog.value) {
                        composer.Z(1568244817)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            dismissValue = ActivityActionLambda(activity, 13)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        val submitChanged = ComposerOutlines.restartGroupChanged(composer, false, 1568247726, activity)
                        var submitValue = composer.N()
                        if (submitChanged || submitValue == emptyValue) {
                            // `ActivityPairCallbackLambda` takes its kind before `activity`, the
                            // reverse of the `ActivityActionLambda` and `ActivityCallbackLambda`
                            // constructors.
                            submitValue = ActivityPairCallbackLambda(1, activity)
                            composer.k0(submitValue)
                        }
                        val onSubmit = submitValue as Function2<String, String, Unit>
                        composer.p(false)
                        ConfigScreensKt.PairInputDialog(onDismiss, onSubmit, composer, 0)
                    }
                    composer.p(false)
                    val messageText = activity.messageText.value
                    composer.Z(1568259026)
                    // The message dialog mirrors the alert dialog's inline form. Here
                    // `ActivityContentLambda` kinds 0 and 1 fill two slots, and
                    // `ActivityValueContentLambda` carries `messageText`.
                    if (messageText != null) {
                        composer.Z(-1872220245)
                        val dismissChanged = composer.h(activity)
                        var dismissValue = composer.N()
                        if (dismissChanged || dismissValue == emptyValue) {
                            // Dismiss uses `ActivityActionLambda` kind 15. Across both branches of
                            // `invoke`, `ActivityActionLambda` kinds 0 through 23 are each used
                            // exactly once.
                            dismissValue = ActivityActionLambda(activity, 15)
                            composer.k0(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        composer.p(false)
                        r0.s3_2.a(onDismiss, c1.k_2.d(-716852830, ActivityContentLambda(activity, 0), composer), null,
                                c1.k_2.d(776331488, ActivityContentLambda(activity, 1), composer), SelectionComposables.messageDialogIcon,
                                c1.k_2.d(868624317, ActivityValueContentLambda(activity, 1, messageText), composer), null, 0L, 0L, 0L, 0L, 0.0f, null,
                                composer, 1772592, 16276)
                    }
                    composer.p(false)
                    // This final `p(true)` pairs with the root box's `d0()`, closing the last open
                    // node after every dialog group has been balanced.
                    composer.p(true)
                }
                // The screen body has no result of its own; `Unit` is returned whether the skip
                // branch or the full build ran.
                return Unit
            }
            else -> {
                // The spinner wrapper uses the same cast and skip check as kind 0, so the same
                // `changedArg` bits decide whether it is skipped.
                val composer = composerArg as u0.p_2
                if (((changedArg as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    composer.Z(-1260718915)
                    var stateValue = composer.N()
                    val emptyValue = u0.l_2.a
                    // Unlike the lambdas, this slot has no change check; only the `emptyValue`
                    // test decides whether `activity.spinnerState` is read and stored. When the
                    // slot is not empty, whatever `N()` returned is cast to `u0.v0_2<Boolean>`.
                    if (stateValue == emptyValue) {
                        stateValue = activity.spinnerState
                        composer.k0(stateValue)
                    }
                    val spinnerState = stateValue as u0.v0_2<Boolean>
                    // The two spinner callbacks are `ActivityActionLambda` kinds 0 and 1, each
                    // rebuilt when `restartGroupChanged` reports a change for `activity`.
                    val firstChanged = ComposerOutlines.restartGroupChanged(composer, false, -1260715583, activity)
                    var firstValue = composer.N()
                    if (firstChanged || firstValue == emptyValue) {
                        firstValue = ActivityActionLambda(activity, 0)
                        composer.k0(firstValue)
                    }
                    val onFirst = firstValue as Function0<Unit>
                    val secondChanged = ComposerOutlines.restartGroupChanged(composer, false, -1260717343, activity)
                    var secondValue = composer.N()
                    if (secondChanged || secondValue == emptyValue) {
                        secondValue = ActivityActionLambda(activity, 1)
                        composer.k0(secondValue)
                    }
                    val onSecond = secondValue as Function0<Unit>
                    composer.p(false)
                    // `Spinner` receives the cached state, both callbacks, and a content lambda
                    // wrapped by `c1.k_2.d` around a new `ScreenContentLambda(activity, config,
                    // 0)`. For example, an instance with kind 1 renders the spinner, and the
                    // spinner's content is the full kind-0 screen with the same `activity` and
                    // `config`.
                    SpinnerKt.Spinner(spinnerState, onFirst, onSecond, c1.k_2.d(567658831, ScreenContentLambda(activity, config, 0), composer), composer, 3078, 0)
                }
                // As in the kind-0 branch, `Unit` is the only return value, even when the skip
                // check left the spinner unbuilt.
                return Unit
            }
        }
    }
}
