/*
 * Defines the client-side USB transport. start returns a connection for a port and host, given the
 * client manager. stop ends the transport. The port offset defaults to 1 for every provider that
 * does not override it.
 */
package com.CalreZa.KLNEKit.Communication;

public interface KLComUSBClientProvider {
   default int getUsbPortOffset() {
      return DefaultImpls.getUsbPortOffset(this);
   }

   KLComConnection start(int port, String host, KLComClientManager manager);

   void stop();

   final class DefaultImpls {
      public static int getUsbPortOffset(KLComUSBClientProvider provider) {
         return 1;
      }
   }
}
