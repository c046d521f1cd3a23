/*
 * Receives a session's connect and disconnect events, the latter carrying an Exception argument.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

public interface KLSSHSessionDelegate {
    void sshSessionDidConnect(KLSSHSession session);

    void sshSessionDidDisconnect(KLSSHSession session, Exception error);
}
