/*
 * Defines the server-side USB transport. start returns a connection for a port and host; stop ends
 * it.
 */
package com.CalreZa.KLNEKit.Communication;

public interface KLComUSBServerProvider {
   KLComConnection start(int port, String host, KLComServerManager manager);

   void stop();
}
