package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.kLPolicyJoinedFields
import com.CalreZa.KLNEKit.Configurations.kLPolicyNormalizedFlow
import mc.n_2
import mc.q_2
import mc.r_2

object KLConfigImporter {
  /**
   * Converts one sing-box outbound into a KL NE Kit policy line.
   * Returns null when the outbound is skipped (direct, dns, block),
   * unsupported, or misses required fields.
   */
  private fun convertSingBoxOutbound(outbound: r_2, warnings: MutableList<String>, notes: MutableList<String>, path: String, policyNames: Map<String, String>, outboundsByTag: Map<String, r_2>): String? {
    var optionsSource = outbound
    // Lowercased, so type matching is case-insensitive.
    val type = string(outbound, "type").lowercase()
    val tag = string(outbound, "tag")
    var server = string(outbound, "server")
    var port = string(outbound, "server_port")
    val serverPorts = outbound.s("server_ports")

    // Port hopping is not supported: without a server_port, the first port
    // of server_ports is used as the single port.
    if (port.length == 0 && serverPorts != null && serverPorts !is q_2) {
      val portText = if (serverPorts is n_2) {
        serverPorts.g().firstOrNull()?.let { stringValue(it) } ?: ""
      } else {
        stringValue(serverPorts)
      }
      // Keeps only the first port of a range or list. Example: "20000:30000", "20000-30000" and
      // "20000,443" all give "20000".
      port = portText.split(':', '-', ',').first().trim()
      warnings.add("outbounds.$tag.server_ports: port hopping is not implemented; only port $port is used")
    }

    val ssOpts: ArrayList<String>
    when (type) {
      "shadowtls" -> {
        val password = string(outbound, "password")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "password" to password)) return null
        val version = string(outbound, "version")
        if (version.length > 0 && version != "3") {
          addWarning(warnings, notes, "$path.version", "ShadowTLS v$version is not implemented; KLNEKit speaks v3 only, and this outbound was converted as v3")
        } else if (version.length == 0) {
          addWarning(warnings, notes, "$path.version", "sing-box defaults ShadowTLS to version 1, which is not implemented; this outbound was converted as v3 -- set version: 3 on the server to match")
        }
        ssOpts = arrayListOf("shadowtls", server, port, "password=$password")
        appendSBTLSOptions(outbound, ssOpts, path, warnings)
      }
      "shadowsocks" -> {
        val method = string(outbound, "method")
        val password = string(outbound, "password")
        // A shadowsocks outbound detoured through a shadowtls outbound connects to the shadowtls server.
        val detour = outboundsByTag[string(outbound, "detour")]
        // When the detour tag matches, its server and port are always used, even when empty.
        // requireFields then rejects the outbound.
        server = detour?.let { string(it, "server") } ?: server
        port = detour?.let { string(it, "server_port") } ?: port
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "method" to method, "password" to password)) return null
        ssOpts = arrayListOf("ss", server, port, method, password)
        appendSBShadowsocksPlugin(outbound, ssOpts, path, warnings, notes)
        appendSBUDPOverTCP(outbound, ssOpts, path, warnings, notes)
        if (detour != null) {
          appendSBShadowTLS(detour, ssOpts, path, warnings, notes)
          // The shadowtls hop is folded into this line, so the common options must not chain to it
          // again. They are read from optionsSource, where "detour" is removed or replaced by the
          // shadowtls outbound's own detour.
          optionsSource = outbound.b()
          optionsSource.u("detour")
          val detourOfDetour = detour.s("detour")
          if (detourOfDetour != null) optionsSource.q("detour", detourOfDetour.b())
        }
      }
      "anytls" -> {
        val password = string(outbound, "password")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "password" to password)) return null
        ssOpts = arrayListOf("anytls", server, port, password)
        appendSBTLSOptions(outbound, ssOpts, path, warnings)
      }
      "direct" -> return null
      "wireguard" -> {
        val peers = outbound.s("peers")?.takeIf { it is n_2 }?.g()
        val firstPeer = peers?.firstOrNull()?.takeIf { it is r_2 }?.h()
        val wgSource: r_2
        val wgServer: String
        val wgPort: String
        if (firstPeer != null) {
          // Copy the first peer's fields onto the outbound under their outbound-level names.
          wgSource = outbound.b()
          // public_key is renamed to peer_public_key so the read below finds it. Peer values
          // override outbound-level ones, except q_2 values, which leave the outbound value in
          // place.
          for ((from, to) in listOf("server" to "server", "server_port" to "server_port", "public_key" to "peer_public_key", "pre_shared_key" to "pre_shared_key", "reserved" to "reserved")) {
            firstPeer.s(from)?.takeIf { it !is q_2 }?.let { wgSource.q(to, it) }
          }
          wgSource.u("peers")
          // Falls back to the outbound-level server and port, which may come from server_ports.
          wgServer = string(wgSource, "server").takeIf { it.length > 0 } ?: server
          wgPort = string(wgSource, "server_port").takeIf { it.length > 0 } ?: port
          // peers is non-null here because firstPeer came from it. Example: 3 peers warn that 2
          // were dropped.
          if (peers!!.a.size > 1) {
            addWarning(warnings, notes, "$path.peers", "KLNEKit configures a single WireGuard peer; the first was used and ${peers.a.size - 1} more dropped")
          }
        } else {
          wgSource = outbound
          wgPort = port
          wgServer = server
        }
        val privateKey = string(wgSource, "private_key")
        val peerPublicKey = string(wgSource, "peer_public_key")
        // Without private_key, a system_interface outbound cannot be converted and is skipped.
        if (privateKey.length == 0 && string(outbound, "system_interface").length > 0) {
          addWarning(warnings, notes, path, "wireguard system_interface is not supported by KLNEKit; configure private_key directly")
          return null
        }
        if (tag.length == 0 || (privateKey.length == 0 && peerPublicKey.length == 0)) {
          addWarning(warnings, notes, path, "wireguard requires tag and private_key or peer_public_key")
          return null
        }
        ssOpts = arrayListOf("wireguard")
        // Unlike the other types, server and port are optional here and are omitted rather than
        // written as empty fields.
        if (wgServer.length > 0) ssOpts.add(wgServer)
        if (wgPort.length > 0) ssOpts.add(wgPort)
        if (privateKey.length > 0) ssOpts.add("private-key=$privateKey")
        if (peerPublicKey.length > 0) ssOpts.add("peer-public-key=$peerPublicKey")
        val selfAddresses = sbSelfAddresses(wgSource.s("local_address"))
        selfAddresses["v4"]?.let { ssOpts.add("self-ip=$it") }
        selfAddresses["v6"]?.let { ssOpts.add("self-ip-v6=$it") }
        addOption(wgSource, ssOpts, "mtu", "wg-mtu")
        addOption(wgSource, ssOpts, "pre_shared_key", "preshared-key")
        sbJoinedReserved(wgSource.s("reserved")).takeIf { it.length > 0 }?.let { ssOpts.add("reserved=\"$it\"") }
      }
      "trojan" -> {
        val password = string(outbound, "password")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "password" to password)) return null
        ssOpts = arrayListOf("trojan", server, port, "password=$password")
        appendSBTransportOptions(outbound, ssOpts, path, warnings)
        appendSBTLSOptions(outbound, ssOpts, path, warnings)
        // A gRPC transport is accepted in place of tls=true; the warning appears only when neither
        // option was written.
        if (!ssOpts.contains("tls=true") && !ssOpts.contains("grpc=true")) warnings.add("$path: trojan without tls.enabled is imported without TLS; add tls=true unless the server really speaks plaintext")
      }
      "hysteria2" -> {
        val password = string(outbound, "password")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "password" to password)) return null
        ssOpts = arrayListOf("hysteria2", server, port, "auth=$password")
        addOption(outbound, ssOpts, "up_mbps", "up")
        addOption(outbound, ssOpts, "down_mbps", "down")
        val obfs = outbound.s("obfs")
        if (obfs != null && obfs !is q_2) {
          if (obfs is r_2) {
            // An object obfs supplies type and password; a plain value is taken as the type alone.
            addOption(obfs.h(), ssOpts, "type", "obfs")
            addOption(obfs.h(), ssOpts, "password", "obfs-password")
          } else {
            stringValue(obfs).takeIf { it.length > 0 }?.let { ssOpts.add("obfs=$it") }
          }
        }
        appendSBTLSOptions(outbound, ssOpts, path, warnings)
      }
      "dns" -> return null
      "ssh" -> {
        var user = string(outbound, "user")
        // username is accepted when user is empty.
        if (user.length == 0) user = string(outbound, "username")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "user" to user, label = "ssh outbound")) return null
        ssOpts = arrayListOf("ssh", server, port, user)
        addOption(outbound, ssOpts, "password", "password")
        KLProviderPayloadConverter.sshPrivateKeyFromValue(outbound.s("private_key"), "$path.private_key", warnings).takeIf { it.length > 0 }?.let { ssOpts.add("private-key=$it") }
        if (string(outbound, "private_key_passphrase").length > 0) warnings.add("$path.private_key_passphrase: KLNEKit cannot use an encrypted private key; give it one without a passphrase")
        val hostKey = outbound.s("host_key")
        val hostKeyValues = if (hostKey != null && hostKey !is q_2) {
          if (hostKey is n_2) hostKey.g().toList() else listOf(hostKey)
        } else {
          emptyList()
        }
        // Entries with a quote or comma would break the quoted, comma-joined option value.
        val fingerprints = ArrayList<String>()
        for (value in hostKeyValues) {
          val fingerprint = stringValue(value)
          if (fingerprint.length > 0 && !fingerprint.contains('"') && !fingerprint.contains(',')) {
            fingerprints.add(fingerprint)
            continue
          }
          if (fingerprint.length > 0) {
            addWarning(warnings, notes, "$path.host_key", "a host_key entry contains a quote or comma and cannot be written into the policy line; it was dropped")
          }
        }
        // Example: two fingerprints a and b give server-fingerprint="a, b".
        if (!fingerprints.isEmpty()) ssOpts.add("server-fingerprint=\"" + fingerprints.joinToString(", ") + "\"")
        for (key in listOf("private_key_path", "private_key_passphrase", "host_key_algorithms", "client_version")) {
          val value = outbound.s(key)
          if (value != null && value !is q_2) {
            addWarning(warnings, notes, "$path.$key", "ssh option '$key' has no KLNEKit equivalent and was dropped")
          }
        }
      }
      "http" -> {
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, label = "http outbound")) return null
        val tls = obj(outbound, "tls")
        val tlsEnabled = truthy(tls?.s("enabled"))
        // Username and password are positional, so they are written even when empty to keep later
        // fields in place.
        ssOpts = arrayListOf(if (tlsEnabled) "https" else "http", server, port, string(outbound, "username"), string(outbound, "password"))
        if (tlsEnabled) {
          appendSBTLSOptions(outbound, ssOpts, path, warnings)
          // Only https lines have h2 removed from ALPN.
          sbDropH2FromALPN(ssOpts, path, warnings)
        }
      }
      "tuic" -> {
        val uuid = string(outbound, "uuid")
        val password = string(outbound, "password")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "uuid" to uuid, "password" to password)) return null
        ssOpts = arrayListOf("tuic", server, port, "uuid=$uuid", "password=$password")
        appendSBTLSOptions(outbound, ssOpts, path, warnings)
      }
      "block" -> return null
      "socks" -> {
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, label = "socks outbound")) return null
        val tls = obj(outbound, "tls")
        val tlsEnabled = truthy(tls?.s("enabled"))
        val version = string(outbound, "version").lowercase()
        if (version.length > 0 && version != "5") warnings.add("$path.version: SOCKS$version is not supported by KLNEKit; the node was written as SOCKS5")
        val udpOverTcp = outbound.s("udp_over_tcp")
        val enableUOT = if (udpOverTcp != null && udpOverTcp !is q_2) {
          // udp_over_tcp may be an object with "enabled" or a bare value.
          if (udpOverTcp is r_2) truthy(udpOverTcp.h().s("enabled")) else truthy(udpOverTcp)
        } else {
          false
        }
        if (enableUOT) {
          addWarning(warnings, notes, "$path.udp_over_tcp", "UDP over TCP is not available for a SOCKS policy; its UDP uses the server's SOCKS5 UDP relay instead")
        }
        ssOpts = arrayListOf(if (tlsEnabled) "socks5-tls" else "socks5", server, port, string(outbound, "username"), string(outbound, "password"))
        if (tlsEnabled) appendSBTLSOptions(outbound, ssOpts, path, warnings)
      }
      "vless" -> {
        val uuid = string(outbound, "uuid")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "uuid" to uuid)) return null
        ssOpts = arrayListOf("vless", server, port, "uuid=$uuid")
        val flow = kLPolicyNormalizedFlow(string(outbound, "flow"))
        if (flow.length > 0) ssOpts.add("flow=$flow")
        appendSBTransportOptions(outbound, ssOpts, path, warnings)
        appendSBTLSOptions(outbound, ssOpts, path, warnings)
        // Vision over TLS or REALITY needs no xtls=true; any other flow does.
        val isVision = flow == "xtls-rprx-vision"
        // Index 4 is the slot just after "uuid=...", so xtls=true lands ahead of the flow option.
        // Example: flow "xtls-rprx-vision" with neither tls=true nor reality=true in the options
        // still gets xtls=true.
        if (flow.length > 0 && (!isVision || !ssOpts.contains("tls=true") && !ssOpts.contains("reality=true"))) ssOpts.add(4, "xtls=true")
      }
      "vmess" -> {
        val uuid = string(outbound, "uuid")
        if (!requireFields(type, warnings, notes, path, "tag" to tag, "server" to server, "server_port" to port, "uuid" to uuid)) return null
        ssOpts = arrayListOf("vmess", server, port, "uuid=$uuid")
        val security = string(outbound, "security").lowercase()
        // Other security values, such as "auto", add no encrypt-method.
        if (setOf("none", "aes-128-gcm", "chacha20-poly1305").contains(security)) ssOpts.add("encrypt-method=$security")
        // Takes the leading digits after optional spaces and "+". Example: " +64x" gives 64. Text
        // with no leading digits, or a number too large for a Long, becomes 0 and raises no
        // warning.
        val alterId = Regex("^\\s*[+]?(\\d+)").find(string(outbound, "alter_id"))?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        if (alterId > 0L) warnings.add("$path.alter_id: KLNEKit speaks VMess AEAD only; a non-zero alter_id requires the legacy MD5 handshake and will not connect")
        appendSBTransportOptions(outbound, ssOpts, path, warnings)
        appendSBTLSOptions(outbound, ssOpts, path, warnings)
      }
      else -> {
        addWarning(warnings, notes, path, "unsupported outbound type $type")
        return null
      }
    }
    // Runs for every converted type; optionsSource differs from outbound only for a detoured
    // shadowsocks outbound.
    appendSBCommonOptions(optionsSource, ssOpts, path, policyNames, warnings, notes)
    // Produces "<policy name> = <joined fields>".
    return "${resolvedPolicyReference(tag, policyNames)} = ${kLPolicyJoinedFields(ssOpts)}"
  }
}
