/*
 * Builds one tab page, either for a single TunnelDetails or for a list of logs and tunnels. The
 * constructor that ran decides which: the TunnelDetails constructor sets mode 0 and the list
 * constructor sets mode 1. Fields are stored with loose types, and invoke casts them back
 * according to mode, so most fields mean different things per mode. In both modes invoke sets up
 * an enclosing node through flags, then picks a tab body from tabState. Callbacks handed to child
 * tabs are stored with flags.k0 and read back through flags.N().
 */
package app.dashboard

import androidx.compose.foundation.layout.FillElement
import app.proxy.editor.SectionTypeAction
import app.sessions.TunnelsTabBody
import app.ui3.DashboardComponents
import app.ui3.SessionScreenKt
import com.calreza.chute.R

class TunnelsLogsTabContent : Function4<s.i, Int, u0.p_2, Int, Unit> {
    @JvmField val mode: Int
    @JvmField val subject: Any
    /**
     * Mode 0 hands onEvent straight to ControlsTab; mode 1 wraps it with e1.n_2 for the log list.
     */
    @JvmField val onEvent: Function1<*, *>
    @JvmField val state: u0.v0_2<*>
    @JvmField val entries: List<*>
    /**
     * Holds a Function0 in mode 0, passed to ControlsTab, and the tunnel list in mode 1.
     */
    @JvmField val options: Any
    /**
     * Holds the log row callback in mode 0 and a u0.v0_2 in mode 1, passed to TunnelsTabBody.
     */
    @JvmField val onSelect: Any

    /**
     * Mode 1: subject is the log list, while state, entries, options and onSelect all feed the
     * tunnels section.
     */
    constructor(subject: List<*>, onEvent: Function1<*, *>, state: u0.v0_2<*>, entries: List<*>, options: List<*>, onSelect: u0.v0_2<*>) {
        mode = 1
        this.subject = subject
        this.onEvent = onEvent
        this.state = state
        this.entries = entries
        this.options = options
        this.onSelect = onSelect
    }

    /**
     * Mode 0: every tab receives subject. The casts in invoke expect exactly these parameter
     * types, so mode 0 must stay paired with this constructor.
     */
    constructor(subject: TunnelDetails, entries: e1.t_2<*>, options: Function0<*>, onEvent: Function1<*, *>, onSelect: Function1<*, *>, state: u0.v0_2<*>) {
        mode = 0
        this.subject = subject
        this.entries = entries
        this.options = options
        this.onEvent = onEvent
        this.onSelect = onSelect
        this.state = state
    }

    /**
     * In mode 0, tabState 0 to 3 selects entries, config, controls and options, and any other
     * value selects the log list; in mode 1, only 0 selects the tunnels section.
     */
    override fun invoke(it: s.i, tabState: Int, flags: u0.p_2, bitmask: Int) {
        when (mode) {
            0 -> {
                val fill: FillElement = androidx.compose.foundation.layout.c_2.a
                val details = subject as TunnelDetails
                val list = entries as e1.t_2<*>
                val dismiss = options as Function0<*>
                val select = onSelect as Function1<*, *>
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
                if (tabState != 0) {
                    // The config and options actions below are built only when flags.N() returns
                    // this u0.l_2.a value by identity; any other returned value is used as the
                    // action unchanged.
                    val empty = u0.l_2.a
                    val selection = state
                    if (tabState != 1) {
                        if (tabState != 2) {
                            if (tabState != 3) {
                                flags.Z(235473038)
                                // Fallback for tabState below 0 or above 3: the tunnel's own logs,
                                // null for both strings, 0, and select as the row callback.
                                LogRow.LogList(details.logs as List<*>, null, null, 0, select, flags, 0, 14)
                                flags.p(false)
                            } else {
                                flags.Z(235469551)
                                flags.Z(235470418)
                                var remembered = flags.N()
                                if (remembered === empty) {
                                    remembered = SectionTypeAction(selection, 7)
                                    flags.k0(remembered)
                                }
                                val onChange = remembered as Function1<*, *>
                                flags.p(false)
                                DashboardComponents.OptionsTab(details, onChange, flags, 56)
                                flags.p(false)
                            }
                        } else {
                            flags.Z(235466473)
                            DashboardComponents.ControlsTab(details, dismiss, onEvent, flags, 8)
                            flags.p(false)
                        }
                    } else {
                        flags.Z(235463091)
                        flags.Z(235464082)
                        var remembered = flags.N()
                        if (remembered === empty) {
                            remembered = SectionTypeAction(selection, 6)
                            flags.k0(remembered)
                        }
                        val onChange = remembered as Function1<*, *>
                        flags.p(false)
                        DashboardComponents.ConfigTab(details, onChange, flags, 56)
                        flags.p(false)
                    }
                } else {
                    flags.Z(235460474)
                    DashboardComponents.EntriesTab(details, list, flags, 56)
                    flags.p(false)
                }
                flags.p(true)
            }
            else -> {
                val fill: FillElement = androidx.compose.foundation.layout.c_2.a
                val logs = subject as List<*>
                val tunnels = options as List<*>
                val selected = onSelect as u0.v0_2<*>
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
                if (tabState == 0) {
                    flags.Z(-1660763789)
                    // Section receives the tunnels title string and a body built by c1.k_2.d from
                    // TunnelsTabBody over state, entries, the tunnel list and the selected holder.
                    SessionScreenKt.Section(
                        dg.g_2.c(R.string.sess_tab_tunnels, flags),
                        c1.k_2.d(1455018630, TunnelsTabBody(state, entries, tunnels, selected), flags),
                        flags,
                        48
                    )
                    flags.p(false)
                } else {
                    flags.Z(-1659279571)
                    val s1 = dg.g_2.c(R.string.sess_tab_log, flags)
                    val s2 = dg.g_2.c(R.string.sess_empty_logs, flags)
                    flags.Z(500676726)
                    val callback = onEvent
                    val changed = flags.f(callback)
                    var remembered = flags.N()
                    // The e1.n_2 wrapper is rebuilt when flags.f(callback) is true or nothing
                    // usable is stored; otherwise the earlier wrapper is kept, and onEvent reaches
                    // the log list through it.
                    if (changed || remembered === u0.l_2.a) {
                        remembered = e1.n_2(callback, 4)
                        flags.k0(remembered)
                    }
                    val onClick = remembered as Function1<*, *>
                    flags.p(false)
                    // Unlike the mode 0 fallback, this passes both resolved strings, 200, and 3072
                    // instead of 14 as the last argument.
                    LogRow.LogList(logs, s1, s2, 200, onClick, flags, 3072, 0)
                    flags.p(false)
                }
                // Each branch closes with its own flags.p(false), so this single flags.p(true)
                // runs after whichever tab body was chosen.
                flags.p(true)
            }
        }
    }
}
