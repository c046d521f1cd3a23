/*
 * A single four-argument function object whose behaviour is picked by kind. Kinds 0 to 2 act as
 * list item content: they read an item scope, an index, a composer and a changed mask, then emit
 * one item for payload[index]. That item is a PolicyOption row, a PolicyOption card, or a KLLine
 * with a remembered click action, and content is passed along as the callback. Any other kind
 * reads four integers as a rectangle and asks the AutofillManager held by payload to autofill a
 * virtual child of its view.
 */
package app.ui

import android.graphics.Rect
import android.view.autofill.AutofillManager

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine

import app.ui3.ProxyComponents
import app.ui3.ErrorReportUi

/**
 * The meaning of payload and content depends on kind. A mismatched pair fails a cast only when
 * invoked, not when constructed.
 */
class ComposeSlotLambda(
    @JvmField val payload: Any?,
    @JvmField val kind: Int,
    @JvmField val content: Any?
) : kotlin.jvm.internal.Lambda<Any?>(4),
    kotlin.jvm.functions.Function4<Any?, Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (kind) {
            0 -> {
                val itemScope = p1 as b0.d
                val index = (p2 as Number).toInt()
                val composer = p3 as u0.p_2
                val changed = (p4 as Number).toInt()
                var dirty: Int
                // Bits 6 of changed describe the item scope and bits 0x30 the index; each is
                // filled in only when the caller left it zero. Example: changed 0, f false and d
                // true gives dirty 2 or 32 = 34. Then 34 and 0x93 is 2, not 146, so the second
                // argument to Q is true. That argument is false only when bits 128, 16 and 2 are
                // all set and bit 1 is clear.
                if ((changed and 6) == 0) {
                    dirty = (if (composer.f(itemScope)) 4 else 2) or changed
                } else {
                    dirty = changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.d(index)) 32 else 16)
                }
                if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                    // The index is not checked. An index outside the payload list throws from
                    // List.get, and a non-PolicyOption element fails the cast.
                    val option = (payload as List<*>).get(index) as PolicyOption
                    composer.Z(417161384)
                    ProxyComponents.PolicyOptionRow(
                        option,
                        content as kotlin.jvm.functions.Function1<Any?, kotlin.Unit>,
                        composer,
                        0
                    )
                    composer.p(false)
                } else {
                    composer.T()
                }
                return kotlin.Unit
            }
            1 -> {
                val itemScope = p1 as b0.d
                val index = (p2 as Number).toInt()
                val composer = p3 as u0.p_2
                val changed = (p4 as Number).toInt()
                var dirty: Int
                // Same mask as kind 0. Only the emitted composable and the group key differ.
                if ((changed and 6) == 0) {
                    dirty = (if (composer.f(itemScope)) 4 else 2) or changed
                } else {
                    dirty = changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.d(index)) 32 else 16)
                }
                if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                    val option = (payload as List<*>).get(index) as PolicyOption
                    composer.Z(455732328)
                    PolicyOptionCards.PolicyOptionCard(
                        option,
                        content as kotlin.jvm.functions.Function1<Any?, kotlin.Unit>,
                        composer,
                        0
                    )
                    composer.p(false)
                } else {
                    composer.T()
                }
                return kotlin.Unit
            }
            2 -> {
                val itemScope = p1 as b0.d
                val index = (p2 as Number).toInt()
                val composer = p3 as u0.p_2
                val changed = (p4 as Number).toInt()
                val onLineClick = content as kotlin.jvm.functions.Function1<*, *>
                var dirty: Int
                // Same mask as kind 0, with the item built from a KLLine instead of a
                // PolicyOption.
                if ((changed and 6) == 0) {
                    dirty = (if (composer.f(itemScope)) 4 else 2) or changed
                } else {
                    dirty = changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if (composer.d(index)) 32 else 16)
                }
                if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                    val line = (payload as List<*>).get(index) as KLLine
                    composer.Z(-2056041434)
                    composer.Z(-1867438275)
                    // The click action is remembered and rebuilt only when its inputs change.
                    val invalid = composer.f(onLineClick) or composer.h(line)
                    var cached = composer.N()
                    if (invalid || cached === u0.l_2.a) {
                        // The rebuilt action is a kind-3 ComposeActionLambda that captures both
                        // onLineClick and line.
                        cached = ComposeActionLambda(onLineClick, 3, line)
                        composer.k0(cached)
                    }
                    val onClick = cached as kotlin.jvm.functions.Function0<kotlin.Unit>
                    composer.p(false)
                    ErrorReportUi.RuleLineItem(line, onClick, composer, 0)
                    composer.p(false)
                } else {
                    composer.T()
                }
                return kotlin.Unit
            }
            else -> {
                // Reached for every kind other than 0, 1 and 2. Here the four arguments must be
                // numbers, read as left, top, right and bottom.
                val left = (p1 as Number).toInt()
                val top = (p2 as Number).toInt()
                val right = (p3 as Number).toInt()
                val bottom = (p4 as Number).toInt()
                val autofillHost = payload as h1.b_2
                // autofillHost.f is overwritten in place, and the same Rect is then passed as the
                // bounds, so each call replaces the previous bounds.
                autofillHost.f.set(left, top, right, bottom)
                val autofill = autofillHost.a
                val view = autofillHost.c
                val id = (content as e2.h0_2).b
                // AutofillManager.requestAutofill(View, int, Rect) is the virtual-view form of the
                // call: id names a virtual child of view, and rect gives its bounds.
                val rect: Rect = autofillHost.f
                (autofill.b as AutofillManager).requestAutofill(view, id, rect)
                return kotlin.Unit
            }
        }
    }
}
