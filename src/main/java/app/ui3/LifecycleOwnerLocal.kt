/*
 * Finds an owner for the composition by trying, in order, the LocalLifecycleOwner value, a
 * sequence walk that starts from LocalView, and then the ContextWrapper chain of LocalContext. It
 * returns null when none of these yields an owner.
 */
package app.ui3

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@JvmField
val LocalLifecycleOwner: u0.z_2 = u0.z_2(c.d.d)

fun currentLifecycleOwner(composer: u0.p_2): b.j0_2? {
    composer.a0(-2068013981)
    var owner = composer.j(LocalLifecycleOwner) as b.j0_2?
    composer.a0(1680121597)
    if (owner == null) {
        val view = composer.j(LocalView) as View
        owner = generateSequence(view, b.k0_2.d).mapNotNull(b.k0_2.e).firstOrNull() as b.j0_2?
    }
    composer.p(false)
    if (owner == null) {
        // Walk the ContextWrapper chain until an owner is found.
        var context: Context? = composer.j(LocalContext) as Context
        while (context is ContextWrapper) {
            if (context is b.j0_2) break
            context = context.baseContext
        }
        // The loop ends either on a match or when the context stops being a ContextWrapper, so
        // this test keeps only the match; reaching a plain base Context gives null.
        owner = if (context is ContextWrapper) context as b.j0_2 else null
    }
    composer.p(false)
    return owner
}
