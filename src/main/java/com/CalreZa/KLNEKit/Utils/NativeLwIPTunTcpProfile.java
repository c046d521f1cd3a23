/*
 * JNA Structure of five 32-bit ints that lwip_bridge_get_tun_tcp_profile fills.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Structure;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class NativeLwIPTunTcpProfile
extends Structure {
    public int listener_rcv_wnd_max;
    public int listener_snd_buf_max;
    public int listener_option_flags;
    public int active_window_scale_count;
    public int active_sack_count;

    @Override
    public List<String> getFieldOrder() {
        // This order, not declaration order, sets the native layout, so it has to match the C
        // struct.
        return CollectionsKt.listOf(new String[]{"listener_rcv_wnd_max", "listener_snd_buf_max", "listener_option_flags", "active_window_scale_count", "active_sack_count"});
    }
}
