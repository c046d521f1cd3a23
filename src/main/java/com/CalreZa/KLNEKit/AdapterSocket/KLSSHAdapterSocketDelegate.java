/*
 * The single callback an owner implements to learn that a KLSSHAdapterSocket has disconnected.
 */
package com.CalreZa.KLNEKit.AdapterSocket;

public interface KLSSHAdapterSocketDelegate {
    void sshAdapterSocketDidDisconnect(KLSSHAdapterSocket adapterSocket);
}
