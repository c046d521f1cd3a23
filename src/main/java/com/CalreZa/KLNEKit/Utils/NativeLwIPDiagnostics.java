/*
 * JNA Structure that lwip_bridge_get_diagnostics fills with twenty 64-bit counters; JNA lays the
 * fields out in the order getFieldOrder returns, not in declaration order.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Structure;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class NativeLwIPDiagnostics
extends Structure {
    public long active_tcp_connections;
    public long pending_tcp_write_bytes;
    public long pending_tcp_read_bytes;
    public long tcp_write_ok;
    public long tcp_write_rejected;
    public long udp_packets_in;
    public long udp_packets_out;
    public long dropped_packets;
    public long invalid_packets;
    public long udp_dropped_no_callback;
    /**
     * The input_ counters share their names with the outcomes listed in KLLwIPInputResult.
     */
    public long input_packets_ok;
    public long input_not_running;
    public long input_invalid_packets;
    public long input_unsupported_packets;
    public long input_allocation_failures;
    public long input_copy_failures;
    public long input_stack_errors;
    public long direct_tun_output_packets;
    public long direct_tun_output_bytes;
    public long direct_tun_write_failures;

    @Override
    public List<String> getFieldOrder() {
        return CollectionsKt.listOf(new String[]{"active_tcp_connections", "pending_tcp_write_bytes", "pending_tcp_read_bytes", "tcp_write_ok", "tcp_write_rejected", "udp_packets_in", "udp_packets_out", "dropped_packets", "invalid_packets", "udp_dropped_no_callback", "input_packets_ok", "input_not_running", "input_invalid_packets", "input_unsupported_packets", "input_allocation_failures", "input_copy_failures", "input_stack_errors", "direct_tun_output_packets", "direct_tun_output_bytes", "direct_tun_write_failures"});
    }
}
