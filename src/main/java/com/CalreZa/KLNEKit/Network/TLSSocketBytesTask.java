package com.CalreZa.KLNEKit.Network;

/**
 * A no-argument task that passes a captured {@link KLuTLSSocket} and captured bytes to a socket
 * handler selected by {@code kind}.
 */
public final class TLSSocketBytesTask implements ci.a_2 {
  public final KLuTLSSocket socket;
  public final byte[] bytes;
  public final int kind;

  /**
   * The array is kept by reference, so writes the caller makes after construction are visible when
   * the task runs.
   */
  public TLSSocketBytesTask(KLuTLSSocket socket, byte[] bytes, int kind) {
    this.kind = kind;
    this.socket = socket;
    this.bytes = bytes;
  }

  @Override
  public final Object invoke() {
    // Any kind above 2 runs writeAppBytes.
    switch (this.kind) {
      case 0:
        return KLuTLSSocket.onDecryptedBytes(socket, bytes);
      case 1:
        return KLuTLSSocket.writeRecordBytes(socket, bytes);
      case 2:
        return KLuTLSSocket.onHandshakeBytes(socket, bytes);
      default:
        return KLuTLSSocket.writeAppBytes(socket, bytes);
    }
  }
}
