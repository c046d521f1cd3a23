package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

/**
 * A no-argument task that passes a captured TCP socket and its {@link KLH2ConnectConnection} to
 * the handler selected by {@code kind}.
 */
public final class TCPConnectTask implements ci.a_2 {
  public final KLTCPBaseSocket socket;
  public final KLH2ConnectConnection connection;
  public final int kind;

  /**
   * Both fields are typed, so unlike the Object-based dispatchers no cast can fail when the task
   * runs. Kind 0 runs the connect step, and any other value runs the write step.
   */
  public TCPConnectTask(KLTCPBaseSocket socket, KLH2ConnectConnection connection, int kind) {
    this.kind = kind;
    this.socket = socket;
    this.connection = connection;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        return KLH2ConnectConnection.tcpSocketDidConnectStep(socket, connection);
      default:
        return KLH2ConnectConnection.tcpSocketDidWriteStep(socket, connection);
    }
  }
}
