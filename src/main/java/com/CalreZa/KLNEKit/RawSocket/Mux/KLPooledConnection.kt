package com.CalreZa.KLNEKit.RawSocket.Mux;

public interface KLPooledConnection {
    String getEndpointKey();

    int getActiveStreamCount();

    boolean getCanAcceptMoreStreams();

    long getNetworkGenerationAtDial();

    boolean isAvailable();

    KLMuxStream openStream();

    void forceDisconnect();

    /**
     * Implementations that don't override these report generation 0 and are always available.
     */
    final class DefaultImpls {
        public static long getNetworkGenerationAtDial(KLPooledConnection kLPooledConnection) {
            return 0L;
        }

        public static boolean isAvailable(KLPooledConnection kLPooledConnection) {
            return true;
        }
    }
}
