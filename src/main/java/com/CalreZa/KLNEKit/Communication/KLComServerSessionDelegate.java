/*
 * Callback interface through which a server session reports that it has closed.
 */
package com.CalreZa.KLNEKit.Communication;

public interface KLComServerSessionDelegate {
   void sessionDidClose(KLComServerSession session);
}
