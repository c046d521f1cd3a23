/*
 * Holds the AnyTLS pending-receive watermarks as private static constants: one pair counted in
 * bytes and one pair counted in frames.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS;

// AnyTLS 待接收数据的高低水位常量（字节数与帧数）。
public final class KLAnyTLSSessionKt {
    /**
     * 262144 bytes is 256 KiB, a quarter of the 1 MiB high mark below; the frame pair keeps the
     * same one-to-four ratio.
     */
    private static final long ANYTLS_PENDING_RECEIVE_LOW_WATERMARK_BYTES = 262144L;

    private static final long ANYTLS_PENDING_RECEIVE_HIGH_WATERMARK_BYTES = 1048576L;

    private static final int ANYTLS_PENDING_RECEIVE_FRAME_LOW_WATERMARK = 256;

    private static final int ANYTLS_PENDING_RECEIVE_FRAME_HIGH_WATERMARK = 1024;
}
