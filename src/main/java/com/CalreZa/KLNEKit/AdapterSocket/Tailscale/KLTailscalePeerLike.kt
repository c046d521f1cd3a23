package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public interface KLTailscalePeerLike {
    public void forceHandshake();

    public boolean getHasActiveTunnel();

    public int getPeerIndex();

    public long getRetransmitRounds();

    public boolean getSessionEstablished();

    public void prewarmTunnel();

    public void receiveCipher(byte[] cipher);

    public void release();

    public void tick();

    public boolean writeIPPacket(byte[] packet);

    public static final class DefaultImpls {
        public static long getRetransmitRounds(KLTailscalePeerLike peer) {
            return 0L;
        }

        public static boolean getSessionEstablished(KLTailscalePeerLike peer) {
            return false;
        }

        public static void prewarmTunnel(KLTailscalePeerLike peer) {
            peer.forceHandshake();
        }
    }

}
