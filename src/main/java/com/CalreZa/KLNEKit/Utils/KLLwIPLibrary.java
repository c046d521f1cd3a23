/*
 * JNA mapping of the native lwIP bridge, in which JNA binds each method to the native function of
 * the same name, so names and parameter types must match the C symbols exactly. It covers global
 * and per-context startup, packet input, TCP connection calls, callback registration and two
 * queries that fill JNA structures. Five TCP operations come in a plain form keyed by connection
 * id and a _generation form that also takes a generation.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Library;

public interface KLLwIPLibrary
extends Library {
    public int lwip_bridge_init();

    public void lwip_bridge_deinit();

    public int lwip_bridge_set_tun_fd(int fd);

    /**
     * The array and its length are separate arguments, so the native side receives the int given
     * here as the length, not the Java array's own size.
     */
    public int lwip_bridge_input_packet(byte[] packet, int length);

    /**
     * Callback objects passed to these setters must stay strongly referenced on the Java side for
     * as long as native code may call them, or the garbage collector can reclaim them.
     */
    public void lwip_bridge_set_output_callback(LwipOutputCallback callback);

    public void lwip_bridge_set_udp_callback(LwipUDPPacketCallback callback);

    public int lwip_bridge_udp_send(String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, byte[] data, int length, int flags);

    /**
     * JNA turns each String into a native C string for the duration of the call; ipv6Enabled is
     * passed as a plain int.
     */
    public int lwip_bridge_context_create(String address, String netmask, int ipv6Enabled, String ipv6Address);

    public int lwip_bridge_context_destroy(int contextId);

    public int lwip_bridge_context_input_packet(int contextId, byte[] packet, int length);

    public void lwip_bridge_timer_tick();

    public void lwip_bridge_set_tcp_callbacks(LwipTCPOpenCallback openCallback, LwipTCPDataCallback dataCallback, LwipTCPCloseCallback closeCallback);

    public void lwip_bridge_set_tcp_write_callback(LwipTCPWriteCompleteCallback writeCallback);

    public void lwip_bridge_set_context_callbacks(LwipContextOutputCallback outputCallback, LwipContextTCPOpenCallback openCallback, LwipContextTCPDataCallback dataCallback, LwipContextTCPCloseCallback closeCallback);

    public void lwip_bridge_set_context_tcp_write_callback(LwipContextTCPWriteCompleteCallback writeCallback);

    public int lwip_bridge_tcp_connect(String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, int flags);

    public int lwip_bridge_context_tcp_connect(int contextId, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, int flags);

    public int lwip_bridge_tcp_write(int connectionId, byte[] data, int length);

    /**
     * Takes the same arguments as lwip_bridge_tcp_write plus a generation after the connection id.
     */
    public int lwip_bridge_tcp_write_generation(int connectionId, int generation, byte[] data, int length);

    public int lwip_bridge_tcp_read_ack(int connectionId, int length);

    public int lwip_bridge_tcp_read_ack_generation(int connectionId, int generation, int length);

    public int lwip_bridge_tcp_output(int connectionId);

    public int lwip_bridge_tcp_output_generation(int connectionId, int generation);

    public int lwip_bridge_tcp_close(int connectionId);

    public int lwip_bridge_tcp_close_generation(int connectionId, int generation);

    public int lwip_bridge_tcp_abort(int connectionId);

    public int lwip_bridge_tcp_abort_generation(int connectionId, int generation);

    public int lwip_bridge_start_tun(String address, String netmask, int ipv6Enabled, String ipv6Address);

    public int lwip_bridge_is_running();

    public void lwip_bridge_stop_tun();

    /**
     * JNA writes the Structure's fields to native memory before the call and reads them back
     * afterward, so the passed object holds the native values on return.
     */
    public int lwip_bridge_get_diagnostics(NativeLwIPDiagnostics diagnostics);

    public int lwip_bridge_get_tun_tcp_profile(NativeLwIPTunTcpProfile profile);
}
