/*
 * Builds a clickable button with a two-colour gradient background whose colours depend on
 * selected, and adds helpers that cut text around a selection and that turn a name into a .conf
 * file name. The button's click handler is a DispatchThunk that captures isLoading, onStateChange
 * and selected. It is kept in the composer and rebuilt only when dirty shows that one of those
 * arguments changed.
 */
package app.util2

import app.animation.ComposeBlock
import app.animation.DispatchThunk
import app.animation.EventDispatchLambda

fun LoadingListSection(
    modifier: g1.r_2,
    selected: u0.i2<Boolean>,
    isLoading: u0.i2<Boolean>,
    onStateChange: (Boolean) -> Unit,
    composer: u0.p_2,
    changed: Int,
) {
    composer.b0(-428838695)
    // Each parameter has a three-bit slot in changed. When a slot is empty, composer.f or
    // composer.h fills it with 4, or with 2 when that call returns false, shifted by 0, 3, 6 or 9
    // bits.
    var dirty = if ((changed and 6) == 0) {
        (if (composer.f(modifier)) 4 else 2) or changed
    } else {
        changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.f(selected)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.f(isLoading)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.h(onStateChange)) 2048 else 1024)
    }
    // 1170 is 2 + 16 + 128 + 1024, so only composer.T() runs when all four slots hold 2, bit 0 is
    // clear and composer.C() returns true.
    if ((dirty and 0x493) == 1170 && composer.C()) {
        composer.T()
    } else {
        val shape = f0.e_2.a
        val sizedModifier = androidx.compose.foundation.layout.d.k(b9.n_2.a(modifier, shape), 154)
        val gradientColors = if (selected.value) {
            listOf(n1.n_2(n1.n_2.d_2), n1.n_2(n1.d0_2.e(4293523455L)))
        } else {
            listOf(n1.n_2(n1.d0_2.e(4286568959L)), n1.n_2(n1.d0_2.e(4282755061L)))
        }
        val styledModifier = b9.q_2.a(
            androidx.compose.foundation.a_2.a(sizedModifier, h9.a0_2.o(gradientColors, 0.0f, 0.0f, 14)),
            1,
            n1.d0_2.c(1728053247),
            shape,
        )
        val buttonColors = r0.z_2.a(n1.n_2.g, 0L, composer, 14)
        composer.Z(1385775625)
        // The click handler is rebuilt when any of the captured arguments changed
        val invalid = (dirty and 0x380) == 256 || (dirty and 0x1c00) == 2048 || (dirty and 0x70) == 32
        var onClick = composer.N()
        // A fresh handler is also made when the stored value read from composer.N() is u0.l_2.a.
        if (invalid || onClick === u0.l_2.a) {
            onClick = DispatchThunk(isLoading, onStateChange, selected)
            composer.k0(onClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onClickAction = onClick as () -> Unit
        composer.p(false)
        r0.t3_2.b(
            onClickAction, styledModifier, false, null, buttonColors, null, null, null,
            c1.k_2.d(1302775529, ComposeBlock(isLoading, 0, selected), composer), composer,
            805306368, 492
        )
    }
    val scope = composer.t()
    // Whichever branch ran, the same four arguments and the original changed are handed to
    // EventDispatchLambda.
    if (scope != null) {
        scope.d = EventDispatchLambda(modifier, selected, isLoading, onStateChange, changed, 1)
    }
}

fun getSelectedText(it: u2.x_2): p2.g_2 {
    val text = it.a
    val selection = it.b
    return text.subSequence(p2.n0.e(selection), p2.n0.d(selection))
}

fun getTextAfter(it: u2.x_2, range: Int): p2.g_2 {
    val text = it.a
    val selection = it.b
    // The end is clamped to the text length, so a range of 10 after a selection that ends 3
    // characters before the end returns only those 3 characters.
    return text.subSequence(p2.n0.d(selection), Math.min(p2.n0.d(selection) + range, it.a.b.length))
}

fun getTextBefore(it: u2.x_2, range: Int): p2.g_2 {
    val text = it.a
    val selection = it.b
    // The start is clamped at 0: with range 5 and p2.n0.e(selection) at 3, the result starts at 0.
    return text.subSequence(Math.max(0, p2.n0.e(selection) - range), p2.n0.e(selection))
}

fun String.toConfFileName(): String {
    val trimmed = trim()
    // The last dot decides the extension. "a.b.c" has extension "c" and becomes "a.b.conf".
    val dotIndex = trimmed.lastIndexOf('.')
    // A leading dot or a trailing dot does not count as an extension: ".bashrc" becomes
    // ".bashrc.conf". An extension holding a space or a slash is also ignored, so "dir.d/file"
    // becomes "dir.d/file.conf".
    val extension = if (dotIndex > 0 && dotIndex < trimmed.lastIndex) {
        trimmed.substring(dotIndex + 1).takeIf { !it.contains(' ') && !it.contains('/') }
    } else {
        null
    }
    return when {
        // The match ignores case, so "wg.CONF" is returned unchanged.
        extension?.equals("conf", ignoreCase = true) == true -> trimmed
        extension != null -> trimmed.dropLast(extension.length + 1) + ".conf"
        else -> "$trimmed.conf"
    }
}
