/*
 * Builds a column holding a search field bound to searchQuery and a spacer. After them comes
 * either a message or the policy list built from filteredPolicies with onPolicyClick. The two
 * variants run the same steps and differ only in string resources, the field text style, the
 * message composable, the callback type created for the field (SearchQueryUpdate or ClickAction),
 * the mode handed to PolicyItemsContent (0 or 1) and their group keys. A change to one branch
 * usually has to be repeated in the other.
 */
package app.ui5

import app.util2.PolicyListMessage
import com.calreza.chute.R

/**
 * Composable lambda for the search bar and filtered policy list.
 * Variant 0 uses the cp_ strings, any other variant the main_ strings.
 */
internal class PolicyListContent(
    val searchQuery: u0.v0_2<String>,
    val policies: List<Any?>,
    val filteredPolicies: u0.i2<List<Any?>>,
    val onPolicyClick: (Any?) -> Unit,
    val variant: Int
) : (u0.p_2, Int) -> Unit {

    override fun invoke(composer: u0.p_2, changed: Int) {
        when (variant) {
            0 -> {
                // With changed = 2 and C() true, T runs and nothing is emitted; changed = 3 or 0
                // always renders.
                if ((changed and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    val modifier = g1.o_2.a
                    // The 1.0f and 420f values apply to the whole column; the field and the list
                    // reuse only the 1.0f call on the bare modifier.
                    val columnModifier = androidx.compose.foundation.layout.d.e(
                        androidx.compose.foundation.layout.d.c(modifier, 1.0f), 420f
                    )
                    val measurePolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                    val compositeKeyHash = u0.b_2.r(composer)
                    val localMap = composer.l()
                    val materialized = g1.a_2.c(columnModifier, composer)
                    val factory = e2.j.b
                    // Emit the column node
                    composer.d0()
                    // R selects between k(factory) and n0(). Either way, the measure policy, local
                    // map and materialized modifier are then written through u0.b_2.z.
                    if (composer.R) {
                        composer.k(factory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(e2.j.f, measurePolicy, composer)
                    u0.b_2.z(e2.j.e, localMap, composer)
                    val setCompositeKeyHash = e2.j.g
                    // The key-hash setter runs when R is true or when N() no longer equals the
                    // current compositeKeyHash.
                    if (composer.R || composer.N() != compositeKeyHash) {
                        q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                    }
                    u0.b_2.z(e2.j.d, materialized, composer)

                    // The query is read on each invoke, so the field shows whatever value
                    // searchQuery holds at this pass.
                    val query = searchQuery.value
                    val fieldModifier = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                    composer.Z(1837394429)
                    val queryChanged = composer.f(searchQuery)
                    var rememberedChange = composer.N()
                    val empty = u0.l_2.a
                    // The change callback is rebuilt only when f(searchQuery) is true or N()
                    // returns the u0.l_2.a sentinel; 24 is the code passed to SearchQueryUpdate.
                    if (queryChanged || rememberedChange === empty) {
                        rememberedChange = SearchQueryUpdate(searchQuery, 24)
                        composer.k0(rememberedChange)
                    }
                    val onValueChange = rememberedChange as (String) -> Unit
                    composer.p(false)
                    r0.j3_2.a(
                        query, onValueChange, fieldModifier, false, null, ControlPlaneTextStyles.searchFieldStyle,
                        null, null, null, false, null, null, null, true,
                        0, 0, null, null, composer, 1573248, 12582912, 8257464
                    )
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, 10f), composer)
                    // The full list is checked for emptiness before the filtered one. With
                    // policies = [a, b] and an empty filtered list, the no-match text is shown.
                    // With no policies at all, the no-policies text wins even though the filtered
                    // list is empty too.
                    if (policies.isEmpty()) {
                        composer.Z(1124955726)
                        PolicyListMessage(b9.r_2.b(R.string.cp_no_policies_available, composer), composer, 0)
                        composer.p(false)
                    } else if (filteredPolicies.value.isEmpty()) {
                        composer.Z(1125104402)
                        PolicyListMessage(b9.r_2.b(R.string.cp_no_policies_match, composer), composer, 0)
                        composer.p(false)
                    } else {
                        composer.Z(1125240120)
                        val listModifier = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                        val arrangement = z.h_2(8f)
                        composer.Z(1837419227)
                        // Kotlin's or does not short-circuit, so f is called for both
                        // filteredPolicies and onPolicyClick on every pass; swapping in || would
                        // skip the second call whenever the first returns true.
                        val itemsChanged = composer.f(filteredPolicies) or composer.f(onPolicyClick)
                        var rememberedItems = composer.N()
                        if (itemsChanged || rememberedItems === empty) {
                            // Mode 0 ties the item content to this variant; the else branch passes
                            // 1.
                            rememberedItems = PolicyItemsContent(filteredPolicies, onPolicyClick, 0)
                            composer.k0(rememberedItems)
                        }
                        val items = rememberedItems as (Any?) -> Unit
                        composer.p(false)
                        b9.j0_2.a(listModifier, null, null, arrangement, null, null, false, null, items, composer, 24582, 494)
                        composer.p(false)
                    }
                    // p(true) is called only after all children, mirroring the d0() call at the
                    // top; the inner groups end with p(false).
                    composer.p(true)
                }
            }
            else -> {
                if ((changed and 3) == 2 && composer.C()) {
                    composer.T()
                } else {
                    val modifier = g1.o_2.a
                    val columnModifier = androidx.compose.foundation.layout.d.e(
                        androidx.compose.foundation.layout.d.c(modifier, 1.0f), 420f
                    )
                    val measurePolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
                    val compositeKeyHash = u0.b_2.r(composer)
                    val localMap = composer.l()
                    val materialized = g1.a_2.c(columnModifier, composer)
                    val factory = e2.j.b
                    // Emit the column node
                    composer.d0()
                    if (composer.R) {
                        composer.k(factory)
                    } else {
                        composer.n0()
                    }
                    u0.b_2.z(e2.j.f, measurePolicy, composer)
                    u0.b_2.z(e2.j.e, localMap, composer)
                    val setCompositeKeyHash = e2.j.g
                    if (composer.R || composer.N() != compositeKeyHash) {
                        q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
                    }
                    u0.b_2.z(e2.j.d, materialized, composer)

                    val query = searchQuery.value
                    val fieldModifier = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                    composer.Z(1839129693)
                    val queryChanged = composer.f(searchQuery)
                    var rememberedChange = composer.N()
                    val empty = u0.l_2.a
                    if (queryChanged || rememberedChange === empty) {
                        // This branch's change callback is a ClickAction with code 2 rather than a
                        // SearchQueryUpdate; the rebuild condition is the same.
                        rememberedChange = ClickAction(searchQuery, 2)
                        composer.k0(rememberedChange)
                    }
                    val onValueChange = rememberedChange as (String) -> Unit
                    composer.p(false)
                    // TextStyles.badgeStyle replaces ControlPlaneTextStyles.searchFieldStyle;
                    // every other argument matches variant 0.
                    r0.j3_2.a(
                        query, onValueChange, fieldModifier, false, null, TextStyles.badgeStyle,
                        null, null, null, false, null, null, null, true,
                        0, 0, null, null, composer, 1573248, 12582912, 8257464
                    )
                    z.d.d(androidx.compose.foundation.layout.d.e(modifier, 10f), composer)
                    // The same order applies here, empty list before empty filter, with the main_
                    // strings shown through EmptyStateMessage.
                    if (policies.isEmpty()) {
                        composer.Z(1178750956)
                        EmptyStateMessage(b9.r_2.b(R.string.main_no_policies_available, composer), composer, 0)
                        composer.p(false)
                    } else if (filteredPolicies.value.isEmpty()) {
                        composer.Z(1178901616)
                        EmptyStateMessage(b9.r_2.b(R.string.main_no_policies_match, composer), composer, 0)
                        composer.p(false)
                    } else {
                        composer.Z(1179021555)
                        val listModifier = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
                        val arrangement = z.h_2(8f)
                        composer.Z(1839154112)
                        val itemsChanged = composer.f(filteredPolicies) or composer.f(onPolicyClick)
                        var rememberedItems = composer.N()
                        if (itemsChanged || rememberedItems === empty) {
                            // Mode 1 marks the items as belonging to this variant.
                            rememberedItems = PolicyItemsContent(filteredPolicies, onPolicyClick, 1)
                            composer.k0(rememberedItems)
                        }
                        val items = rememberedItems as (Any?) -> Unit
                        composer.p(false)
                        b9.j0_2.a(listModifier, null, null, arrangement, null, null, false, null, items, composer, 24582, 494)
                        composer.p(false)
                    }
                    composer.p(true)
                }
            }
        }
    }
}
