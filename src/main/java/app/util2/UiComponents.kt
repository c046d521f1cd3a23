/*
 * Builds list-row UI pieces against a composer object, and each piece takes caller change flags
 * and, for most, a defaults mask alongside its real arguments. NavigationRow, ToggleRow and
 * TitledGroup pack their own change bits into changed1, three bits per parameter slot. Each then
 * either emits its layout or, when every slot shows its low bit and composer.C() is true, takes
 * the composer.T() path instead. NavigationRow and ToggleRow call Section for their optional
 * divider, and TitledGroup places caller content inside a filled container. On both paths each
 * function then stores a lambda holding its arguments into the scope from composer.t(), when that
 * scope exists. Two non-UI helpers read a bundled HTML asset and turn text state into Android
 * ExtractedText.
 */
package app.util2

import android.content.res.AssetManager
import android.view.inputmethod.ExtractedText
import androidx.compose.foundation.layout.LayoutWeightElement
import app.animation.ActionDispatcher
import app.animation.ActionRunnerLambda
import app.animation.NavigationRowLambda
import app.animation.TitledGroupLambda
import app.animation.ToggleLambda
import com.calreza.chute.R

/** Thin full-width line with horizontal padding, drawn in a half-transparent theme color. */
fun Section(changed: Int, composer: u0.p_2) {
    composer.b0(-1247782850)
    // With changed equal to zero, the emitting branch runs only when composer.C() is false, and
    // any nonzero changed always emits.
    if (changed == 0 && composer.C()) {
        composer.T()
    } else {
        // The color is field B of the object returned by composer.j(r0.b1_2.a), cast to r0.z0_2,
        // so the cast throws if that lookup yields another type.
        val modifier = androidx.compose.foundation.a_2.b(
            androidx.compose.foundation.layout.c_2.l(
                androidx.compose.foundation.layout.d.e(androidx.compose.foundation.layout.d.c(g1.o_2.a, 1.0f), 1f),
                16f,
                0.0f,
                2,
            ),
            n1.n_2.b((composer.j(r0.b1_2.a) as r0.z0_2).B, 0.5f),
            n1.d0_2.a,
        )
        val p = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
        val iHashCode = java.lang.Long.hashCode(composer.S)
        val localMap = composer.l()
        val materialized = g1.a_2.c(modifier, composer)
        val composeUiNode = e2.j.b
        // The same order recurs in every function here: composer.d0(), then composer.k or
        // composer.n0 depending on composer.R, then policy, local map, key hash and modifier, and
        // a closing composer.p(true). Keep that order when copying the pattern.
        composer.d0()
        if (composer.R) {
            composer.k(composeUiNode)
        } else {
            composer.n0()
        }
        u0.b_2.z(e2.j.f, p, composer)
        u0.b_2.z(e2.j.e, localMap, composer)
        val setKeyHash = e2.j.g
        // The hash taken from composer.S goes to q.f0_2.v when composer.R is true or when it
        // differs from what composer.N() returns.
        if (composer.R || composer.N() != iHashCode) {
            q.f0_2.v(iHashCode, composer, iHashCode, setKeyHash)
        }
        u0.b_2.z(e2.j.d, materialized, composer)
        composer.p(true)
    }
    // This runs after both branches, so the ActionDispatcher receives changed even when nothing
    // was emitted.
    val scope = composer.t()
    if (scope != null) {
        scope.d = ActionDispatcher(changed, 0)
    }
}

