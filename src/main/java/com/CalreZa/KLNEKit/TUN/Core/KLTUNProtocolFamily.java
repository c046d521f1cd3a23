package com.CalreZa.KLNEKit.TUN.Core;

public final class KLTUNProtocolFamily {
   public static final KLTUNProtocolFamily INSTANCE = new KLTUNProtocolFamily();
   public static final int INET = 2;           // AF_INET: IPv4 address family / socket domain
   /**
    * Linux numbers AF_INET6 as 10, so these values are not portable constants.
    */
   public static final int INET6 = 30;          // AF_INET6: IPv6 address family / socket domain (BSD/Darwin value)

   private KLTUNProtocolFamily() {
   }
}
