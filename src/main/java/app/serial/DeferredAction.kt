/*
 * A deferred zero-argument call: it stores a target, a kind and an argument, and invoke dispatches
 * on kind, casting target and argument to the types that branch needs and returning the callee's
 * result. Kind 0 builds a map from alternative JSON names to element indices for a descriptor and
 * rejects a name claimed twice. Kinds 1 to 28 each forward to one static helper of an adapter,
 * DNS, script, HTTP/3 or tunnel class. Any other kind looks up a UDP flow session.
 */
package app.serial

import app.descriptors.Descriptor
import app.descriptors.DescriptorKinds
import app.json.AlternativeNames
import app.json.JsonFormat
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSStream
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSRAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLTUICAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVMessAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMonoUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTUICUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTrojanUDPStream
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUoTStream
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.NoiseTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.WireGuardError
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTCPSocket
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine
import com.CalreZa.KLNEKit.JavaScript.KLSJSHTTPClient
import com.CalreZa.KLNEKit.Manager.KLRuleTableChange
import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.ProxySocket.KLSocks5ProxySocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowKey
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowStore
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime
import java.lang.ref.WeakReference

/**
 * target and argument are held as Any? and cast only when invoked, so a kind paired with the wrong
 * objects fails with ClassCastException when run, not when built.
 */
public class DeferredAction(val target: Any?, val kind: Int, val argument: Any?) : () -> Any? {
  override fun invoke(): Any? {
    when (kind) {
      0 -> {
        val serialDescriptor = target as Descriptor
        val serializersModule = argument as JsonFormat
        // Maps each alternative name to the index of the element that declares it.
        val elementNamesCache = mutableMapOf<String, Int>()
        // Runs before the loop, so it applies even to descriptors without alternative names.
        BlockCallable.checkDescriptor(serializersModule, serialDescriptor)
        for (index in 0 until serialDescriptor.elementCount()) {
          val jsonNames = serialDescriptor.elementAnnotations(index)
          // Only the last AlternativeNames annotation of an element is used; elements without one
          // are skipped.
          val possibleJsonName =
            jsonNames.filterIsInstance<AlternativeNames>().lastOrNull()?.names ?: continue
          for (name in possibleJsonName) {
            // Only chooses the wording of the error message.
            val elementKind =
              if (serialDescriptor.kind() == DescriptorKinds.ENUM) "enum value" else "property"
            // A name already taken throws. If element 0 lists "key" and element 2 lists "key" too,
            // the throw happens at index 2, and the message names element 2's name first and
            // element 0's second. The same name listed twice within one element also throws,
            // naming that element twice.
            if (name in elementNamesCache) {
              val originalName = serialDescriptor.elementName(elementNamesCache[name]!!)
              val originalIndex = serialDescriptor.elementName(index)
              throw DetailEntry(
                "The suggested name '$name' for $elementKind $originalIndex is already one of the names for $elementKind " +
                  "$originalName in $serialDescriptor"
              )
            }
            // The first element to claim a name keeps it; nothing is ever overwritten, because a
            // repeat throws first.
            elementNamesCache[name] = index
          }
        }
        // Returns emptyMap() when no names were collected, otherwise the filled mutable map
        // itself.
        return elementNamesCache.ifEmpty { emptyMap() }
      }
      // Kinds 1 to 24 pass target and argument straight to one helper and return its result
      // unchanged.
      1 -> return KLAnyTLSStream.receiveData(target as KLAnyTLSStream, argument as ByteArray)
      2 -> return KLAnyTLSStream.runClosed(target as KLAnyTLSStream, argument as Exception)
      3 -> return KLAdapterSocket.createUnderlyingTransport(target as KLAdapterFactory, argument as KLAdapterSocket)
      4 -> return KLSSRAdapterSocket.dispatchTcpSocketDidRead(target as KLSSRAdapterSocket, argument as ByteArray)
      5 -> return KLTUICAdapterSocket.buildAuthenticateCommand(target as KLTUICAdapterSocket, argument as ByteArray)
      6 -> return KLVMessAdapterSocket.handleTcpRead(target as KLVMessAdapterSocket, argument as ByteArray)
      7 -> return KLMonoUDPAdapter.handleData(target as KLMonoUDPAdapter, argument as ByteArray)
      8 -> return KLSS2022UDPAdapter.settlePinResolved(target as KLSS2022UDPAdapter, argument as String)
      9 -> return KLSSUDPAdapter.onUdpSocketClosed(target as KLSSUDPAdapter, argument as KLUDPSocket)
      10 -> return KLTUICUDPAdapter.handleData(target as KLTUICUDPAdapter, argument as ByteArray)
      11 -> return KLTrojanUDPStream.reportFailure(target as KLTrojanUDPStream, argument as String)
      12 -> return KLUoTStream.failDelegate(target as KLUoTStream, argument as String)
      13 -> return NoiseTunnel.describeHandshakeRejected(target as NoiseTunnel, argument as WireGuardError)
      14 -> return KLWireGuardTCPSocket.contextClosedAction(
        target as KLWireGuardTCPSocket,
        argument as KLLwIPContextRuntime.Lease
      )
      15 -> return KLConfiguration.restoreRedactedLinesFromContent(target as KLConfiguration, argument as Pair<*, *>)
      16 -> return KLConfiguration.restoreRedactedLinesFromList(target as KLConfiguration, argument as List<*>)
      17 -> return KLDNSQUICServer.onSocketConnected(target as KLDNSQUICServer, argument as KLQUICSocket)
      // Here target is the UDP socket and argument an Error; no server object is involved.
      18 -> return KLDNSUDPServer.describeClosedSocket(target as KLUDPSocket, argument as Error)
      // Argument order is swapped here: target is the List and the engine is the argument.
      19 -> return KLSJSEngine.destroyContextsTask(target as List<*>, argument as KLSJSEngine)
      20 -> return KLSJSHTTPClient.handleText(target as KLSJSHTTPClient, argument as String)
      21 -> return KLHTTP3Client.connectStep(target as KLHTTP3Client, argument as (Any?, Any?) -> Any?)
      22 -> return KLHTTP3Client.quicSocketDidConnectStep(target as KLHTTP3Client, argument as KLQUICSocket)
      23 -> return KLSocks5ProxySocket.invokeRouteConnect(target as KLSocks5ProxySocket, argument as KLTCPBaseSocket)
      24 -> return KLLwIPTUNBackend.deliverInputPacket(target as KLLwIPTUNBackend, argument as ByteArray)
      25 -> {
        // The action holds only the weak reference, passed through as-is, while the tunnel comes
        // from argument.
        val weakThis = target as WeakReference<*>
        return KLTunnel.sendSilentClientRequestTask(argument as KLTunnel, weakThis)
      }
      26 -> return KLTunnel.recordAdapterPolicyTask(target as KLTunnel, argument as KLAdapterFactory)
      27 -> return KLTunnel.didReceiveTask(target as KLTunnel, argument as KLConnectSession)
      28 -> return KLTunnel.closeIfReroutedTask(target as KLTunnel, argument as KLRuleTableChange)
      else -> return KLUDPFlowStore.sessionForKeyOf(target as KLUDPFlowStore, argument as KLUDPFlowKey)
    }
  }
}