/** Clickable row with a title, an optional subtitle, an optional arrow icon and an optional line below. */
fun NavigationRow(
    title: String,
    showArrow: Boolean,
    showDivider: Boolean,
    subtitle: String?,
    onClick: ci.a_2?,
    composer: u0.p_2,
    changed: Int,
    defaults: Int,
) {
    var showArrow = showArrow
    var showDivider = showDivider
    var subtitle = subtitle
    composer.b0(262996759)
    // Slot 0 (bits 1-3) holds title as 4 when composer.f(title) is true and 2 otherwise. Caller
    // bits are OR-ed in as they are, so a caller that already set 4 keeps it.
    var changed1 = (if (composer.f(title)) 4 else 2) or changed
    val defaultArrow = defaults and 2
    // A defaulted slot gets 0x30, which includes the low bit 16, so it never fails the all-low
    // test. composer.g is consulted only when the caller left the slot empty.
    if (defaultArrow != 0) {
        changed1 = changed1 or 0x30
    } else if ((changed and 0x30) == 0) {
        changed1 = changed1 or (if (composer.g(showArrow)) 32 else 16)
    }
    val defaultDivider = defaults and 4
    if (defaultDivider != 0) {
        changed1 = changed1 or 0x180
    } else if ((changed and 0x180) == 0) {
        changed1 = changed1 or (if (composer.g(showDivider)) 256 else 128)
    }
    val defaultSubtitle = defaults and 8
    // Unlike the other slots, subtitle is checked with composer.f whenever it is not defaulted,
    // even if changed already carries bits for it.
    changed1 = if (defaultSubtitle != 0) {
        changed1 or 0xc00
    } else {
        changed1 or (if (composer.f(subtitle)) 2048 else 1024)
    }
    // onClick occupies slot 4 (bits 13-15) as 16384 when composer.h(onClick) is true and 8192
    // otherwise.
    if ((changed and 0x6000) == 0) {
        changed1 = changed1 or (if (composer.h(onClick)) 16384 else 8192)
    }

    // 0x2493 is 9363 and 9362 is 0x2492, so this holds only when bit 0 is clear and the low bits
    // 2, 16, 128, 1024 and 8192 are all set. For example, 2|16|128|1024|8192 = 9362 passes, but a
    // title slot of 4 masks to 9360 and fails.
    if ((changed1 and 0x2493) == 9362 && composer.C()) {
        composer.T()
    } else {
        // Defaults are substituted only after flag packing, so the flags describe the passed
        // values while the body uses false, false and null.
        if (defaultArrow != 0) showArrow = false
        if (defaultDivider != 0) showDivider = false
        if (defaultSubtitle != 0) subtitle = null

        val modifier = g1.o_2.a
        val modifier2 = androidx.compose.foundation.layout.d.e(androidx.compose.foundation.layout.d.c(modifier, 1.0f), 50f)

        composer.Z(920002164)
        // clickChanged is true only when slot 4 is exactly 4, meaning composer.h(onClick) returned
        // true or the caller passed 16384.
        val clickChanged = (0xe000 and changed1) == 16384
        var click = composer.N()
        // A new ActionRunnerLambda wrapping onClick is built and passed to composer.k0 only in
        // that case or when composer.N() returned u0.l_2.a; otherwise the stored value is reused.
        if (clickChanged || click == u0.l_2.a) {
            click = ActionRunnerLambda(0, onClick)
            composer.k0(click)
        }
        composer.p(false)
        val modifier4 = androidx.compose.foundation.layout.c_2.l(
            androidx.compose.foundation.a_2.e(modifier2, true, null, null, click as ci.a_2, 6),
            16f,
            0.0f,
            2,
        )
        val verticalAlignment = g1.c_2.l
        val rowPolicy = z.d1_2.a(z.k_2.f, verticalAlignment, composer, 54)
        val iHashCode = java.lang.Long.hashCode(composer.S)
        val localMap = composer.l()
        val materialized = g1.a_2.c(modifier4, composer)
        val composeUiNode = e2.j.b
        composer.d0()
        if (composer.R) {
            composer.k(composeUiNode)
        } else {
            composer.n0()
        }
        u0.b_2.z(e2.j.f, rowPolicy, composer)
        u0.b_2.z(e2.j.e, localMap, composer)
        val setKeyHash = e2.j.g
        if (composer.R || composer.N() != iHashCode) {
            q.f0_2.v(iHashCode, composer, iHashCode, setKeyHash)
        }
        u0.b_2.z(e2.j.d, materialized, composer)
        val colorsKey = r0.b1_2.a
        val titleColor = (composer.j(colorsKey) as r0.z0_2).q_3
        val titleSize = b9.a7_2.f(15)
        if (!(1.0f > 0.0)) {
            a0.a_2.a("invalid weight; must be greater than zero")
        }
        // LayoutWeightElement(1.0f, true) gives the title weight 1 with fill, so it takes the
        // spare width and pushes subtitle and arrow to the end. The title's own slot bits are
        // forwarded through (changed1 and 0xe).
        r0.x5_2.b(
            title, LayoutWeightElement(1.0f, true), titleColor, titleSize,
            null, null, 0L, null, 0L, 2, false, 1, 0, null,
            composer, (changed1 and 0xe) or 0xc00, 3120, 120816,
        )
        composer.Z(290121588)
        // Blank subtitles are hidden here, unlike ToggleRow, which shows any non-null subtitle.
        if (subtitle != null && !subtitle.isBlank()) {
            val subtitleColor = (composer.j(colorsKey) as r0.z0_2).s
            val subtitleSize = b9.a7_2.f(14)
            // (changed1 shr 9) and 0xe moves the subtitle slot from bits 10-12 to bits 1-3, so a
            // subtitle slot of 2048 becomes 4.
            r0.x5_2.b(
                subtitle, androidx.compose.foundation.layout.c_2.n(modifier, 8f, 0.0f, 0.0f, 0.0f, 14),
                subtitleColor, subtitleSize,
                null, null, 0L, null, 0L, 2, false, 1, 0, null,
                composer, ((changed1 shr 9) and 0xe) or 0xc30, 3120, 120816,
            )
        }
        composer.p(false)
        composer.Z(290132507)
        if (showArrow) {
            // Build the arrow icon once and cache it
            var arrowIcon = b9.r8_2.a
            if (arrowIcon == null) {
                val builder = s1.e_2(
                    "AutoMirrored.Sharp.KeyboardArrowRight", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0,
                    true, 96,
                )
                val pathFillType = s1.g0_2.a
                val fill = n1.j0_2(n1.n_2.b)
                // The eight nodes and the fill go to s1.e_2.a, and the result of builder.b() is
                // what gets stored in b9.r8_2.a for later rows.
                val pathNodes = ArrayList<Any>(32)
                pathNodes.add(s1.n_2(8.59f, 16.59f))
                pathNodes.add(s1.m_2(13.17f, 12.0f))
                pathNodes.add(s1.m_2(8.59f, 7.41f))
                pathNodes.add(s1.m_2(10.0f, 6.0f))
                pathNodes.add(s1.u_2(6.0f, 6.0f))
                pathNodes.add(s1.u_2(-6.0f, 6.0f))
                pathNodes.add(s1.u_2(-1.41f, -1.41f))
                pathNodes.add(s1.j.c)
                s1.e_2.a(builder, pathNodes, fill)
                arrowIcon = builder.b()
                b9.r8_2.a = arrowIcon
            }
            // The content description comes from R.string.main_setting_arrow, and the tint is
            // field s of the same theme object the subtitle uses.
            r0.v1_2.b(
                arrowIcon, b9.r_2.b(R.string.main_setting_arrow, composer), null,
                (composer.j(colorsKey) as r0.z0_2).s, composer, 0, 4,
            )
        }
        // Each composer.Z here is followed by composer.p(false) on every path, and each
        // composer.d0 by composer.p(true). Keep these pairs balanced when adding branches; Section
        // is called only after the row's p(true).
        composer.p(false)
        composer.p(true)
        if (showDivider) {
            Section(0, composer)
        }
    }
    val scope = composer.t()
    if (scope != null) {
        // The lambda receives the substituted defaults when the body ran and the raw arguments
        // when it did not, along with the original changed and defaults.
        scope.d = NavigationRowLambda(title, showArrow, showDivider, subtitle, onClick, changed, defaults)
    }
}

