/*
 * Builds pieces of dialog UI through a composer: a caption under a progress indicator, a pair of
 * action buttons, a clickable titled card, a top bar, and a lookup of the current Resources. Each
 * drawing function calls b0 with its own key and builds a dirty mask from changed, defaults and
 * what the composer reports for each argument. When that mask matches its pattern and C() is true,
 * the function calls T() instead of drawing. Otherwise it opens a layout node, sets its measure
 * policy, locals, key hash and modifier, emits children, and closes with p(true). It always ends
 * by handing an object built from its arguments to t()?.d.
 */
package app.ui2

import android.content.Context
import android.content.res.Resources

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt

import app.ui.ButtonLabelLambda
import app.ui.EditorActionLambda2
import app.ui.TaskLambda

import app.onboarding.DNSDeferredInitializer
import app.onboarding.TopBarIcons
import app.onboarding.TopBarRestartLambda

import b6.u_2

import app.ui3.m0

import n1.d0_2

import r0.a1_2
import r0.o3_2
import r0.s3_2
import r0.v5_2
import r0.y0_2

import u0.p_2

object DialogComponents {
    // Centered column with a progress indicator and a caption below it.
    @JvmStatic
    fun showCaption(
        caption: String,
        composer: p_2,
        changed: Int
    ) {
        composer.b0(1541673211)
        // The caption adds 4 to changed when f reports true and 2 otherwise. Example: with changed
        // 0 and f false, dirty is 2, so dirty and 3 equals 2 and the body is skipped when C() is
        // true; with f true, dirty is 4 and the body runs.
        val dirty = changed or (if (composer.f(caption)) 4 else 2)
        if (dirty and 3 == 2 && composer.C()) {
            composer.T()
        } else {
            val padded = androidx.compose.foundation.layout.b_2.k(androidx.compose.foundation.layout.c_2.a, 0.0f, 24.0f, 1)
            // Children are spaced 12 apart and aligned with g1.c_2.p.
            val measurePolicy = z.r_2.a(z.h_2(12.0f), g1.c_2.p, composer, 54)
            val keyHash = composer.S.hashCode()
            val localMap = composer.l()
            val modifier = g1.a_2.c(padded, composer)
            val factory = e2.j.b
            composer.d0()
            // When R is set, the node is created through k with the factory; otherwise n0 is
            // called. The property writes below follow in both cases.
            if (composer.R) {
                composer.k(factory)
            } else {
                composer.n0()
            }
            u0.b_2.x(e2.j.f, measurePolicy, composer)
            u0.b_2.x(e2.j.e, localMap, composer)
            val setKeyHash = e2.j.g
            // The key hash is written only when the node is new or N() no longer equals it.
            if (composer.R || composer.N() != keyHash) {
                q3.j.w(keyHash, composer, keyHash, setKeyHash)
            }
            u0.b_2.x(e2.j.d, modifier, composer)
            val colorsKey = a1_2.a
            // The indicator and the caption both read colors from the y0_2 value stored under
            // a1_2.a; the cast throws if that local holds another type.
            o3_2.a(null, (composer.j(colorsKey) as y0_2).a, 0.0f, 0L, 0, composer, 0, 29)
            // Only the caption's own bits of dirty (masked with 0xe) are passed to the text call.
            v5_2.b(caption, null, (composer.j(colorsKey) as y0_2).s, m0.b(14), null, null, 0L, a3.k_2(3), 0L, 0, false, 0, 0, null, composer, (0xe and dirty) or 0xc00, 0, 130546)
            composer.p(true)
        }
        // If t() returns null, nothing is stored; the stored object gets the original changed, not
        // dirty.
        composer.t()?.d = TaskLambda(caption, changed, 9)
    }

