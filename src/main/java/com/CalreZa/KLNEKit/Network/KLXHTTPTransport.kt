package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

/**
 * DefaultImpls gives no-op bodies for the pause, consume and buffered-bytes members that
 * implementers can delegate to.
 */
public interface KLXHTTPTransport {

    void setDelegate(KLXHTTPTransportDelegate delegate);

    KLXHTTPTransportDelegate getDelegate();

    KLTCPBaseSocket getAddressSocket();

    /**
     * If a transport delegates to DefaultImpls, this call is ignored and downstream keeps flowing.
     */
    void setDownstreamPaused(boolean paused);

    void downstreamDidConsumeBytes(int byteCount);

    int getBufferedUpstreamBytes();

    void start(
            String tunnelHost,
            int tunnelPort,
            String serverAddress,
            int serverPort,
            boolean useReality,
            String sni,
            boolean allowInsecure,
            String publicKey,
            boolean enableMLKEM768,
            String shortID,
            String fingerprint,
            String path,
            String mode,
            boolean enableKeepAlive,
            KLXHTTPRequest request
    );

    void openUpstreamWithRequest(KLXHTTPRequest request);

    void writeUpstreamBody(byte[] data);

    void finishUpstreamBody();

    void sendUploadPacket(KLXHTTPRequest request);

    void close();

    void forceClose();

    /** 接口的默认实现，供实现类委托调用。 */
    final class DefaultImpls {

        /** 默认不处理 downstream body 消费回执。 */
        public static void downstreamDidConsumeBytes(KLXHTTPTransport transport, int byteCount) {}

        /** 默认 upstream HTTP body 没有额外缓冲。 */
        public static int getBufferedUpstreamBytes(KLXHTTPTransport transport) {
            // Zero means the transport reports no upstream body bytes held back.
            return 0;
        }

        /** 默认不支持 downstream pause。 */
        public static void setDownstreamPaused(KLXHTTPTransport transport, boolean paused) {}
    }
}
