/*
 * Binds one target to a one-argument callback: invoke casts the target and the incoming argument
 * and returns the result of the handler that kind selects. Kinds 0, 1, 2 and 7 cast the target and
 * the argument to the same type, so each of these callbacks is tied to one captured item of that
 * type.
 */
package com.CalreZa.KLNEKit.Network;

import java.net.Socket;
import java.util.List;

/**
 * A one-argument callback bound to a captured target; {@code kind} selects which static handler
 * receives the target and the argument.
 */
public final class UnaryDispatcher implements ci.c_2 {
  public final Object target;
  public final int kind;

  /**
   * Kind comes before the target here, the reverse of the field order.
   */
  public UnaryDispatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final Object invoke(Object entry) {
    switch (this.kind) {
      case 0:
        // Both values are cast to the same type, so an argument of another entry type throws
        // ClassCastException rather than producing a false result.
        return KLH2ConnectConnection.isSameEntry((KLH2ConnectStreamEntry) this.target, (KLH2ConnectStreamEntry) entry);
      case 1:
        return KLH2ConnectPool.isSameSlot((KLH2ConnectPoolSlot) this.target, (KLH2ConnectPoolSlot) entry);
      case 2:
        return KLURLSessionConnectionPool.matchesKept((KLURLSessionConnectionPool.Kept) this.target, (KLURLSessionConnectionPool.Kept) entry);
      case 3:
        return KLURLSessionDataTask.onRaceFailed((KLURLSessionDataTask.ConnectionRace) this.target, (Exception) entry);
      case 4:
        // The target is cast to a raw List and the argument to Boolean without unboxing, so a null
        // argument reaches the handler as null.
        return KLAddressFamilyHealth.onRecheckProbeAnswer((List) this.target, (Boolean) entry);
      case 5:
        {
          KLMonoHTTPSocket socket = (KLMonoHTTPSocket) this.target;
          return KLMonoHTTPSocket.handleFailure(socket, (Exception) entry);
        }
      case 6:
        return KLShadowTLSSocket.decodeChallengeBody((KLShadowTLSSocket) this.target, (byte[]) entry);
      case 7:
        return KLURLSessionAddressRace.isSameSocket((Socket) this.target, (Socket) entry);
      case 8:
        return KLURLSessionDataTask.trackCloseable((KLURLSessionDataTask) this.target, (AutoCloseable) entry);
      case 9:
        {
          KLXHTTPConnection connection = (KLXHTTPConnection) this.target;
          byte[] chunk = (byte[]) entry;
          return KLXHTTPConnection.dispatchBody(connection, chunk);
        }
      // Kind 10 and every unlisted value, negatives included, reach the upload-stream writer,
      // which takes the argument as a byte array.
      default:
        {
          KLXHTTPSocket socket = (KLXHTTPSocket) this.target;
          return KLXHTTPSocket.writeUploadStreamAction(socket, (byte[]) entry);
        }
    }
  }
}
