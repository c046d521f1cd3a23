/*
 * Handle exposing only cancel(), which its holder calls to stop it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public interface KLTailscaleStateObservation {
    public void cancel();
}
