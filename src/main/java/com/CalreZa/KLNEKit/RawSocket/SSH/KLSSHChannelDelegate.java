/*
 * Callbacks through which a direct SSH channel reports opening, each chunk read, write results,
 * and closing with an Exception argument.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

public interface KLSSHChannelDelegate {
    void sshChannelDidOpen(KLSSHChannel channel);

    void sshChannelDidRead(KLSSHChannel channel, byte[] data);

    void sshChannelDidWrite(KLSSHChannel channel, Integer result);

    void sshChannelDidClose(KLSSHChannel channel, Exception error);
}