    // Full-width column with an optional secondary button above the primary one.
    @JvmStatic
    fun showConfirmAction(
        primaryLabel: String,
        onPrimary: di.a_2,
        primaryEnabled: Boolean,
        secondaryLabel: String?,
        onSecondary: di.a_2?,
        composer: p_2,
        changed: Int,
        defaults: Int
    ) {
        composer.b0(249920444)
        // Each parameter owns a three-bit group in changed; when its group is already nonzero, the
        // composer is not asked and the bits of changed are kept.
        var dirty = if (changed and 6 == 0) ((if (composer.f(primaryLabel)) 4 else 2) or changed) else changed
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.h(onPrimary)) 32 else 16)
        }
        // Bits 4, 8 and 0x10 of defaults mark primaryEnabled, secondaryLabel and onSecondary as
        // defaulted; a defaulted parameter gets its whole group set without a query.
        val enabledDefault = defaults and 4
        if (enabledDefault != 0) {
            dirty = dirty or 0x180
        } else if (changed and 0x180 == 0) {
            dirty = dirty or (if (composer.g(primaryEnabled)) 256 else 128)
        }
        val secondaryLabelDefault = defaults and 8
        var secondary = secondaryLabel
        if (secondaryLabelDefault != 0) {
            dirty = dirty or 0xc00
        } else if (changed and 0xc00 == 0) {
            dirty = dirty or (if (composer.f(secondaryLabel)) 2048 else 1024)
        }
        val onSecondaryDefault = defaults and 0x10
        var secondaryAction = onSecondary
        if (onSecondaryDefault != 0) {
            dirty = dirty or 0x6000
        } else if (changed and 0x6000 == 0) {
            dirty = dirty or (if (composer.h(onSecondary)) 16384 else 8192)
        }
        var enabled = primaryEnabled
        // Worked case: changed 0, defaults 0x1C, and f and h both false give dirty
        // 2|16|0x180|0xc00|0x6000 = 0x6D92. Then 0x6D92 and 0x2493 equals 0x2492 (9362), so with
        // C() true the body is skipped.
        if (dirty and 0x2493 == 9362 && composer.C()) {
            composer.T()
        } else {
            // Defaulted values resolve here: enabled becomes true, secondary becomes null and
            // action stays null, so the caller's secondary arguments are ignored.
            enabled = if (enabledDefault != 0) true else primaryEnabled
            var action: di.a_2? = null
            if (secondaryLabelDefault != 0) {
                secondary = null
            }
            if (onSecondaryDefault == 0) {
                action = secondaryAction
            }
            val fill = androidx.compose.foundation.layout.c_2.a
            val spacing = 8.0f
            val padded = androidx.compose.foundation.layout.b_2.j(fill, 12.0f, spacing)
            val measurePolicy = z.r_2.a(z.h_2(spacing), g1.c_2.n, composer, 6)
            val keyHash = composer.S.hashCode()
            val localMap = composer.l()
            val modifier = g1.a_2.c(padded, composer)
            val factory = e2.j.b
            composer.d0()
            if (composer.R) {
                composer.k(factory)
            } else {
                composer.n0()
            }
            u0.b_2.x(e2.j.f, measurePolicy, composer)
            u0.b_2.x(e2.j.e, localMap, composer)
            val setKeyHash = e2.j.g
            if (composer.R || composer.N() != keyHash) {
                q3.j.w(keyHash, composer, keyHash, setKeyHash)
            }
            u0.b_2.x(e2.j.d, modifier, composer)
            composer.Z(-1440454618)
            // The secondary button appears only when both label and action are non-null; either
            // one alone draws nothing, but Z and p(false) still bracket the spot.
            if (secondary != null && action != null) {
                // dirty shr 12 and 0xe moves the onSecondary group into the first slot for the
                // button call; this button is 46 high, against 50 for the primary.
                s3_2.h(action, androidx.compose.foundation.layout.c_2.d(fill, 46.0f), false, f0.e_2.a(18.0f), null, null, null,
                    c1.k_2.d(1504795391, ButtonLabelLambda(secondary, 7), composer), composer, (dirty shr 12 and 0xe) or 0x30000030, 500)
            }
            composer.p(false)
            // dirty shr 3 and 0xe moves the onPrimary group into the first slot, and dirty and
            // 0x380 keeps the primaryEnabled group in the third.
            s3_2.b(onPrimary, androidx.compose.foundation.layout.c_2.d(fill, 50.0f), enabled, f0.e_2.a(18.0f), null, null, null, null,
                c1.k_2.d(542521890, ButtonLabelLambda(primaryLabel, 8), composer), composer, (dirty shr 3 and 0xe) or 0x30000030 or (dirty and 0x380), 496)
            composer.p(true)
            // On this path the stored object below sees the resolved action, secondary and
            // enabled; on the skip path it gets the caller's values, plus the original changed and
            // defaults.
            secondaryAction = action
        }
        composer.t()?.d = DNSDeferredInitializer(primaryLabel, onPrimary, enabled, secondary, secondaryAction, changed, defaults)
    }

    // Clickable bordered card with a title and a detail line below it.
    @JvmStatic
    fun showTitledItem(
        title: String,
        detail: String,
        onClick: di.a_2,
        composer: p_2,
        changed: Int
    ) {
        composer.b0(-846504674)
        // title, detail and onClick use groups 0x6, 0x30 and 0x180. The mask 0x93 covers all
        // three, and 146 (0x92) is what values of 2, 16 and 128 produce.
        var dirty = if (changed and 6 == 0) ((if (composer.f(title)) 4 else 2) or changed) else changed
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.f(detail)) 32 else 16)
        }
        if (changed and 0x180 == 0) {
            dirty = dirty or (if (composer.h(onClick)) 256 else 128)
        }
        if (dirty and 0x93 == 146 && composer.C()) {
            composer.T()
        } else {
            val fill = androidx.compose.foundation.layout.c_2.a
            val radius = 18.0f
            // Modifiers chain in this order: clip to an 18-radius shape, background from color p,
            // border of width 1 built from color B and 0.5 on the same shape, click handling with
            // onClick, then 16 padding inside the clickable area.
            val clipped = u_2.b(fill, f0.e_2.a(radius))
            val colorsKey = a1_2.a
            val clickable = androidx.compose.foundation.a_2.e(
                g7.d1_2.a(
                    androidx.compose.foundation.a_2.b(clipped, (composer.j(colorsKey) as y0_2).p, d0_2.a),
                    1.0f,
                    n1.n_2.b((composer.j(colorsKey) as y0_2).B, 0.5f),
                    f0.e_2.a(radius)
                ),
                false, null, null, onClick, 7
            )
            val inset = 16.0f
            val padded = androidx.compose.foundation.layout.b_2.j(clickable, inset, inset)
            // Children stack using arrangement z.k_2.c and alignment g1.c_2.n.
            val measurePolicy = z.r_2.a(z.k_2.c, g1.c_2.n, composer, 0)
            val keyHash = composer.S.hashCode()
            val localMap = composer.l()
            val modifier = g1.a_2.c(padded, composer)
            val factory = e2.j.b
            composer.d0()
            if (composer.R) {
                composer.k(factory)
            } else {
                composer.n0()
            }
            u0.b_2.x(e2.j.f, measurePolicy, composer)
            u0.b_2.x(e2.j.e, localMap, composer)
            val setKeyHash = e2.j.g
            if (composer.R || composer.N() != keyHash) {
                q3.j.w(keyHash, composer, keyHash, setKeyHash)
            }
            u0.b_2.x(e2.j.d, modifier, composer)
            // The title uses color q, size 16 and weight t2.k_2.f, and gets only its own group of
            // dirty.
            v5_2.b(title, null, (composer.j(colorsKey) as y0_2).q, m0.b(16), t2.k_2.f, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                (dirty and 0xe) or 0x30c00, 0, 131026)
            // A size-4 spacer separates the title from the detail.
            z.d.d(androidx.compose.foundation.layout.c_2.d(g1.o_2.a, 4.0f), composer)
            // dirty shr 3 and 0xe passes the detail group in the first slot; the detail uses size
            // 13 in color s.
            v5_2.b(detail, null, (composer.j(colorsKey) as y0_2).s, m0.b(13), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer,
                (dirty shr 3 and 0xe) or 0xc00, 0, 131058)
            composer.p(true)
        }
        composer.t()?.d = EditorActionLambda2(title, detail, onClick, changed, 8)
    }

    // Top bar: back button (or a spacer), weighted title, action button (or a spacer).
    @JvmStatic
    fun showTopBar(
        title: String?,
        onBack: di.a_2,
        onAction: di.a_2?,
        showBack: Boolean,
        composer: p_2,
        changed: Int
    ) {
        composer.b0(1819696091)
        // Unlike the other functions, changed is not checked first: all four arguments are queried
        // on every call and their results are ORed in.
        val dirty = changed or (if (composer.f(title)) 4 else 2) or (if (composer.h(onBack)) 32 else 16) or
            (if (composer.h(onAction)) 256 else 128) or (if (composer.g(showBack)) 2048 else 1024)
        // 0x493 covers the title, onBack, onAction and showBack groups. 1170 (0x492) is what 2,
        // 16, 128 and 1024 produce, so bit 0 of changed must also be clear for a skip.
        if (dirty and 0x493 == 1170 && composer.C()) {
            composer.T()
        } else {
            // The row is 56 high with padding 4 and uses arrangement z.k_2.a and alignment
            // g1.c_2.l.
            val padded = androidx.compose.foundation.layout.b_2.k(
                androidx.compose.foundation.layout.c_2.d(androidx.compose.foundation.layout.c_2.a, 56.0f), 4.0f, 0.0f, 2)
            val measurePolicy = z.d1_2.a(z.k_2.a, g1.c_2.l, composer, 48)
            val keyHash = composer.S.hashCode()
            val localMap = composer.l()
            val modifier = g1.a_2.c(padded, composer)
            val factory = e2.j.b
            composer.d0()
            if (composer.R) {
                composer.k(factory)
            } else {
                composer.n0()
            }
            u0.b_2.x(e2.j.f, measurePolicy, composer)
            u0.b_2.x(e2.j.e, localMap, composer)
            val setKeyHash = e2.j.g
            if (composer.R || composer.N() != keyHash) {
                q3.j.w(keyHash, composer, keyHash, setKeyHash)
            }
            u0.b_2.x(e2.j.d, modifier, composer)
            val base = g1.o_2.a
            // Each branch uses its own Z key and ends with p(false); when showBack is false, a
            // 48-wide spacer takes the place of the back button.
            if (showBack) {
                composer.Z(-633151630)
                // dirty shr 3 and 0xe puts the onBack group in the first slot.
                s3_2.f(onBack, null, false, null, TopBarIcons.backIcon, composer, (dirty shr 3 and 0xe) or 0x30000)
                composer.p(false)
            } else {
                composer.Z(-632825014)
                z.d.d(androidx.compose.foundation.layout.c_2.j(base, 48.0f), composer)
                composer.p(false)
            }
            if (!(1.0f > 0.0)) {
                a0.a_2.a("invalid weight; must be greater than zero")
            }
            // Weight 1.0 with fill true gives the title the width left over by the two side slots;
            // a null title is passed through as is.
            v5_2.b(title, LayoutWeightElement(1.0f, true), (composer.j(a1_2.a) as y0_2).o, m0.b(20), t2.k_2.f, null, 0L,
                a3.k_2(3), 0L, 0, false, 0, 0, null, composer, (dirty and 0xe) or 0x30c00, 0, 130512)
            if (onAction != null) {
                composer.Z(-632479860)
                // dirty shr 6 and 0xe puts the onAction group in the first slot; when onAction is
                // null, a 48-wide spacer is drawn instead.
                s3_2.i(onAction, null, false, null, null, null, TopBarIcons.actionIcon, composer, (dirty shr 6 and 0xe) or 0x30000000, 510)
                composer.p(false)
            } else {
                composer.Z(-632208982)
                z.d.d(androidx.compose.foundation.layout.c_2.j(base, 48.0f), composer)
                composer.p(false)
            }
            composer.p(true)
        }
        // The stored object gets the four arguments and the original changed.
        composer.t()?.d = TopBarRestartLambda(title, onBack, onAction, showBack, changed)
    }

    // Resources of the context provided to the current composition.
    @JvmStatic
    fun getLocalResources(composer: p_2): Resources {
        composer.j(AndroidCompositionLocals_androidKt.a)
        // The cast to Context throws ClassCastException if the local under
        // AndroidCompositionLocals_androidKt.b holds another type.
        return (composer.j(AndroidCompositionLocals_androidKt.b) as Context).resources
    }
}
