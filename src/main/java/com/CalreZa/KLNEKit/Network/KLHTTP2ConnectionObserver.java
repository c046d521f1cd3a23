/*
 * Observes HTTP/2 session events: peer settings, ping acknowledgements and going-away notices with
 * the last stream id. The empty bodies in DefaultImpls let an implementer forward to them for
 * events it ignores.
 */
package com.CalreZa.KLNEKit.Network;

public interface KLHTTP2ConnectionObserver {

    final class DefaultImpls {
        public static void h2SessionDidReceivePeerSettings(KLHTTP2ConnectionObserver observer, Long settingsValue) {
        }

        public static void h2SessionDidReceivePingAck(KLHTTP2ConnectionObserver observer) {
        }

        public static void h2SessionIsGoingAway(KLHTTP2ConnectionObserver observer, int lastStreamId) {
        }
    }

    void h2SessionDidReceivePeerSettings(Long settingsValue);

    void h2SessionDidReceivePingAck();

    void h2SessionIsGoingAway(int lastStreamId);
}