/** Row with a title, an optional subtitle, a toggle control and an optional line below. */
fun ToggleRow(
    changed: Int,
    defaults: Int,
    onCheckedChange: ci.c_2,
    title: String,
    subtitle: String?,
    composer: u0.p_2,
    checked: Boolean,
    enabled: Boolean,
    divider: Boolean,
) {
    var enabled = enabled
    var subtitle = subtitle
    var divider = divider
    composer.b0(-1905806170)
    // Unlike NavigationRow, title, checked and onCheckedChange are always queried, whatever
    // changed holds. Title takes slot 0, checked slot 1 (16/32) and onCheckedChange slot 2
    // (128/256).
    var changed1 = (if (composer.f(title)) 4 else 2) or changed or
        (if (composer.g(checked)) 32 else 16) or
        (if (composer.h(onCheckedChange)) 256 else 128)
    val defaultEnabled = defaults and 8
    if (defaultEnabled != 0) {
        changed1 = changed1 or 0xc00
    } else if ((changed and 0xc00) == 0) {
        changed1 = changed1 or (if (composer.g(enabled)) 2048 else 1024)
    }
    // Subtitle takes slot 4 (8192/16384) and divider slot 5 (65536/131072), after enabled in slot
    // 3.
    val defaultSubtitle = defaults and 0x10
    changed1 = if (defaultSubtitle != 0) {
        changed1 or 0x6000
    } else {
        changed1 or (if (composer.f(subtitle)) 16384 else 8192)
    }
    val defaultDivider = defaults and 0x20
    if (defaultDivider != 0) {
        changed1 = changed1 or 0x30000
    } else if ((0x30000 and changed) == 0) {
        changed1 = changed1 or (if (composer.g(divider)) 131072 else 65536)
    }

    // 74898 is 0x12492, so bit 0 must be clear and the low bits 2, 16, 128, 1024, 8192 and 65536
    // must all be set. For example, checked reported only as 32 leaves bit 4 clear and fails.
    if ((0x12493 and changed1) == 74898 && composer.C()) {
        composer.T()
    } else {
        // Defaults become enabled = true, subtitle = null and divider = false.
        if (defaultEnabled != 0) enabled = true
        if (defaultSubtitle != 0) subtitle = null
        if (defaultDivider != 0) divider = false

        val modifier = g1.o_2.a
        // The third argument is 8 with a subtitle and 0 without one.
        val modifier4 = androidx.compose.foundation.layout.c_2.k(
            androidx.compose.foundation.layout.d.g(androidx.compose.foundation.layout.d.c(modifier, 1.0f), 56f, 0.0f, 2),
            16f,
            if (subtitle != null) 8.0f else 0.0f,
        )
        val verticalAlignment = g1.c_2.l
        val rowPolicy = z.d1_2.a(z.k_2.f, verticalAlignment, composer, 54)
        val iHashCode = java.lang.Long.hashCode(composer.S)
        val localMap = composer.l()
        val materialized = g1.a_2.c(modifier4, composer)
        val composeUiNode = e2.j.b
        composer.d0()
        if (composer.R) {
            composer.k(composeUiNode)
        } else {
            composer.n0()
        }
        val setMeasurePolicy = e2.j.f
        u0.b_2.z(setMeasurePolicy, rowPolicy, composer)
        val setLocalMap = e2.j.e
        u0.b_2.z(setLocalMap, localMap, composer)
        val setKeyHash = e2.j.g
        if (composer.R || composer.N() != iHashCode) {
            q.f0_2.v(iHashCode, composer, iHashCode, setKeyHash)
        }
        val setModifier = e2.j.d
        u0.b_2.z(setModifier, materialized, composer)
        if (!(1.0f > 0.0)) {
            a0.a_2.a("invalid weight; must be greater than zero")
        }
        // The text column takes weight 1 with fill, which leaves the toggle at the row's end.
        val weightElement = LayoutWeightElement(1.0f, true)
        // The inner column reuses composeUiNode and the four setters from the outer row, with its
        // own hash and local map.
        val columnPolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
        val iHashCode2 = java.lang.Long.hashCode(composer.S)
        val localMap2 = composer.l()
        val materialized2 = g1.a_2.c(weightElement, composer)
        composer.d0()
        if (composer.R) {
            composer.k(composeUiNode)
        } else {
            composer.n0()
        }
        u0.b_2.z(setMeasurePolicy, columnPolicy, composer)
        u0.b_2.z(setLocalMap, localMap2, composer)
        if (composer.R || composer.N() != iHashCode2) {
            q.f0_2.v(iHashCode2, composer, iHashCode2, setKeyHash)
        }
        u0.b_2.z(setModifier, materialized2, composer)

        // Disabled text reuses the theme's q_3 color through n1.n_2.b with 0.38, the same call
        // Section makes with 0.5. Each branch opens its own composer.Z key and closes it before
        // returning to the shared path.
        val color: Long
        if (enabled) {
            composer.Z(-873749210)
            color = (composer.j(r0.b1_2.a) as r0.z0_2).q_3
            composer.p(false)
        } else {
            composer.Z(-873668238)
            color = n1.n_2.b((composer.j(r0.b1_2.a) as r0.z0_2).q_3, 0.38f)
            composer.p(false)
        }
        r0.x5_2.b(
            title, null, color, b9.a7_2.f(15),
            null, null, 0L, null, 0L, 0, false, 0, 0, null,
            composer, (changed1 and 0xe) or 0xc00, 0, 131058,
        )
        composer.Z(-1690745485)
        // A blank but non-null subtitle still gets the z.d.d call with 3 and a text call.
        if (subtitle != null) {
            z.d.d(androidx.compose.foundation.layout.d.e(modifier, 3f), composer)
            val color2: Long
            if (enabled) {
                composer.Z(-873341033)
                color2 = (composer.j(r0.b1_2.a) as r0.z0_2).s
                composer.p(false)
            } else {
                composer.Z(-873245181)
                color2 = n1.n_2.b((composer.j(r0.b1_2.a) as r0.z0_2).s, 0.38f)
                composer.p(false)
            }
            // (changed1 shr 12) and 0xe moves subtitle slot 4 from bits 13-15 to bits 1-3, so
            // 16384 becomes 4.
            r0.x5_2.b(
                subtitle, null, color2, b9.a7_2.f(12),
                null, null, 0L, null, 0L, 0, false, 0, 0, null,
                composer, ((changed1 shr 12) and 0xe) or 0xc00, 0, 131058,
            )
        }
        composer.p(false)
        composer.p(true)
        // The flags are remapped in two parts. First, shr 3 and 0x7e moves checked and
        // onCheckedChange from bits 4-9 to bits 1-6. Second, shl 3 and 0xe000 moves enabled from
        // bits 10-12 to 13-15. For example, 32, 256 and 2048 give 4 | 32 | 16384.
        androidx.compose.material3.a_2.a(
            checked, onCheckedChange, null, enabled, null, composer,
            ((changed1 shr 3) and 0x7e) or ((changed1 shl 3) and 0xe000),
            108,
        )
        // This p(true) pairs with the outer row's composer.d0(); the inner column's pair closed
        // before the toggle call.
        composer.p(true)
        if (divider) {
            Section(0, composer)
        }
    }
    val scope = composer.t()
    if (scope != null) {
        scope.d = ToggleLambda(changed, defaults, onCheckedChange, title, subtitle, checked, enabled, divider)
    }
}

