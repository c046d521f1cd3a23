package com.CalreZa.KLNEKit.TUN;

@nh.a_2
public interface KLTunUdpBridge {
   /**
    * Source and destination are passed as host strings with separate ports.
    */
   void writeUdp(long connectionId, String srcHost, int srcPort,
                 String dstHost, int dstPort, KLTunIpVersion ipVerison,
                 byte[] data);
}
