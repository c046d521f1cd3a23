/*
 * Acts as one four-argument callback whose behavior is fixed by kind: kinds 0 to 3 draw one row of
 * a list, and every other kind forwards four integer bounds to Android's autofill service. For row
 * kinds, items must be a List and context the per-row click function, with p2 selecting the
 * element. The autofill kind reads items and context as a holder and a node instead, so an
 * instance serves only one of these roles.
 */
package app.settings

import android.graphics.Rect
import android.view.autofill.AutofillManager
import app.diagnostics.AppInfo
import app.chute.core.ChutePolicyOption
import app.ui5.NavigationBar
import app.util2.AppListRow
import app.util2.ExitNodePicker
import app.util2.RuleLineRow
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import kotlin.jvm.internal.Lambda

class ListItemLambda(
    val items: Any?,
    val kind: Int,
    val context: Any?
) : Lambda<Any?>(4), (Any?, Any?, Any?, Any?) -> Any? {
     /**
      * Any kind outside 0 to 3 falls through to the autofill branch instead of failing.
      */
     override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (kind) {
            0 -> {
                run {
                    val innerPadding = p1 as b0.d
                    val index = (p2 as Number).toInt()
                    val composer = p3 as u0.p_2
                    val depth = (p4 as Number).toInt()
                    val onClick = context as (Any?) -> Any?
                    var dirty: Int
                    // dirty starts from depth; when depth's bits under mask 6 are clear it gains 4
                    // if composer.f(innerPadding) is true, else 2. Example: depth 0 with f true
                    // gives 4.
                    if ((depth and 6) == 0) {
                        dirty = (if (composer.f(innerPadding)) 4 else 2) or depth
                    } else {
                        dirty = depth
                    }
                    // When depth's bits under mask 0x30 are clear, 32 or 16 is added from
                    // composer.d(index); continuing the example with d false, dirty becomes 4 or
                    // 16, which is 20.
                    if ((depth and 0x30) == 0) {
                        dirty = dirty or (if (composer.d(index)) 32 else 16)
                    }
                    // The second argument compares dirty's 0x93 bits with 146, meaning 128, 16 and
                    // 2 set and 1 clear; with dirty 20 the masked value is 16, so it is true. When
                    // Q returns false only composer.T() runs and no row is drawn.
                    if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                        // index must lie within the list and its element must be an AppInfo, or
                        // this line throws IndexOutOfBoundsException or ClassCastException.
                        val item = (items as List<*>)[index] as AppInfo
                        composer.Z(-190083358)
                        composer.Z(-1807246481)
                        val changed = composer.f(onClick) or composer.h(item)
                        var tmp0 = composer.N()
                        // A new ItemClickLambda is built and passed to k0 only when changed is
                        // true or N() returns exactly the u0.l_2.a object; otherwise whatever N()
                        // returned is reused as the row's callback.
                        if (changed || tmp0 === u0.l_2.a) {
                            tmp0 = ItemClickLambda(onClick, item, 0)
                            composer.k0(tmp0)
                        }
                        val deny = tmp0 as () -> Any?
                        composer.p(false)
                        AppListRow.render(item, deny, composer, 0)
                        composer.p(false)
                    } else {
                        composer.T()
                    }
                    return Unit
                }
            }
            // Same flow as kind 0, except elements must be KLLine and the cached callback is a
            // LineClickLambda drawn by RuleLineRow.
            1 -> {
                run {
                    val innerPadding = p1 as b0.d
                    val index = (p2 as Number).toInt()
                    val composer = p3 as u0.p_2
                    val depth = (p4 as Number).toInt()
                    val onClick = context as (Any?) -> Any?
                    var dirty: Int
                    if ((depth and 6) == 0) {
                        dirty = (if (composer.f(innerPadding)) 4 else 2) or depth
                    } else {
                        dirty = depth
                    }
                    if ((depth and 0x30) == 0) {
                        dirty = dirty or (if (composer.d(index)) 32 else 16)
                    }
                    if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                        val item = (items as List<*>)[index] as KLLine
                        composer.Z(-2056067226)
                        composer.Z(-1867439107)
                        val changed = composer.f(onClick) or composer.h(item)
                        var tmp0 = composer.N()
                        if (changed || tmp0 === u0.l_2.a) {
                            tmp0 = LineClickLambda(onClick, 1, item)
                            composer.k0(tmp0)
                        }
                        val deny = tmp0 as () -> Any?
                        composer.p(false)
                        RuleLineRow.render(item, deny, composer, 0)
                        composer.p(false)
                    } else {
                        composer.T()
                    }
                    return Unit
                }
            }
            // Kinds 2 and 3 build no cached callback: context itself, cast to a one-argument
            // function, goes straight to the drawing call, with one Z and one p(false) around it.
            2 -> {
                run {
                    val innerPadding = p1 as b0.d
                    val index = (p2 as Number).toInt()
                    val composer = p3 as u0.p_2
                    val depth = (p4 as Number).toInt()
                    var dirty: Int
                    if ((depth and 6) == 0) {
                        dirty = (if (composer.f(innerPadding)) 4 else 2) or depth
                    } else {
                        dirty = depth
                    }
                    if ((depth and 0x30) == 0) {
                        dirty = dirty or (if (composer.d(index)) 32 else 16)
                    }
                    if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                        // Elements must be ChutePolicyOption here and in kind 3; the two kinds
                        // differ only in drawing through ExitNodePicker.policyOption or
                        // NavigationBar.policyItem.
                        val item = (items as List<*>)[index] as ChutePolicyOption
                        composer.Z(424469448)
                        ExitNodePicker.policyOption(item, context as (Any?) -> Any?, composer, 0)
                        composer.p(false)
                    } else {
                        composer.T()
                    }
                    return Unit
                }
            }
            3 -> {
                run {
                    val innerPadding = p1 as b0.d
                    val index = (p2 as Number).toInt()
                    val composer = p3 as u0.p_2
                    val depth = (p4 as Number).toInt()
                    var dirty: Int
                    if ((depth and 6) == 0) {
                        dirty = (if (composer.f(innerPadding)) 4 else 2) or depth
                    } else {
                        dirty = depth
                    }
                    if ((depth and 0x30) == 0) {
                        dirty = dirty or (if (composer.d(index)) 32 else 16)
                    }
                    if (composer.Q(dirty and 1, (dirty and 0x93) != 146)) {
                        val item = (items as List<*>)[index] as ChutePolicyOption
                        composer.Z(477702152)
                        NavigationBar.policyItem(item, context as (Any?) -> Any?, composer, 0)
                        composer.p(false)
                    } else {
                        composer.T()
                    }
                    return Unit
                }
            }
            else -> {
                run {
                    // Updates the node bounds and requests autofill for them.
                    val left = (p1 as Number).toInt()
                    val top = (p2 as Number).toInt()
                    val right = (p3 as Number).toInt()
                    val bottom = (p4 as Number).toInt()
                    val holder = items as h1.b_2
                    // The Rect in holder.f is overwritten in place, so rect below is that same
                    // object carrying the new bounds.
                    holder.f.set(left, top, right, bottom)
                    val manager = holder.a
                    val root = holder.c
                    val nodeId = (context as e2.h0_2).b
                    // requestAutofill gets holder.c as the view, nodeId from context (which must
                    // be an e2.h0_2) as the virtual child id, and this Rect as bounds; manager.b
                    // must be an AutofillManager or the cast throws.
                    val rect: Rect = holder.f
                    (manager.b as AutofillManager).requestAutofill(root, nodeId, rect)
                    return Unit
                }
            }
        }
    }
}
