/*
 * Emits one of four onboarding wizard sections, picked by the fixed kind: a URL field, a toggle
 * row per rule category, an editor for custom entries, or a searchable list. Every branch reads
 * its data from valueState and builds callbacks that capture that state and wizard. Each callback
 * is built only when composer.N returns u0.l_2.a or a composer.h check on its inputs is true, and
 * it is then passed to composer.k0; otherwise the object from composer.N is used.
 */
package app.onboarding

import app.proxy.editor.SectionTypeAction
import androidx.compose.foundation.layout.FillElement
import catalog.SearchCatalog
import com.CalreZa.KLNEKit.RawSocket.UDP.ActionLambda
import com.calreza.chute.R
import components.WizardComponents
import app.ui.ContentLambda

class WizardSectionLambda(
    val wizard: WizardContext,
    val valueState: u0.v0_2,
    val kind: Int
) : Function3<z.t_2, u0.p_2, Int, Unit> {

    /**
     * Same fields as the primary constructor, but with valueState first; kind keeps its position.
     */
    constructor(valueState: u0.v0_2, wizard: WizardContext, kind: Int) : this(wizard, valueState, kind)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: z.t_2, composer: u0.p_2, changed: Int) {
        when (kind) {
            0 -> {
                // Nothing changed and the composer may skip this group
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val state = valueState
                    // valueState must hold a String here; the field shows it and hands edits to
                    // WizardTextInput(state, context).
                    val value = state.getValue() as String
                    composer.Z(-227338204)
                    val context = wizard
                    val contextChanged = composer.h(context)
                    var onValueChange = composer.N()
                    if (contextChanged || onValueChange === u0.l_2.a) {
                        onValueChange = WizardTextInput(state, context)
                        composer.k0(onValueChange)
                    }
                    composer.p(false)
                    r0.i3_2.a(value, onValueChange as Function1<Any?, Unit>, androidx.compose.foundation.layout.c_2.a, false, null, WizardFieldLabels.urlLabel, null, null, null, false, null, g0.a1_2(5, 123), null, false, 0, 0, null, null, composer, 1573248, 196608, 8355768)
                }
            }
            1 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val iterator = CategoryRules.categories.iterator()
                    while (iterator.hasNext()) {
                        val category = iterator.next() as RuleCategory
                        val state = valueState
                        // valueState must hold a WebsitesSelectionState in kinds 1 and 2.
                        val selectedIds = (state.getValue() as WebsitesSelectionState).selectedIds
                        val id = category.id
                        val domains = category.domains
                        // A row is checked when selectedIds contains the category's id, and the
                        // selection is read again from valueState for each category.
                        val checked = selectedIds.contains(id)
                        val title = dg.g_2.c(category.title, composer)
                        // domains.size picks the plural form and also fills in its count, so a
                        // category with 3 domains gets the form for 3 with 3 inserted.
                        val quantityString = c7.o_2.e(composer).getQuantityString(R.plurals.onboard_wz_domain_count, domains.size, domains.size)
                        composer.Z(587600528)
                        val categoryChanged = composer.h(category)
                        val context = wizard
                        // Using `or` rather than `||` makes both composer.h calls run every time,
                        // so how many run never depends on the first result.
                        val anyChanged = categoryChanged or composer.h(context)
                        var onToggle = composer.N()
                        if (anyChanged || onToggle === u0.l_2.a) {
                            // The toggle captures state, the category and wizard, and it is
                            // rebuilt when either composer.h check is true.
                            onToggle = ActionLambda(state, category, context, 16)
                            composer.k0(onToggle)
                        }
                        composer.p(false)
                        WizardComponents.CategoryToggleRow(title, quantityString, checked, onToggle as Function0<Unit>, composer, 0)
                    }
                }
            }
            2 -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val state = valueState
                    val entries = (state.getValue() as WebsitesSelectionState).customEntries
                    composer.Z(-691526296)
                    val context = wizard
                    val contextChanged = composer.h(context)
                    var onAdd = composer.N()
                    val empty = u0.l_2.a
                    // onAdd and onRemove are both WizardTextInput over the same state and context,
                    // told apart by 1 and 2, and each sits in its own Z…p pair with its own change
                    // check.
                    if (contextChanged || onAdd === empty) {
                        onAdd = WizardTextInput(state, context, 1)
                        composer.k0(onAdd)
                    }
                    composer.p(false)
                    composer.Z(-691517880)
                    val contextChangedAgain = composer.h(context)
                    var onRemove = composer.N()
                    if (contextChangedAgain || onRemove === empty) {
                        onRemove = WizardTextInput(state, context, 2)
                        composer.k0(onRemove)
                    }
                    composer.p(false)
                    WizardComponents.EntryListEditor(entries, onAdd as Function1<Any?, Unit>, onRemove as Function1<Any?, Unit>, composer, 0)
                }
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    composer.Z(-691506243)
                    var remembered = composer.N()
                    val empty = u0.l_2.a
                    // Only the u0.l_2.a result creates the query holder; unlike the other
                    // callbacks, no composer.h check can replace it.
                    if (remembered === empty) {
                        remembered = u0.b_2.t("")
                        composer.k0(remembered)
                    }
                    val query = remembered as u0.v0_2
                    composer.p(false)
                    val value = query.getValue() as String
                    val modifier: FillElement = androidx.compose.foundation.layout.c_2.a
                    composer.Z(-691502030)
                    var onQueryChange = composer.N()
                    // The same rule applies to the query callback, which captures the local query,
                    // not valueState.
                    if (onQueryChange === empty) {
                        onQueryChange = SectionTypeAction(query, 22)
                        composer.k0(onQueryChange)
                    }
                    composer.p(false)
                    val label = WizardFieldLabels.searchLabel
                    r0.i3_2.a(value, onQueryChange as Function1<Any?, Unit>, modifier, false, null, label, null, null, null, false, null, null, null, true, 0, 0, null, null, composer, 1573296, 12582912, 8257464)
                    // Keep every entry while the query is blank, otherwise only those whose display name matches it
                    val filtered = ArrayList<Any?>()
                    // Example: the query "news" keeps an entry whose display name is "World News",
                    // and a query of only spaces counts as blank and keeps all entries.
                    for (item in SearchCatalog.items) {
                        val entry = item as String
                        if (!(query.getValue() as CharSequence).isBlank() &&
                            !SearchCatalog.displayName(entry).contains(query.getValue() as CharSequence, ignoreCase = true)
                        ) {
                            continue
                        }
                        filtered.add(item)
                    }
                    val listModifier = androidx.compose.foundation.layout.c_2.f(androidx.compose.foundation.layout.c_2.a, 0.0f, 320, 1)
                    composer.Z(-691485593)
                    // filtered is a new list on each pass, and together with wizard it decides
                    // whether ContentLambda is rebuilt.
                    val listChanged = composer.h(filtered)
                    val context = wizard
                    val anyChanged = listChanged or composer.h(context)
                    var listContent = composer.N()
                    if (anyChanged || listContent === empty) {
                        // The list content receives the filtered items with the outer valueState,
                        // not the query, plus wizard.
                        listContent = ContentLambda(filtered, valueState, context, 12)
                        composer.k0(listContent)
                    }
                    composer.p(false)
                    e9.c0_2.a(listModifier, null, null, null, null, null, false, null, listContent as Function1<Any?, Unit>, composer, 6, 510)
                }
            }
        }
    }
}
