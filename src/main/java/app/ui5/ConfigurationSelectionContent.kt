/*
 * Builds the configuration-selection screen as a function object that is invoked with a composer
 * and a change-flags number. A variant-0 instance emits the body: a root box holding a column,
 * with a toolbar row above the configuration list, followed by a run of dialogs. Any other variant
 * wraps a fresh variant-0 instance inside AppScaffold.Screen. Each pass reads the activity's
 * observable fields, so the selection, the list and the set of open dialogs follow whatever the
 * activity last wrote there. Most click handlers are objects built around the activity, the
 * dispatcher or a document plus an integer selector, and each is kept between passes unless the
 * key it was built from changed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.ui5

import app.animation.ActivityCallback
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement
import app.util2.ConfigScreens
import app.util2.ImportDialog
import app.binding.ComposeContentLambda
import app.binding.WireGuardImport
import app.ui2.AppScaffold
import com.CalreZa.KLNEKit.Configurations.ConfigurationCallback
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import app.chute.core.ChuteConfigurationDocument
import app.tunnel.HostAction

/**
 * Composable content of [ConfigurationSelectionActivity]. [variant] 0 draws the screen body,
 * any other value draws the scaffold that hosts that body.
 */
class ConfigurationSelectionContent(
    @JvmField val activity: ConfigurationSelectionActivity,
    @JvmField val dispatcher: b.h0_2,
    @JvmField val variant: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * Both parameters are untyped, so the casts below throw ClassCastException if a caller passes
     * a different composer type or a non-Number flags value. The branch is fixed by the variant
     * given at construction. The same activity and dispatcher are threaded into every handler and
     * into the nested body.
     */
    override fun invoke(composerObject: Any?, changedObject: Any?) {
        when (variant) {
            0 -> {
                val composer = composerObject as u0.p_2
                // Skip test: for changed = 2 or 6 the low bits (changed and 3) give 2, and if
                // composer.C() then returns true, composer.T() is called and nothing else in this
                // branch runs. For changed = 1, 3 or 5 the mask gives 1 or 3, so the full body is
                // emitted regardless of composer.C().
                if (((changedObject as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    // fillElement serves twice: as the base of the background modifier here, and
                    // again, wrapped, as the column's modifier source, so the root box and the
                    // column start from the same element.
                    val fillElement: FillElement = androidx.compose.foundation.layout.d.c
                    // The background color is field n of the value returned for colorsLocal, cast
                    // to r0.z0_2. The title color later comes from field o of that same value, so
                    // both follow one shared color source.
                    val colorsLocal = r0.b1_2.a
                    val backgroundModifier = androidx.compose.foundation.a_2.b(
                        fillElement,
                        (composer.j(colorsLocal) as r0.z0_2).n,
                        n1.d0_2.a
                    )
                    // selectedState is captured once and read twice: for the toolbar action's
                    // enabled flag and for the name handed to the list. Both therefore see the
                    // same state object within one pass.
                    val selectedState = activity.selectedConfiguration

                    // Root box
                    val boxMeasurePolicy = z.o_2.d(g1.c_2.a, false)
                    val boxHash = u0.b_2.r(composer)
                    val boxLocals = composer.l()
                    val boxModifier = g1.a_2.c(backgroundModifier, composer)
                    val nodeFactory = e2.j.b
                    composer.d0()
                    // The same R test picks the creation path for all three layout nodes, so the
                    // three emit sequences must stay structurally identical.
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    val setMeasurePolicy = e2.j.f
                    u0.b_2.z(setMeasurePolicy, boxMeasurePolicy, composer)
                    val setLocals = e2.j.e
                    u0.b_2.z(setLocals, boxLocals, composer)
                    val setCompositeHash = e2.j.g
                    // The hash setter runs only when R is true or the value read back differs from
                    // boxHash. On a later pass where they match, this step is skipped.
                    if (composer.R || composer.N() != boxHash) {
                        q.f0_2.v(boxHash, composer, boxHash, setCompositeHash)
                    }
                    val setModifier = e2.j.d
                    u0.b_2.z(setModifier, boxModifier, composer)

                    // Column holding the toolbar row and the configuration list
                    val columnModifierSource = androidx.compose.foundation.layout.c_2.l(z.d.m(z.d.n(fillElement)), 8f, 0.0F, 2)
                    val columnPolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                    val columnHash = u0.b_2.r(composer)
                    val columnLocals = composer.l()
                    val columnModifier = g1.a_2.c(columnModifierSource, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setMeasurePolicy, columnPolicy, composer)
                    u0.b_2.z(setLocals, columnLocals, composer)
                    if (composer.R || composer.N() != columnHash) {
                        q.f0_2.v(columnHash, composer, columnHash, setCompositeHash)
                    }
                    u0.b_2.z(setModifier, columnModifier, composer)

                    // Toolbar row, 56 high
                    val rowModifierSource = androidx.compose.foundation.layout.d.e(
                        androidx.compose.foundation.layout.d.c(g1.o_2.a, 1.0F),
                        56f
                    )
                    val rowAlignment = g1.c_2.l
                    val rowPolicy = z.d1_2.a(z.k_2.a, rowAlignment, composer, 48)
                    val rowHash = u0.b_2.r(composer)
                    val rowLocals = composer.l()
                    val rowModifier = g1.a_2.c(rowModifierSource, composer)
                    composer.d0()
                    if (composer.R) {
                        composer.k(nodeFactory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(setMeasurePolicy, rowPolicy, composer)
                    u0.b_2.z(setLocals, rowLocals, composer)
                    if (composer.R || composer.N() != rowHash) {
                        q.f0_2.v(rowHash, composer, rowHash, setCompositeHash)
                    }
                    u0.b_2.z(setModifier, rowModifier, composer)

                    composer.Z(1745864627)
                    // The navigation button's handler wraps the dispatcher rather than the
                    // activity, so its key check below is on hostDispatcher.
                    val hostDispatcher = dispatcher
                    val dispatcherChanged = composer.h(hostDispatcher)
                    var rememberedDispatcherAction = composer.N()
                    val empty = u0.l_2.a
                    // A new HostAction with selector 6 is built only when dispatcherChanged is
                    // true or the value read back equals empty. Otherwise the earlier instance is
                    // reused, so the handler object stays the same across passes while the
                    // dispatcher does not change.
                    if (dispatcherChanged || rememberedDispatcherAction == empty) {
                        rememberedDispatcherAction = HostAction(hostDispatcher, 6)
                        composer.k0(rememberedDispatcherAction)
                    }
                    // The cast checks only that the object is a Function0. The Unit return type is
                    // erased and not verified.
                    val dispatcherAction = rememberedDispatcherAction as () -> Unit
                    composer.p(false)
                    r0.t3_2.f(dispatcherAction, null, false, null, ConfigurationSelectionSingletons.navigationIcon, composer, 196608)

                    // The title comes from the cfg_configurations string resource. Its size is the
                    // value b9.a7_2.f gives for 24, and its weight is t2.k_2.f.
                    val title = b9.r_2.b(R.string.cfg_configurations, composer)
                    val titleColor = (composer.j(colorsLocal) as r0.z0_2).o
                    val titleSize = b9.a7_2.f(24)
                    val titleWeight = t2.k_2.f
                    // weight is the constant 1.0, which satisfies the positive-weight guard. The
                    // same guard is run again before the list, whose LayoutWeightElement also uses
                    // 1.0F.
                    val weight = 1.0
                    if (!(weight > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    // LayoutWeightElement(1.0F, true) lets the title take whatever row width is
                    // left after the navigation button, the toolbar action and the menu. That
                    // places the last two at the end of the row.
                    r0.x5_2.b(
                        title,
                        androidx.compose.foundation.layout.c_2.n(LayoutWeightElement(1.0F, true), 4f, 0.0F, 0.0F, 0.0F, 14),
                        titleColor, titleSize, titleWeight, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                        199680, 0, 131024
                    )

                    // The toolbar action is enabled only while a configuration is selected
                    val hasSelection = selectedState.value != null
                    composer.Z(1745900803)
                    val activityChanged = composer.h(activity)
                    var rememberedToolbarAction = composer.N()
                    if (activityChanged || rememberedToolbarAction == empty) {
                        // The toolbar handler is keyed only on activity, not on the selection. A
                        // change of selection therefore toggles hasSelection without rebuilding
                        // this ConfigurationSelectionAction with selector 3.
                        rememberedToolbarAction = ConfigurationSelectionAction(activity, 3)
                        composer.k0(rememberedToolbarAction)
                    }
                    val toolbarAction = rememberedToolbarAction as () -> Unit
                    composer.p(false)
                    r0.t3_2.i(toolbarAction, null, hasSelection, null, null, null, ConfigurationSelectionSingletons.actionIcon, composer, 805306368, 506)

                    // Menu actions
                    val firstMenuChanged = vj.d.s(composer, true, -1872504514, activity)
                    var rememberedFirstMenu = composer.N()
                    if (firstMenuChanged || rememberedFirstMenu == empty) {
                        rememberedFirstMenu = ConfigurationSelectionAction(activity, 7)
                        composer.k0(rememberedFirstMenu)
                    }
                    val onFirstMenuItem = rememberedFirstMenu as () -> Unit
                    val secondMenuChanged = vj.d.s(composer, false, -1872498426, activity)
                    var rememberedSecondMenu = composer.N()
                    if (secondMenuChanged || rememberedSecondMenu == empty) {
                        rememberedSecondMenu = ConfigurationSelectionAction(activity, 14)
                        composer.k0(rememberedSecondMenu)
                    }
                    val onSecondMenuItem = rememberedSecondMenu as () -> Unit
                    val thirdMenuChanged = vj.d.s(composer, false, -1872496002, activity)
                    var rememberedThirdMenu = composer.N()
                    if (thirdMenuChanged || rememberedThirdMenu == empty) {
                        rememberedThirdMenu = ConfigurationSelectionAction(activity, 16)
                        composer.k0(rememberedThirdMenu)
                    }
                    val onThirdMenuItem = rememberedThirdMenu as () -> Unit
                    val fourthMenuChanged = vj.d.s(composer, false, -1872492575, activity)
                    var rememberedFourthMenu = composer.N()
                    if (fourthMenuChanged || rememberedFourthMenu == empty) {
                        rememberedFourthMenu = ConfigurationSelectionAction(activity, 17)
                        composer.k0(rememberedFourthMenu)
                    }
                    val onFourthMenuItem = rememberedFourthMenu as () -> Unit
                    val fifthMenuChanged = vj.d.s(composer, false, -1872490266, activity)
                    var rememberedFifthMenu = composer.N()
                    if (fifthMenuChanged || rememberedFifthMenu == empty) {
                        rememberedFifthMenu = ConfigurationSelectionAction(activity, 18)
                        composer.k0(rememberedFifthMenu)
                    }
                    val onFifthMenuItem = rememberedFifthMenu as () -> Unit
                    val sixthMenuChanged = vj.d.s(composer, false, -1872487665, activity)
                    var rememberedSixthMenu = composer.N()
                    if (sixthMenuChanged || rememberedSixthMenu == empty) {
                        rememberedSixthMenu = ConfigurationSelectionAction(activity, 19)
                        composer.k0(rememberedSixthMenu)
                    }
                    val onSixthMenuItem = rememberedSixthMenu as () -> Unit
                    val seventhMenuChanged = vj.d.s(composer, false, -1872485064, activity)
                    var rememberedSeventhMenu = composer.N()
                    if (seventhMenuChanged || rememberedSeventhMenu == empty) {
                        rememberedSeventhMenu = ConfigurationSelectionAction(activity, 20)
                        composer.k0(rememberedSeventhMenu)
                    }
                    val onSeventhMenuItem = rememberedSeventhMenu as () -> Unit
                    val eighthMenuChanged = vj.d.s(composer, false, -1872482980, activity)
                    var rememberedEighthMenu = composer.N()
                    if (eighthMenuChanged || rememberedEighthMenu == empty) {
                        rememberedEighthMenu = ConfigurationSelectionAction(activity, 21)
                        composer.k0(rememberedEighthMenu)
                    }
                    val onEighthMenuItem = rememberedEighthMenu as () -> Unit
                    val ninthMenuChanged = vj.d.s(composer, false, -1872480890, activity)
                    var rememberedNinthMenu = composer.N()
                    if (ninthMenuChanged || rememberedNinthMenu == empty) {
                        rememberedNinthMenu = ConfigurationSelectionAction(activity, 10)
                        composer.k0(rememberedNinthMenu)
                    }
                    val onNinthMenuItem = rememberedNinthMenu as () -> Unit
                    composer.p(false)
                    // ActionMenu takes its nine handlers by position. These are
                    // ConfigurationSelectionAction selectors 7, 14, 16, 17, 18, 19, 20, 21 and 10,
                    // in that order. Swapping two of the blocks above swaps what the two matching
                    // menu entries do.
                    ConfigScreens.ActionMenu(
                        onFirstMenuItem, onSecondMenuItem, onThirdMenuItem, onFourthMenuItem, onFifthMenuItem,
                        onSixthMenuItem, onSeventhMenuItem, onEighthMenuItem, onNinthMenuItem, composer, 0
                    )

                    // Configuration list
                    val configurations = activity.configurations.value
                    val selectedName: String? = selectedState.value
                    composer.Z(-1872471702)
                    val itemClickChanged = composer.h(activity)
                    var rememberedItemClick = composer.N()
                    if (itemClickChanged || rememberedItemClick == empty) {
                        // The three list callbacks are one-argument functions built with
                        // ConfigurationSelectionCallback selectors 3, 4 and 5. Each is keyed only
                        // on activity, so changes to the list content do not rebuild them.
                        rememberedItemClick = ConfigurationSelectionCallback(activity, 3)
                        composer.k0(rememberedItemClick)
                    }
                    // The cast to (Any?) -> Unit checks only that the object is a Function1.
                    // Calling it with an argument type the callback does not expect fails only at
                    // call time.
                    val onItemClick = rememberedItemClick as (Any?) -> Unit
                    val itemEditChanged = vj.d.s(composer, false, -1872469147, activity)
                    var rememberedItemEdit = composer.N()
                    if (itemEditChanged || rememberedItemEdit == empty) {
                        rememberedItemEdit = ConfigurationSelectionCallback(activity, 4)
                        composer.k0(rememberedItemEdit)
                    }
                    val onItemEdit = rememberedItemEdit as (Any?) -> Unit
                    val itemMoreChanged = vj.d.s(composer, false, -1872466504, activity)
                    var rememberedItemMore = composer.N()
                    if (itemMoreChanged || rememberedItemMore == empty) {
                        rememberedItemMore = ConfigurationSelectionCallback(activity, 5)
                        composer.k0(rememberedItemMore)
                    }
                    val onItemMore = rememberedItemMore as (Any?) -> Unit
                    composer.p(false)
                    if (!(weight > 0.0)) {
                        a0.a_2.a("invalid weight; must be greater than zero")
                    }
                    // LayoutWeightElement(1.0F, true) gives the list the column height left under
                    // the 56-high toolbar row. The list therefore shrinks, not the toolbar, when
                    // space is short.
                    ConfigScreens.ConfigurationList(
                        configurations, selectedName, onItemClick, onItemEdit, onItemMore,
                        LayoutWeightElement(1.0F, true), composer, 0
                    )
                    composer.p(true)

                    // Name input dialog
                    composer.Z(1568025197)
                    // Both handlers for this dialog are created only on passes where
                    // showNameInputDialog is true. Dismiss uses ConfigurationSelectionAction
                    // selector 22, and confirm is a one-argument ConfigurationSelectionCallback
                    // with selector 6.
                    if (activity.showNameInputDialog.value) {
                        composer.Z(1568028584)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 22)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        val confirmChanged = vj.d.s(composer, false, 1568031186, activity)
                        var rememberedConfirm = composer.N()
                        if (confirmChanged || rememberedConfirm == empty) {
                            rememberedConfirm = ConfigurationSelectionCallback(activity, 6)
                            composer.k0(rememberedConfirm)
                        }
                        val onConfirm = rememberedConfirm as (Any?) -> Unit
                        composer.p(false)
                        ConfigScreens.NameInputDialog(onDismiss, onConfirm, composer, 0)
                    }
                    composer.p(false)

                    // Each document dialog from here on follows one pattern. An activity field is
                    // read, and the dialog appears only while that value is non-null. Dismiss is
                    // keyed on activity alone, while every document-specific handler is keyed on
                    // both activity and the document, so a different target document gets new
                    // handlers.
                    val actionsTarget: ChuteConfigurationDocument? = activity.documentActionsTarget.value
                    composer.Z(1568040455)
                    if (actionsTarget != null) {
                        composer.Z(-1872436247)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 23)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        // `or` is used rather than `||`, so composer.h(actionsTarget) is evaluated
                        // on every pass even when the activity check already returned true. The
                        // sequence of calls made against the composer thus stays the same from
                        // pass to pass.
                        val firstChanged = vj.d.s(composer, false, -1872433686, activity) or composer.h(actionsTarget)
                        var rememberedFirst = composer.N()
                        if (firstChanged || rememberedFirst == empty) {
                            // The first option uses ConfigurationDocumentAction selector 10 and
                            // the second uses selector 0. DocumentActionsDialog receives them in
                            // that order after the dismiss handler.
                            rememberedFirst = ConfigurationDocumentAction(activity, actionsTarget, 10)
                            composer.k0(rememberedFirst)
                        }
                        val onFirstOption = rememberedFirst as () -> Unit
                        val secondChanged = vj.d.s(composer, false, -1872426928, activity) or composer.h(actionsTarget)
                        var rememberedSecond = composer.N()
                        if (secondChanged || rememberedSecond == empty) {
                            rememberedSecond = ConfigurationDocumentAction(activity, actionsTarget, 0)
                            composer.k0(rememberedSecond)
                        }
                        val onSecondOption = rememberedSecond as () -> Unit
                        composer.p(false)
                        ConfigScreens.DocumentActionsDialog(actionsTarget, onDismiss, onFirstOption, onSecondOption, composer, 0)
                    }
                    composer.p(false)

                    // The options dialog gets five document actions with selectors 1 through 5,
                    // plus a dismiss built with ConfigurationSelectionAction selector 2. The two
                    // selector ranges belong to different classes, so the shared numbers do not
                    // overlap.
                    val optionsTarget: ChuteConfigurationDocument? = activity.documentOptionsTarget.value
                    composer.Z(1568064040)
                    if (optionsTarget != null) {
                        composer.Z(-1872412953)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 2)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        val firstChanged = vj.d.s(composer, false, -1872410456, activity) or composer.h(optionsTarget)
                        var rememberedFirst = composer.N()
                        if (firstChanged || rememberedFirst == empty) {
                            rememberedFirst = ConfigurationDocumentAction(activity, optionsTarget, 1)
                            composer.k0(rememberedFirst)
                        }
                        val onFirstOption = rememberedFirst as () -> Unit
                        val secondChanged = vj.d.s(composer, false, -1872403762, activity) or composer.h(optionsTarget)
                        var rememberedSecond = composer.N()
                        if (secondChanged || rememberedSecond == empty) {
                            rememberedSecond = ConfigurationDocumentAction(activity, optionsTarget, 2)
                            composer.k0(rememberedSecond)
                        }
                        val onSecondOption = rememberedSecond as () -> Unit
                        val thirdChanged = vj.d.s(composer, false, -1872397075, activity) or composer.h(optionsTarget)
                        var rememberedThird = composer.N()
                        if (thirdChanged || rememberedThird == empty) {
                            rememberedThird = ConfigurationDocumentAction(activity, optionsTarget, 3)
                            composer.k0(rememberedThird)
                        }
                        val onThirdOption = rememberedThird as () -> Unit
                        val fourthChanged = vj.d.s(composer, false, -1872390256, activity) or composer.h(optionsTarget)
                        var rememberedFourth = composer.N()
                        if (fourthChanged || rememberedFourth == empty) {
                            rememberedFourth = ConfigurationDocumentAction(activity, optionsTarget, 4)
                            composer.k0(rememberedFourth)
                        }
                        val onFourthOption = rememberedFourth as () -> Unit
                        val fifthChanged = vj.d.s(composer, false, -1872383441, activity) or composer.h(optionsTarget)
                        var rememberedFifth = composer.N()
                        if (fifthChanged || rememberedFifth == empty) {
                            rememberedFifth = ConfigurationDocumentAction(activity, optionsTarget, 5)
                            composer.k0(rememberedFifth)
                        }
                        val onFifthOption = rememberedFifth as () -> Unit
                        composer.p(false)
                        ConfigScreens.DocumentOptionsDialog(
                            optionsTarget, onDismiss, onFirstOption, onSecondOption, onThirdOption,
                            onFourthOption, onFifthOption, composer, 0
                        )
                    }
                    composer.p(false)

                    val renameTarget: ChuteConfigurationDocument? = activity.renameTarget.value
                    composer.Z(1568106592)
                    // Dismiss uses ConfigurationSelectionAction selector 4. Confirm is a
                    // ConfigurationCallback built with 17 and the rename target, and it is cast to
                    // a one-argument function so RenameDialog can hand it a value.
                    if (renameTarget != null) {
                        composer.Z(-1872369627)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 4)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        val confirmChanged = vj.d.s(composer, false, -1872367177, activity) or composer.h(renameTarget)
                        var rememberedConfirm = composer.N()
                        if (confirmChanged || rememberedConfirm == empty) {
                            rememberedConfirm = ConfigurationCallback(activity, 17, renameTarget)
                            composer.k0(rememberedConfirm)
                        }
                        val onConfirm = rememberedConfirm as (Any?) -> Unit
                        composer.p(false)
                        ConfigScreens.RenameDialog(renameTarget, onDismiss, onConfirm, composer, 0)
                    }
                    composer.p(false)

                    val detailsTarget: ChuteConfigurationDocument? = activity.documentDetailsTarget.value
                    composer.Z(1568124491)
                    // The details dialog is built directly with r0.t3_2.a instead of a
                    // ConfigScreens helper. Its slots hold c1.k_2.d wrappers with fixed keys
                    // around ComposeContentLambda selector 12 over detailsTarget,
                    // ConfigurationDialogButton selector 2, and DocumentDialogContent over the
                    // same document.
                    if (detailsTarget != null) {
                        composer.Z(-1872354641)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 5)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        composer.p(false)
                        // The wrapper objects passed here are constructed anew on every pass that
                        // reaches this branch, unlike the dismiss handler, which is reused while
                        // activity does not change.
                        r0.t3_2.a(
                            onDismiss, c1.k_2.d(1291437191, ComposeContentLambda(activity, 12, detailsTarget), composer), null,
                            c1.k_2.d(1209526469, ConfigurationDialogButton(activity, 2), composer),
                            ConfigurationSelectionSingletons.documentDialogIcon,
                            c1.k_2.d(1086660386, DocumentDialogContent(detailsTarget, 0), composer), null, 0L, 0L, 0L, 0L,
                            0.0F, null, composer, 1772592, 0, 16276
                        )
                    }
                    composer.p(false)

                    val confirmTarget: ChuteConfigurationDocument? = activity.confirmTarget.value
                    composer.Z(1568174143)
                    // Dismiss uses ConfigurationSelectionAction selector 6. Confirm is
                    // ConfigurationDocumentAction selector 6, a zero-argument action, whereas the
                    // name and rename dialogs confirm through one-argument callbacks.
                    if (confirmTarget != null) {
                        composer.Z(-1872302201)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 6)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        val confirmChanged = vj.d.s(composer, false, -1872299626, activity) or composer.h(confirmTarget)
                        var rememberedConfirm = composer.N()
                        if (confirmChanged || rememberedConfirm == empty) {
                            rememberedConfirm = ConfigurationDocumentAction(activity, confirmTarget, 6)
                            composer.k0(rememberedConfirm)
                        }
                        val onConfirm = rememberedConfirm as () -> Unit
                        composer.p(false)
                        ConfigScreens.ConfirmDialog(confirmTarget, onDismiss, onConfirm, composer, 0)
                    }
                    composer.p(false)

                    val choiceTarget: ChuteConfigurationDocument? = activity.documentChoiceTarget.value
                    composer.Z(1568191220)
                    // Dismiss uses ConfigurationSelectionAction selector 8. The three choices are
                    // ConfigurationDocumentAction selectors 7, 8 and 9, passed to
                    // DocumentChoiceDialog in that order.
                    if (choiceTarget != null) {
                        composer.Z(-1872285400)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 8)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        val firstChanged = vj.d.s(composer, false, -1872282673, activity) or composer.h(choiceTarget)
                        var rememberedFirst = composer.N()
                        if (firstChanged || rememberedFirst == empty) {
                            rememberedFirst = ConfigurationDocumentAction(activity, choiceTarget, 7)
                            composer.k0(rememberedFirst)
                        }
                        val onFirstOption = rememberedFirst as () -> Unit
                        val secondChanged = vj.d.s(composer, false, -1872275831, activity) or composer.h(choiceTarget)
                        var rememberedSecond = composer.N()
                        if (secondChanged || rememberedSecond == empty) {
                            rememberedSecond = ConfigurationDocumentAction(activity, choiceTarget, 8)
                            composer.k0(rememberedSecond)
                        }
                        val onSecondOption = rememberedSecond as () -> Unit
                        val thirdChanged = vj.d.s(composer, false, -1872269033, activity) or composer.h(choiceTarget)
                        var rememberedThird = composer.N()
                        if (thirdChanged || rememberedThird == empty) {
                            rememberedThird = ConfigurationDocumentAction(activity, choiceTarget, 9)
                            composer.k0(rememberedThird)
                        }
                        val onThirdOption = rememberedThird as () -> Unit
                        composer.p(false)
                        ConfigScreens.DocumentChoiceDialog(choiceTarget, onDismiss, onFirstOption, onSecondOption, onThirdOption, composer, 0)
                    }
                    composer.p(false)

                    composer.Z(1568222862)
                    // The four import-source fields are read before any handler is built and are
                    // passed to ImportSourceDialog as text, enabled, error and items. They are
                    // read only while showImportSourceDialog is true.
                    if (activity.showImportSourceDialog.value) {
                        val sourceText = activity.importSourceText.value
                        val sourceEnabled = activity.importSourceEnabled.value
                        val sourceError = activity.importSourceError.value
                        val sourceItems = activity.importSourceItems.value
                        composer.Z(1568234465)
                        val textChanged = composer.h(activity)
                        var rememberedTextChange = composer.N()
                        if (textChanged || rememberedTextChange == empty) {
                            // The text-change and item-pick handlers are one-argument
                            // ConfigurationSelectionCallback objects with selectors 1 and 2.
                            // Dismiss and confirm are zero-argument ConfigurationSelectionAction
                            // objects with selectors 9 and 11.
                            rememberedTextChange = ConfigurationSelectionCallback(activity, 1)
                            composer.k0(rememberedTextChange)
                        }
                        val onTextChange = rememberedTextChange as (Any?) -> Unit
                        val dismissChanged = vj.d.s(composer, false, 1568236741, activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 9)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        val confirmChanged = vj.d.s(composer, false, 1568240022, activity)
                        var rememberedConfirm = composer.N()
                        if (confirmChanged || rememberedConfirm == empty) {
                            rememberedConfirm = ConfigurationSelectionAction(activity, 11)
                            composer.k0(rememberedConfirm)
                        }
                        val onConfirm = rememberedConfirm as () -> Unit
                        val itemChanged = vj.d.s(composer, false, 1568242956, activity)
                        var rememberedItemPick = composer.N()
                        if (itemChanged || rememberedItemPick == empty) {
                            rememberedItemPick = ConfigurationSelectionCallback(activity, 2)
                            composer.k0(rememberedItemPick)
                        }
                        val onItemPick = rememberedItemPick as (Any?) -> Unit
                        composer.p(false)
                        ConfigScreens.ImportSourceDialog(
                            sourceText, sourceEnabled, sourceError, sourceItems, onTextChange, onDismiss,
                            onConfirm, onItemPick, composer, 0
                        )
                    }
                    composer.p(false)

                    val wireGuardImport: WireGuardImport? = activity.wireGuardImport.value
                    composer.Z(1568247505)
                    // The import dialog appears while wireGuardImport is non-null. Its only
                    // handler is a dismiss built with ConfigurationSelectionAction selector 12,
                    // and the value itself goes to ImportDialog.ImportDialog.
                    if (wireGuardImport != null) {
                        composer.Z(-1872231256)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 12)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        composer.p(false)
                        ImportDialog.ImportDialog(wireGuardImport, onDismiss, composer, 8)
                    }
                    composer.p(false)

                    composer.Z(1568252988)
                    if (activity.showImportFileDialog.value) {
                        composer.Z(1568256657)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 13)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        val importChanged = vj.d.s(composer, false, 1568259566, activity)
                        var rememberedImport = composer.N()
                        if (importChanged || rememberedImport == empty) {
                            // The file-import handler is an ActivityCallback built with 22 and the
                            // activity. It is the one two-argument handler here, and its cast
                            // checks only that the object is a Function2.
                            rememberedImport = ActivityCallback(22, activity)
                            composer.k0(rememberedImport)
                        }
                        val onImport = rememberedImport as (Any?, Any?) -> Unit
                        composer.p(false)
                        ConfigScreens.ImportFileDialog(onDismiss, onImport, composer, 0)
                    }
                    composer.p(false)

                    val message: String? = activity.message.value
                    composer.Z(1568270831)
                    // A non-null message opens an alert built the same way as the details dialog.
                    // ConfigurationDialogButton selectors 0 and 1 and ComposeContentLambda
                    // selector 11 over the message are wrapped with fixed keys, and dismiss uses
                    // ConfigurationSelectionAction selector 15.
                    if (message != null) {
                        composer.Z(-1872208405)
                        val dismissChanged = composer.h(activity)
                        var rememberedDismiss = composer.N()
                        if (dismissChanged || rememberedDismiss == empty) {
                            rememberedDismiss = ConfigurationSelectionAction(activity, 15)
                            composer.k0(rememberedDismiss)
                        }
                        val onDismiss = rememberedDismiss as () -> Unit
                        composer.p(false)
                        r0.t3_2.a(
                            onDismiss, c1.k_2.d(-716852830, ConfigurationDialogButton(activity, 0), composer), null,
                            c1.k_2.d(776331488, ConfigurationDialogButton(activity, 1), composer),
                            ConfigurationSelectionSingletons.messageDialogIcon,
                            c1.k_2.d(868624317, ComposeContentLambda(activity, 11, message), composer), null, 0L, 0L, 0L, 0L,
                            0.0F, null, composer, 1772592, 0, 16276
                        )
                    }
                    composer.p(false)
                    composer.p(true)
                }
            }
            else -> {
                val composer = composerObject as u0.p_2
                // The scaffold branch applies the same skip test as the body: the low two bits
                // equal to 2 plus a true composer.C() result bypasses everything through
                // composer.T().
                if (((changedObject as Number).toInt() and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    composer.Z(-1260713987)
                    var rememberedState = composer.N()
                    val empty = u0.l_2.a
                    // The scaffold state is read from activity.scaffoldState only while the stored
                    // value equals empty. No key check is made, so a later reassignment of that
                    // field does not reach the scaffold. The cast assumes the field holds a
                    // u0.v0_2.
                    if (rememberedState == empty) {
                        rememberedState = activity.scaffoldState
                        composer.k0(rememberedState)
                    }
                    val scaffoldState = rememberedState as u0.v0_2
                    val firstChanged = vj.d.s(composer, false, -1260710655, activity)
                    var rememberedFirst = composer.N()
                    if (firstChanged || rememberedFirst == empty) {
                        // The two scaffold-level handlers are ConfigurationSelectionAction
                        // selectors 0 and 1. They are keyed on activity and passed to
                        // AppScaffold.Screen in that order.
                        rememberedFirst = ConfigurationSelectionAction(activity, 0)
                        composer.k0(rememberedFirst)
                    }
                    val firstAction = rememberedFirst as () -> Unit
                    val secondChanged = vj.d.s(composer, false, -1260712415, activity)
                    var rememberedSecond = composer.N()
                    if (secondChanged || rememberedSecond == empty) {
                        rememberedSecond = ConfigurationSelectionAction(activity, 1)
                        composer.k0(rememberedSecond)
                    }
                    val secondAction = rememberedSecond as () -> Unit
                    composer.p(false)
                    // This branch always builds a new variant-0 ConfigurationSelectionContent with
                    // the same activity and dispatcher, wrapped with a fixed key. A single
                    // instance of any non-zero variant is therefore enough to host the whole
                    // screen.
                    AppScaffold.Screen(
                        scaffoldState, firstAction, secondAction,
                        c1.k_2.d(567658831, ConfigurationSelectionContent(activity, dispatcher, 0), composer),
                        composer, 3078, 0
                    )
                }
            }
        }
    }
}
