package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.Network.Ping.KLTcpPing;
import com.CalreZa.KLNEKit.Network.RouteTable.KLRouteRecord;
import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket;
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHJSession;
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNStreamPacketIO;
import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend;
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPSocketContext;
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager;
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup;
import com.CalreZa.KLNEKit.Utils.KLLwIPLibrary;
import com.CalreZa.KLNEKit.Utils.KLLwIPNative;

import hj.l_2;

import java.io.File;

/**
 * A one-argument callback with no captured state; {@code kind} selects which static handler
 * receives the argument. Kinds 6 to 18 instead read one route table column of a KLRouteRecord.
 */
public final class SingleArgRouter implements ci.c_2 {
  public final int kind;

  /**
   * Only kind is held and there is no target, so one instance per kind can serve every caller.
   */
  public SingleArgRouter(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke(Object argument) {
    // Kinds 0 to 28 map one-to-one to the cases below. Any other value, negatives included,
    // reaches the library-path resolver and must then carry a String. Every cast accepts null, so
    // a null argument is handed to the selected handler unchanged; kinds 6 to 18 read the record
    // themselves and throw NullPointerException on null.
    switch (this.kind) {
      case 0:
        {
          // Kinds 0 and 1 take the same byte[] but call different handlers. Swapping them changes
          // the result without any type error.
          byte[] bytes = (byte[]) argument;
          return KLEXTLSSocket.returnZeroAlt(bytes);
        }
      case 1:
        {
          byte[] bytes = (byte[]) argument;
          return KLEXTLSSocket.returnZero(bytes);
        }
      case 2:
        {
          String value = (String) argument;
          return KLGRPCSocket.Companion.escapePath(value);
        }
      case 3:
        {
          Byte value = (Byte) argument;
          return KLURLSessionDataTask.formatByte(value);
        }
      case 4:
        {
          String value = (String) argument;
          return KLTcpPing.resolveHost(value);
        }
      case 5:
        {
          String value = (String) argument;
          return KLTcpPing.resolveAddresses(value);
        }
      case 6:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getDestination();
        }
      // Kinds 6 through 18 all take a KLRouteRecord. A wrong kind inside that range still passes
      // the cast and returns a different field of the same record, so check the number against the
      // field read when editing.
      case 7:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getFlags();
        }
      case 8:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return String.valueOf(record.getMtu());
        }
      case 9:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getNetif();
        }
      case 10:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getGateway();
        }
      case 11:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getFlags();
        }
      case 12:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return String.valueOf(record.getRefs());
        }
      case 13:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return String.valueOf(record.getUse());
        }
      case 14:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return String.valueOf(record.getMtu());
        }
      case 15:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getNetif();
        }
      case 16:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return String.valueOf(record.getExpire());
        }
      case 17:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getDestination();
        }
      case 18:
        {
          KLRouteRecord record = (KLRouteRecord) argument;
          return record.getGateway();
        }
      case 19:
        {
          KLTCPBaseSocket socket = (KLTCPBaseSocket) argument;
          return KLHTTPProxySocket.attachSocket(socket);
        }
      case 20:
        {
          l_2 action = (l_2) argument;
          return KLSSHJSession.Companion.factoryName(action);
        }
      case 21:
        {
          Runnable runnable = (Runnable) argument;
          return KLTUNStreamPacketIO.createReaderThread(runnable);
        }
      case 22:
        {
          KLTUNTCPSocketContext socketContext = (KLTUNTCPSocketContext) argument;
          return KLLwIPTUNBackend.createProxySocket(socketContext);
        }
      case 23:
        {
          String value = (String) argument;
          return KLUDPTunnelManager.lookupDomainForIP(value);
        }
      case 24:
        {
          String value = (String) argument;
          return KLUDPTunnelManager.reverseDomainForAddress(value);
        }
      case 25:
        {
          KLLocalProcessLookup.ProcessInfo info = (KLLocalProcessLookup.ProcessInfo) argument;
          return KLLocalProcessLookup.unitOwnerResult(info);
        }
      case 26:
        {
          KLLwIPLibrary library = (KLLwIPLibrary) argument;
          return KLLwIPNative.invokeStopTun(library);
        }
      case 27:
        {
          KLLwIPLibrary library = (KLLwIPLibrary) argument;
          return KLLwIPNative.invokeInit(library);
        }
      case 28:
        {
          File file = (File) argument;
          return KLLwIPNative.parentDirectoryOf(file);
        }
      // This branch catches every value above 28 as well as negatives, so adding a case means
      // adding it above this one.
      default:
        {
          String value = (String) argument;
          return KLLwIPNative.resolveLwipLibraryPath(value);
        }
    }
  }
}
