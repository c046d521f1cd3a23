/*
 * Defers one of four static KLTunnel socket handlers, each called later with the socket and tunnel
 * captured here, and hands back that handler's result.
 */
package com.CalreZa.KLNEKit.Tunnel;

import com.CalreZa.KLNEKit.RawSocket.KLSocket;

// Runs one of the tunnel's socket event tasks, chosen by kind.
public final class SocketTunnelTask implements functions.Thunk {
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return KLTunnel.didConnectTask(this.socket, this.tunnel);
            }
            case 1: {
                return KLTunnel.didDisconnectTask(this.socket, this.tunnel);
            }
            case 2: {
                return KLTunnel.didBecomeReadyToForwardTask(this.socket, this.tunnel);
            }
            // Kind 3 and any other value outside 0 to 2, negatives included, run didWriteTask.
            default: {
                return KLTunnel.didWriteTask(this.socket, this.tunnel);
            }
        }
    }

    public SocketTunnelTask(KLSocket socket, KLTunnel tunnel, int kind) {
        this.kind = kind;
        this.socket = socket;
        this.tunnel = tunnel;
    }

    /**
     * Both constructors store the same three fields and differ only in parameter order; because
     * kind is passed explicitly, either order builds the same task.
     */
    public SocketTunnelTask(KLTunnel tunnel, KLSocket socket, int kind) {
        this.kind = kind;
        this.tunnel = tunnel;
        this.socket = socket;
    }

    public final int kind;
    public final KLSocket socket;
    public final KLTunnel tunnel;
}
