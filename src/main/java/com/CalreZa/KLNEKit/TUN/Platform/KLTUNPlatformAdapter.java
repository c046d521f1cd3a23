/*
 * Gathers what a platform must supply to run the TUN layer. Packet I/O and a socket protector are
 * required. The native descriptor, the metadata resolver and the address-family provider are
 * optional.
 */
package com.CalreZa.KLNEKit.TUN.Platform;

import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability;

import kotlin.jvm.functions.Function0;

public interface KLTUNPlatformAdapter {
   // ==== Networking Packet I/O ====
   // 数据面
   KLTUNPacketIO getPacketIO();
   // 控制
   KLSocketProtector getSocketProtector();
   // 系统TUN fd, 默认为null
   Integer getNativeTunFileDescriptor();
   // 连接元数据解析器, 默认为null
   KLTUNConnectionMetadataResolver getConnectionMetadataResolver();
   // 地址簇提供器, 默认为null
   Function0<KLAddressFamilyAvailability> getAddressFamilyProvider();

   /**
    * Static fallbacks for the three optional getters. Each returns null, so callers must treat a
    * null descriptor, resolver or provider as "not supplied".
    */
   final class DefaultImpls {
      public static Integer getNativeTunFileDescriptor(KLTUNPlatformAdapter self) { return null; }
      public static KLTUNConnectionMetadataResolver getConnectionMetadataResolver(KLTUNPlatformAdapter self) { return null; }
      public static Function0<KLAddressFamilyAvailability> getAddressFamilyProvider(KLTUNPlatformAdapter self) { return null; }
   }
}