/** Column with an optional caption above a rounded, filled container that holds the content. */
fun TitledGroup(
    title: String?,
    contentPadding: z.y0_2,
    content: c1.f_2,
    composer: u0.p_2,
    changed: Int,
    defaults: Int,
) {
    composer.b0(-43980615)
    // The title slot is filled only when the caller left bits 1-2 empty; otherwise the caller's
    // value stands.
    var changed1 = if ((changed and 6) == 0) {
        (if (composer.f(title)) 4 else 2) or changed
    } else {
        changed
    }
    val defaultPadding = defaults and 2
    var paddings = contentPadding
    if (defaultPadding != 0) {
        changed1 = changed1 or 0x30
    } else if ((changed and 0x30) == 0) {
        changed1 = changed1 or (if (composer.f(contentPadding)) 32 else 16)
    }
    // Content takes slot 2 (128/256) and is queried only when the caller left that slot empty.
    if ((changed and 0x180) == 0) {
        changed1 = changed1 or (if (composer.h(content)) 256 else 128)
    }
    // 0x93 is 147 and 146 is 0x92, so bit 0 must be clear and the low bits 2, 16 and 128 for
    // title, padding and content must be set.
    if ((changed1 and 0x93) == 146 && composer.C()) {
        composer.T()
    } else {
        // A defaulted padding becomes z.z0_2 with four zeros, and that value, not contentPadding,
        // is what goes into TitledGroupLambda.
        if (defaultPadding != 0) {
            val zero = 0f
            paddings = z.z0_2(zero, zero, zero, zero)
        }
        val verticalPadding = 7f
        val modifier = g1.o_2.a
        val modifier4 = androidx.compose.foundation.layout.c_2.l(modifier, 0.0f, verticalPadding, 1)
        val arrangement = z.k_2.c
        val horizontalAlignment = g1.c_2.n
        val p = z.q_2.a(arrangement, horizontalAlignment, composer, 0)
        val iHashCode = java.lang.Long.hashCode(composer.S)
        val localMap = composer.l()
        val materialized = g1.a_2.c(modifier4, composer)
        val composeUiNode = e2.j.b
        composer.d0()
        if (composer.R) {
            composer.k(composeUiNode)
        } else {
            composer.n0()
        }
        val setMeasurePolicy = e2.j.f
        u0.b_2.z(setMeasurePolicy, p, composer)
        val setLocalMap = e2.j.e
        u0.b_2.z(setLocalMap, localMap, composer)
        val setKeyHash = e2.j.g
        if (composer.R || composer.N() != iHashCode) {
            q.f0_2.v(iHashCode, composer, iHashCode, setKeyHash)
        }
        val setModifier = e2.j.d
        u0.b_2.z(setModifier, materialized, composer)
        composer.Z(-831892793)
        // A null title omits the caption but keeps the z.d.d call with 8 that follows it.
        if (title != null) {
            r0.x5_2.b(
                title, androidx.compose.foundation.layout.c_2.n(modifier, 8f, 0.0f, 0.0f, 0.0f, 14),
                (composer.j(r0.b1_2.a) as r0.z0_2).s,
                b9.a7_2.f(12),
                t2.k_2.f, null,
                b9.a7_2.f(0),
                null, 0L, 0, false, 0, 0, null,
                composer, (changed1 and 0xe) or 0xc30c30, 0, 130896,
            )
        }
        composer.p(false)
        z.d.d(androidx.compose.foundation.layout.d.e(modifier, 8f), composer)
        val modifier2 = androidx.compose.foundation.layout.d.c(modifier, 1.0f)
        // The container uses field p of the theme object and the shape from f0.e_2.a(22); paddings
        // are added after them in the chain.
        val modifier3 = androidx.compose.foundation.a_2.b(
            b9.n_2.a(modifier2, f0.e_2.a(22)),
            (composer.j(r0.b1_2.a) as r0.z0_2).p,
            n1.d0_2.a,
        )
        val modifier5 = androidx.compose.foundation.layout.c_2.i(modifier3, paddings)
        val contentPolicy = z.q_2.a(arrangement, horizontalAlignment, composer, 0)
        val iHashCode2 = java.lang.Long.hashCode(composer.S)
        val localMap2 = composer.l()
        val materialized2 = g1.a_2.c(modifier5, composer)
        composer.d0()
        if (composer.R) {
            composer.k(composeUiNode)
        } else {
            composer.n0()
        }
        u0.b_2.z(setMeasurePolicy, contentPolicy, composer)
        u0.b_2.z(setLocalMap, localMap2, composer)
        if (composer.R || composer.N() != iHashCode2) {
            q.f0_2.v(iHashCode2, composer, iHashCode2, setKeyHash)
        }
        u0.b_2.z(setModifier, materialized2, composer)
        // Content receives z.s_2.a, with its slot moved from bits 7-9 to 4-6 and OR-ed with 6. For
        // example, content 256 gives 32 | 6 = 38.
        content.invoke(z.s_2.a, composer, ((changed1 shr 3) and 0x70) or 6)
        // These two p(true) calls match the two composer.d0() calls, closing the container and
        // then the outer column.
        composer.p(true)
        composer.p(true)
    }
    val scope = composer.t()
    if (scope != null) {
        scope.d = TitledGroupLambda(title, paddings, content, changed, defaults, 0)
    }
}

/** Reads the bundled upload page; null when it cannot be read. */
fun readIndexHtml(am: AssetManager): String? {
    // Any exception while opening or reading, such as a missing asset, yields null. use closes the
    // reader after readText, which decodes as UTF-8 by default.
    return runCatching {
        am.open("chute_upload/index.html")
            .bufferedReader()
            .use { it.readText() }
    }.getOrNull()
}

/**
 * Reports the whole text from a.b rather than a changed range, since startOffset is 0 and
 * partialStartOffset is -1. FLAG_SINGLE_LINE is set only when the text has no newline.
 */
fun u2.x_2.toExtractedText(): ExtractedText = ExtractedText().also {
    it.text = a.b
    it.startOffset = 0
    it.partialEndOffset = a.b.length
    it.partialStartOffset = -1
    it.selectionStart = p2.n0.e(b)
    it.selectionEnd = p2.n0.d(b)
    it.flags = if (a.b.contains('\n')) 0 else ExtractedText.FLAG_SINGLE_LINE
}
