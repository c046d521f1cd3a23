/*
 * Builds the body of one detail tab for a single RequestRecord. After setting up the enclosing
 * node through flags, it reads the label id at the given index and shows the request tab or the
 * response tab. Any other id gets the summary tab, the only one that also receives sessionId.
 */
package app.dashboard

import androidx.compose.foundation.layout.FillElement
import app.ui3.DetailComposables
import com.calreza.chute.R

class RequestResponseContent(@JvmField val labelIds: List<*>, @JvmField val state: RequestRecord, @JvmField val sessionId: Long?) : Function4<s.i, Int, u0.p_2, Int, Unit> {
    override fun invoke(it: s.i, index: Int, flags: u0.p_2, bitmask: Int) {
        val fill: FillElement = androidx.compose.foundation.layout.c_2.a
        val measurePolicy = z.r_2.a(z.k_2.c, g1.c_2.n, flags, 0)
        val keyHash = u0.b_2.q(flags)
        val locals = flags.l()
        val modifier = g1.a_2.c(fill, flags)
        val factory = e2.j.b
        // Column node: create it while inserting, otherwise reuse the existing one
        flags.d0()
        if (flags.R) {
            flags.k(factory)
        } else {
            flags.n0()
        }
        u0.b_2.x(e2.j.f, measurePolicy, flags)
        u0.b_2.x(e2.j.e, locals, flags)
        val setKeyHash = e2.j.g
        if (flags.R || flags.N() != keyHash) {
            q3.j.w(keyHash, flags, keyHash, setKeyHash)
        }
        u0.b_2.x(e2.j.d, modifier, flags)

        // getOrNull turns an index past the end into null, so index 2 with two labels falls
        // through to the summary tab; an element that is not an Int would make the cast throw.
        val labelId = labelIds.getOrNull(index) as Int?
        when (labelId) {
            R.string.dash_tab_request -> {
                flags.Z(1300441515)
                DetailComposables.RequestTab(state, flags, 0)
            }
            R.string.dash_tab_response -> {
                flags.Z(1300444428)
                DetailComposables.ResponseTab(state, flags, 0)
            }
            else -> {
                flags.Z(1300446688)
                DetailComposables.SummaryTab(state, sessionId, flags, 0)
            }
        }
        flags.p(false)
        flags.p(true)
    }
}
