/*
 * Supplies the text content of each remote-screen button as an enum whose entries are composable
 * lambdas. Each entry looks up its own string resource through the composer and passes it to
 * x5_2.b with fixed trailing integers. Edit and Delete also pass a7_2.f(12) in the fourth slot,
 * and Delete additionally passes a value read from the composer with b1_2.a.
 */
package app.remote

import app.util2.a7_2
import app.util2.r_2
import com.calreza.chute.R
import r0.b1_2
import r0.x5_2
import r0.z0_2
import t2.k_2
import u0.p_2
import app.ui6.g1_2

internal enum class RemoteButtonContent : (g1_2, p_2, Int) -> Unit {
    OpenWebUi,
    Refresh,
    AddProfile,
    Edit,
    Delete,
    Save,
    Cancel,
    ;

    override fun invoke(scope: g1_2, composer: p_2, changed: Int) {
        // Nothing changed and the composer may skip: jump over this group
        if ((changed and 0x11) == 16 && composer.C()) {
            composer.T()
            return
        }
        when (this) {
            OpenWebUi -> x5_2.b(
                r_2.b(R.string.remote_open_web_ui, composer), null, 0L, 0L, k_2.f, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 196608, 0, 131038,
            )
            Refresh -> x5_2.b(
                r_2.b(R.string.remote_refresh, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false,
                0, 0, null, composer, 0, 0, 131070,
            )
            AddProfile -> x5_2.b(
                r_2.b(R.string.remote_add_profile, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070,
            )
            Edit -> x5_2.b(
                r_2.b(R.string.remote_edit, composer), null, 0L, a7_2.f(12), null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 3072, 0, 131062,
            )
            Delete -> x5_2.b(
                r_2.b(R.string.remote_delete, composer), null, (composer.j(b1_2.a) as z0_2).w, a7_2.f(12),
                null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058,
            )
            Save -> x5_2.b(
                r_2.b(R.string.remote_save, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0,
                0, null, composer, 0, 0, 131070,
            )
            Cancel -> x5_2.b(
                r_2.b(R.string.remote_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0, false,
                0, 0, null, composer, 0, 0, 131070,
            )
        }
    }
}
