/*
 * Folds one decoded map response, a String-keyed map of JSON-like values, into the previous netmap
 * snapshot and returns a new immutable snapshot; a null previous snapshot means starting from
 * empty state. apply copies the previous state into mutable locals and overlays the self node,
 * control time and DNS config. It then applies peer changes in a fixed order: full list, changes,
 * removals, patches, online and seen flags, a size cap, then the legacy online map. Last, it
 * rebuilds the DERP map, MagicDNS names, tailnet domains and packet filter. Peers are held in two
 * maps, by node key hex and by node ID, and addPeer and removePeer keep both in step.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLPlatformGate
import java.net.InetAddress
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Incrementally applies a netmap MapResponse to produce a KLTailscaleNetmapSnapshot.
 *
 * Handled fields:
 *   Node, Peers, PeersChanged, PeersRemoved, PeersChangedPatch, OnlineChange, PeerSeenChange,
 *   DNSConfig, DERPMap, PacketFilter, PacketFilters, KeepAlive, ControlTime,
 *   ExitNodeDNSResolvers (per peer)
 *
 * Not handled: SSHPolicy, UserProfiles, ClientVersion, PopBrowserURL,
 * CollectServices, DNS (legacy), Debug, ping/health.
 */
object KLTailscaleNetmap {

    /**
     * Returns the previous snapshot unchanged for bare keep-alives; otherwise builds a new
     * snapshot from its values. Fields absent from mapResponse keep their previous values, except
     * the self Addresses described below.
     */
    fun apply(
        mapResponse: Map<String, Any?>,
        snapshot: KLTailscaleNetmapSnapshot?
    ): KLTailscaleNetmapSnapshot {
        // Keep-alive with no payload -> unchanged snapshot
        if (mapResponse.containsKey("KeepAlive") && mapResponse.size == 1) {
            // Any response whose only key is KeepAlive returns here, whether its value is true or
            // false. With no previous snapshot it returns an empty one.
            return snapshot ?: emptySnapshot()
        }
        // Skip if keep-alive with no meaningful fields
        if (mapResponse["KeepAlive"] as? Boolean == true
            && snapshot != null
            && !mapResponse.containsKey("Peers")
            && !mapResponse.containsKey("PeersChanged")
            && !mapResponse.containsKey("PeersRemoved")
            && !mapResponse.containsKey("PeersChangedPatch")
            && !mapResponse.containsKey("OnlineChange")
            && !mapResponse.containsKey("Node")
        ) {
            // Only the six keys listed above count as payload here. A true keep-alive whose other
            // keys are, for example, DERPMap, PacketFilters, DNSConfig or PeerSeenChange returns
            // the old snapshot unchanged, so those fields are not applied.
            return snapshot
        }

        // The LinkedHashMap constructor copies the previous map, so the mutations below never
        // touch the old snapshot's peers.
        val peers = LinkedHashMap<String, KLTailscalePeerInfo>(snapshot?.peers ?: emptyMap())  // keyed by node key hex
        // Must stay consistent with peers: every peer here is also stored in peers under its
        // nodeKeyHex, and addPeer/removePeer are the only writers.
        val peersByID = LinkedHashMap<Long, KLTailscalePeerInfo>(snapshot?.peersByNodeID ?: emptyMap())
        // A node ID of 0 and empty strings stand for values not received yet.
        var selfNodeID = snapshot?.selfNodeID ?: 0L
        var selfNodeKeyHex = snapshot?.selfNodeKeyHex ?: ""
        var selfName = snapshot?.selfName ?: ""
        var selfAddresses = snapshot?.selfAddresses ?: emptyList()
        var selfHomeDERP = snapshot?.selfHomeDERP ?: 0
        var selfKeyExpiry = snapshot?.selfKeyExpiry ?: 0L
        var controlTime = snapshot?.controlTime ?: 0L
        var dnsConfigDomains = snapshot?.dnsConfigDomains ?: emptyList()
        var dnsConfigUnsupportedSummary = snapshot?.dnsConfigUnsupportedSummary
        var dnsExtraRecordsV4 = snapshot?.dnsExtraRecordsV4 ?: emptyMap()
        var dnsExtraRecordsV6 = snapshot?.dnsExtraRecordsV6 ?: emptyMap()
        var derpMap = snapshot?.derpMap
        // Seeded from the previous named rule sets, so a PacketFilters delta only replaces the
        // keys it names.
        val patchRules = LinkedHashMap<String, List<KLTailscalePacketFilterRule>>(
            snapshot?.namedFilterRules ?: emptyMap()
        )

        // Self node
        (mapResponse["Node"] as? Map<String, Any?>)?.let { nodeMap ->
            selfNodeID = nodeIDFromMapKey(nodeMap["ID"]) ?: selfNodeID
            (nodeMap["Name"] as? String)?.let { selfName = it.trimEnd('.') }
            // Unlike the other self fields, Addresses is assigned even when the Node map lacks it,
            // so the self addresses become an empty list in that case. The Key line strips
            // everything through the first colon, for example "nodekey:ab12" gives "ab12"; a key
            // without a colon is kept whole.
            selfAddresses = stringList(nodeMap["Addresses"])
            (nodeMap["HomeDERP"] as? Number)?.let { selfHomeDERP = it.toInt() }
            (nodeMap["KeyExpiry"] as? String)?.let { selfKeyExpiry = parseRFC3339Epoch(it) }
            (nodeMap["Key"] as? String)?.let { selfNodeKeyHex = it.substringAfter(":") }
        }

        // Control time
        (mapResponse["ControlTime"] as? String)?.let { controlTime = parseRFC3339Epoch(it) }
        // parseRFC3339Epoch returns 0 for a missing or unparsable ControlTime, so the previous
        // control time is restored instead of being lost.
        if (controlTime <= 0) controlTime = snapshot?.controlTime ?: 0L

        // DNS config
        val dnsMap = mapResponse["DNSConfig"] as? Map<String, Any?>
        // A present DNSConfig replaces domains, extra records and the unsupported summary as a
        // whole; the else branch keeps the previous values.
        if (dnsMap != null) {
            dnsConfigDomains = stringList(dnsMap["Domains"])
            val parsed = parseExtraRecords(dnsMap)
            dnsExtraRecordsV4 = parsed.first
            dnsExtraRecordsV6 = parsed.second
            // The third element of parsed is the count of ExtraRecords that are neither A nor AAAA
            // with a literal address.
            dnsConfigUnsupportedSummary = computeUnsupportedSummary(dnsMap, parsed.third)
        } else {
            dnsConfigDomains = snapshot?.dnsConfigDomains ?: emptyList()
            dnsExtraRecordsV4 = snapshot?.dnsExtraRecordsV4 ?: emptyMap()
            dnsExtraRecordsV6 = snapshot?.dnsExtraRecordsV6 ?: emptyMap()
            dnsConfigUnsupportedSummary = snapshot?.dnsConfigUnsupportedSummary
        }

        // Full peer list
        (mapResponse["Peers"] as? List<*>)?.let { peerList ->
            peers.clear()
            peersByID.clear()
            for (item in peerList) {
                // Entries that are not maps, or that have no numeric ID, are skipped without
                // error.
                val peer = parsePeer(item as? Map<String, Any?>) ?: continue
                addPeer(peers, peersByID, peer)
            }
        }

        // Changed peers
        (mapResponse["PeersChanged"] as? List<*>)?.let { changed ->
            for (item in changed) {
                // A changed peer replaces the whole stored entry for its node ID; fields it omits
                // take parsePeer defaults rather than old values.
                val peer = parsePeer(item as? Map<String, Any?>) ?: continue
                addPeer(peers, peersByID, peer)
            }
        }

        // Removed peers
        (mapResponse["PeersRemoved"] as? List<*>)?.let { removed ->
            for (item in removed) {
                // Removal is by node ID, given as a number or a numeric string; IDs not present
                // are a no-op.
                val idValue = nodeIDFromMapKey(item) ?: continue
                removePeer(peers, peersByID, idValue)
            }
        }

        // Peer patches; unmatched IDs are ignored.
        (mapResponse["PeersChangedPatch"] as? List<*>)?.let { patches ->
            for (item in patches) {
                val patch = item as? Map<String, Any?> ?: continue
                // The ID is read from NodeID, falling back to ID. Patches for peers not already
                // known are dropped, since there is nothing to merge into.
                val idValue = nodeIDFromMapKey(patch["NodeID"]) ?: nodeIDFromMapKey(patch["ID"]) ?: continue
                val existing = peersByID[idValue] ?: continue
                // Goes through addPeer so that a patched Key moves the entry to its new key in the
                // key-hex map.
                addPeer(peers, peersByID, mergePatch(existing, patch))
            }
        }

        // Online changes
        (mapResponse["OnlineChange"] as? List<*>)?.let { onlineChanges ->
            for (item in onlineChanges) {
                val obj = item as? Map<String, Any?> ?: continue
                // This is the list form of OnlineChange. Entries whose Online value booleanValue
                // cannot read are skipped rather than treated as false.
                val idValue = nodeIDFromMapKey(obj["NodeID"]) ?: continue
                val isOnline = booleanValue(obj["Online"]) ?: continue
                val existing = peersByID[idValue] ?: continue
                addPeer(peers, peersByID, existing.copy(online = isOnline))
            }
        }

        // PeerSeenChange: refresh lastSeen of peers flagged as seen
        (mapResponse["PeerSeenChange"] as? Map<String, Any?>)?.let { seenChanges ->
            for ((keyAny, valueAny) in seenChanges) {
                // JSON object keys arrive as strings, so nodeIDFromMapKey parses them, for example
                // "42" gives 42.
                val idValue = nodeIDFromMapKey(keyAny) ?: continue
                // Only a true flag triggers an update; false or unreadable values leave lastSeen
                // alone.
                if (booleanValue(valueAny) != true) continue
                val existing = peersByID[idValue] ?: continue
                // lastSeen is set to this response's control time, or the previous one. If neither
                // is known it falls back to the device clock in epoch seconds, matching the unit
                // parseRFC3339Epoch produces.
                addPeer(
                    peers, peersByID,
                    existing.copy(
                        lastSeen = controlTime.takeIf { it > 0 }
                            ?: (System.currentTimeMillis() / 1000L)
                    )
                )
            }
        }

        // Bound the peer count, keeping the lowest node IDs.
        val limit = KLPlatformGate.maximumTailscalePeers()
        // Example: with a limit of 3 and node IDs {9, 2, 7, 5}, the retained set is {2, 5, 7} and
        // peer 9 is dropped from both maps.
        if (peersByID.size > limit) {
            val retained = peersByID.keys.sorted().take(limit).toHashSet()
            val level = KLLogLevel.Warning
            // The warning is only built and logged when Warning passes the file log level and some
            // log section is enabled; the message lambda defers string building.
            if (level.priority <= KLLogManager.fileLogLevel.priority
                && KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "Tailscale netmap carries ${peersByID.size} peers; this platform keeps the first $limit by node ID and drops the other ${peersByID.size - limit}"
                }, level)
            }
            // retainAll on the keys view removes the matching entries from peersByID itself.
            peersByID.keys.retainAll(retained)
            // The key-hex map is pruned by each peer's nodeID, keeping both indexes in step with
            // the retained set.
            peers.entries.removeIf { !retained.contains(it.value.nodeID) }
        }

        // Legacy OnlineChange map form
        (mapResponse["OnlineChange"] as? Map<String, Any?>)?.let { onlineMap ->
            for ((keyAny, valAny) in onlineMap) {
                // Runs after the cap, so only retained peers are updated. A response carries
                // OnlineChange either as a list or as a map, and the cast picks exactly one of the
                // two loops.
                val idValue = nodeIDFromMapKey(keyAny) ?: continue
                val isOnline = booleanValue(valAny) ?: continue
                val existing = peersByID[idValue] ?: continue
                addPeer(peers, peersByID, existing.copy(online = isOnline))
            }
        }

        // DERP map
        val derpMapParsed = parseDERPMap(mapResponse["DERPMap"])
        // A missing or non-map DERPMap keeps the previous DERP map. A map without usable Regions
        // yields an empty, non-null DERP map that replaces it.
        if (derpMapParsed != null) {
            derpMap = derpMapParsed
        }

        // MagicDNS A and AAAA maps
        val magicANames = buildMagicDNS(peers.values, dnsExtraRecordsV4, true)
        val magicAAAANames = buildMagicDNS(peers.values, dnsExtraRecordsV6, false)
        // Uses the domains chosen above, either new from DNSConfig or carried over.
        val tailnetDomains = deriveTailnetDomains(dnsConfigDomains, peers.values)

        // PacketFilter and PacketFilters update the named rule sets.
        var didReplacePacketFilter = false
        // PacketFilter (legacy mono filter)
        val legacyFilter = mapResponse["PacketFilter"] as? List<*>
        // The legacy single filter is stored as the named set "base", so it merges with and sorts
        // among the PacketFilters sets.
        if (legacyFilter != null) {
            val rules = parseFilterRules(legacyFilter)
            patchRules["base"] = rules
            didReplacePacketFilter = true
        }
        // PacketFilters (named map); a null "*" entry clears all named rules
        val namedFiltersMap = mapResponse["PacketFilters"] as? Map<String, Any?>
        if (namedFiltersMap != null) {
            didReplacePacketFilter = true
            // Example: previous sets {base, a} and PacketFilters {"*": null, "b": [...]} clear
            // everything, then add b, leaving {b}. A "*" key with a non-null value is ignored.
            if (namedFiltersMap["*"] == null && namedFiltersMap.containsKey("*")) {
                patchRules.clear()
            }
            for ((key, value) in namedFiltersMap) {
                if (key == "*") continue
                val ruleList = value as? List<*>
                if (ruleList != null) {
                    patchRules[key] = parseFilterRules(ruleList)
                } else {
                    // A non-list value, such as JSON null, deletes that named set.
                    patchRules.remove(key)
                }
            }
        }
        // Rules are joined in ascending key order.
        val packetFilter = if (didReplacePacketFilter) {
            // Example: keys "base", "a" and "z" join as a, base, z. The flattened rule order
            // depends only on the key names.
            val sorted = patchRules.entries.sortedBy { it.key }
            KLTailscalePacketFilter(sorted.flatMap { it.value })
        } else {
            // With no filter field in this response, the previous filter object is reused, which
            // may be null.
            snapshot?.packetFilter
        }

        // Immutable copies for the snapshot
        val finalPeers = peers.toMap()
        val finalPeersByID = peersByID.toMap()
        val finalNamedFilters = patchRules.toMap()

        return KLTailscaleNetmapSnapshot(
            selfNodeID = selfNodeID,
            selfName = selfName,
            selfAddresses = selfAddresses,
            peers = finalPeers,
            peersByNodeID = finalPeersByID,
            derpMap = derpMap,
            magicDNS = magicANames,
            magicDNSV6 = magicAAAANames,
            dnsExtraRecordsV4 = dnsExtraRecordsV4,
            dnsExtraRecordsV6 = dnsExtraRecordsV6,
            selfHomeDERP = selfHomeDERP,
            packetFilter = packetFilter,
            namedFilterRules = finalNamedFilters,
            selfKeyExpiry = selfKeyExpiry,
            controlTime = controlTime,
            dnsConfigDomains = dnsConfigDomains,
            tailnetDomains = tailnetDomains,
            dnsConfigUnsupportedSummary = dnsConfigUnsupportedSummary,
            selfNodeKeyHex = selfNodeKeyHex
        )
    }

    // --- Private helpers ---

    private fun emptySnapshot(): KLTailscaleNetmapSnapshot {
        // The remaining constructor parameters take their declared defaults.
        return KLTailscaleNetmapSnapshot(
            selfNodeID = 0L,
            selfName = "",
            selfAddresses = emptyList(),
            peers = emptyMap(),
            peersByNodeID = emptyMap(),
            derpMap = null,
            magicDNS = emptyMap()
        )
    }

    // Drops any previous entry for the node ID before storing the peer under its current key.
    private fun addPeer(
        peers: MutableMap<String, KLTailscalePeerInfo>,
        peersByID: MutableMap<Long, KLTailscalePeerInfo>,
        peer: KLTailscalePeerInfo
    ) {
        // Removing by ID first matters when a peer's key changes. If peer 7 moves from key "aa" to
        // "bb", the stale "aa" entry is dropped instead of leaving two entries for one node.
        removePeer(peers, peersByID, peer.nodeID)
        peers[peer.nodeKeyHex] = peer
        peersByID[peer.nodeID] = peer
    }

    private fun removePeer(
        peers: MutableMap<String, KLTailscalePeerInfo>,
        peersByID: MutableMap<Long, KLTailscalePeerInfo>,
        peerID: Long
    ) {
        peersByID.remove(peerID)
        // Scans the whole key map, which is linear in peer count per call, and removes every entry
        // carrying this ID, not just one.
        val keysToRemove = peers.entries.filter { it.value.nodeID == peerID }.map { it.key }
        for (key in keysToRemove) {
            peers.remove(key)
        }
    }

    /**
     * nodeID and stableID are always carried over; only the listed fields can be overridden.
     */
    private fun KLTailscalePeerInfo.copy(
        online: Boolean = this.online,
        endpoints: List<String> = this.endpoints,
        nodeKeyHex: String = this.nodeKeyHex,
        discoKeyHex: String = this.discoKeyHex,
        name: String = this.name,
        addresses: List<String> = this.addresses,
        allowedIPs: List<String> = this.allowedIPs,
        expired: Boolean = this.expired,
        homeDERP: Int? = this.homeDERP,
        keyExpiry: Long = this.keyExpiry,
        lastSeen: Long = this.lastSeen,
        selfMasqAddr4: String? = this.selfMasqAddr4,
        selfMasqAddr6: String? = this.selfMasqAddr6,
        capVer: Int = this.capVer,
        peerAPIPort4: Int = this.peerAPIPort4,
        peerAPIPort6: Int = this.peerAPIPort6,
        exitNodeDNSResolvers: List<String> = this.exitNodeDNSResolvers
    ): KLTailscalePeerInfo {
        return KLTailscalePeerInfo(
            nodeID = nodeID,
            stableID = stableID,
            name = name,
            nodeKeyHex = nodeKeyHex,
            discoKeyHex = discoKeyHex,
            endpoints = endpoints,
            online = online,
            homeDERP = homeDERP,
            addresses = addresses,
            allowedIPs = allowedIPs,
            expired = expired,
            keyExpiry = keyExpiry,
            lastSeen = lastSeen,
            selfMasqAddr4 = selfMasqAddr4,
            selfMasqAddr6 = selfMasqAddr6,
            capVer = capVer,
            peerAPIPort4 = peerAPIPort4,
            peerAPIPort6 = peerAPIPort6,
            exitNodeDNSResolvers = exitNodeDNSResolvers
        )
    }

    /**
     * Numbers are truncated by toLong; strings must be plain integers, so "12.0" or " 12" give
     * null and the caller skips that entry.
     */
    private fun nodeIDFromMapKey(key: Any?): Long? = when (key) {
        is Number -> key.toLong()
        is String -> key.toLongOrNull()
        else -> null
    }

    private fun mergePatch(existing: KLTailscalePeerInfo, patch: Map<String, Any?>): KLTailscalePeerInfo {
        // A patched Key or DiscoKey is stripped of its prefix the same way parsePeer does, so both
        // maps use the same key form.
        val nextKey = if ((patch["Key"] as? String) != null) {
            (patch["Key"] as String).substringAfter(":")
        } else existing.nodeKeyHex
        val nextDisco = if ((patch["DiscoKey"] as? String) != null) {
            (patch["DiscoKey"] as String).substringAfter(":")
        } else existing.discoKeyHex

        // Each field takes the patch value when present and readable, else the existing one.
        // StableID, masquerade addresses, peer API ports and exit-node resolvers are never changed
        // by a patch. HomeDERP prefers the numeric field, then the legacy DERP string.
        return KLTailscalePeerInfo(
            nodeID = existing.nodeID,
            stableID = existing.stableID,
            name = (patch["Name"] as? String)?.trimEnd('.') ?: existing.name,
            nodeKeyHex = nextKey,
            discoKeyHex = nextDisco,
            endpoints = (patch["Endpoints"] as? List<*>)?.let { stringList(it) } ?: existing.endpoints,
            online = booleanValue(patch["Online"]) ?: existing.online,
            homeDERP = (patch["HomeDERP"] as? Number)?.toInt()
                ?: parseLegacyDERPRegion(patch["DERP"] as? String)
                ?: existing.homeDERP,
            addresses = (patch["Addresses"] as? List<*>)?.let { stringList(it) } ?: existing.addresses,
            allowedIPs = (patch["AllowedIPs"] as? List<*>)?.let { stringList(it) } ?: existing.allowedIPs,
            expired = booleanValue(patch["Expired"]) ?: existing.expired,
            keyExpiry = (patch["KeyExpiry"] as? String)?.let { parseRFC3339Epoch(it) } ?: existing.keyExpiry,
            lastSeen = (patch["LastSeen"] as? String)?.let { parseRFC3339Epoch(it) } ?: existing.lastSeen,
            selfMasqAddr4 = existing.selfMasqAddr4,
            selfMasqAddr6 = existing.selfMasqAddr6,
            capVer = (patch["Cap"] as? Number)?.toInt() ?: existing.capVer,
            peerAPIPort4 = existing.peerAPIPort4,
            peerAPIPort6 = existing.peerAPIPort6,
            exitNodeDNSResolvers = existing.exitNodeDNSResolvers
        )
    }

    private fun parseLegacyDERPRegion(raw: String?): Int? {
        val str = raw ?: return null
        // Takes the text after the first colon, so "host:7" gives 7. A string with no colon is
        // parsed whole, so "7" also gives 7; anything non-numeric gives null.
        return str.substringAfter(":").toIntOrNull()
    }

    private fun parsePeer(raw: Map<String, Any?>?): KLTailscalePeerInfo? {
        raw ?: return null
        // A peer is only built when it has a numeric ID; every other field has a default.
        val idValue = nodeIDFromMapKey(raw["ID"]) ?: return null
        val peerName = (raw["Name"] as? String)?.trimEnd('.') ?: ""
        val peerKey = ((raw["Key"] as? String) ?: "").substringAfter(":")
        val disco = ((raw["DiscoKey"] as? String) ?: "").substringAfter(":")
        // Missing or unreadable Online counts as offline for a newly parsed peer.
        val peerOnline = booleanValue(raw["Online"]) ?: false
        val homeDERP = (raw["HomeDERP"] as? Number)?.toInt()
            ?: parseLegacyDERPRegion(raw["DERP"] as? String)

        // Peer API ports come from Hostinfo.Services. Proto is compared case-insensitively, and a
        // later matching service overwrites an earlier one.
        val hostInfo = raw["Hostinfo"] as? Map<String, Any?>
        val services = hostInfo?.get("Services") as? List<*> ?: emptyList<Any?>()
        var p4 = 0
        var p6 = 0
        for (svcAny in services) {
            val service = svcAny as? Map<String, Any?> ?: continue
            val proto = (service["Proto"] as? String)?.lowercase() ?: continue
            val port = (service["Port"] as? Number)?.toInt() ?: continue
            // Ports outside 1 to 65535 are ignored, so an unset port stays 0.
            if (port !in 1..65535) continue
            when (proto) {
                "peerapi4" -> p4 = port
                "peerapi6" -> p6 = port
            }
        }

        // Missing timestamps become 0. Masquerade addresses keep only a literal of the expected
        // family and are null otherwise.
        return KLTailscalePeerInfo(
            nodeID = idValue,
            stableID = (raw["StableID"] as? String) ?: "",
            name = peerName,
            nodeKeyHex = peerKey,
            discoKeyHex = disco,
            endpoints = stringList(raw["Endpoints"]),
            online = peerOnline,
            homeDERP = homeDERP,
            addresses = stringList(raw["Addresses"]),
            allowedIPs = stringList(raw["AllowedIPs"]),
            expired = booleanValue(raw["Expired"]) ?: false,
            keyExpiry = parseRFC3339Epoch(raw["KeyExpiry"] as? String),
            lastSeen = parseRFC3339Epoch(raw["LastSeen"] as? String),
            selfMasqAddr4 = canonicalBareIP(raw["SelfNodeV4MasqAddrForThisPeer"], expectIPv6 = false),
            selfMasqAddr6 = canonicalBareIP(raw["SelfNodeV6MasqAddrForThisPeer"], expectIPv6 = true),
            capVer = (raw["Cap"] as? Number)?.toInt() ?: 0,
            peerAPIPort4 = p4,
            peerAPIPort6 = p6,
            exitNodeDNSResolvers = parseExitNodeDNSResolvers(raw["ExitNodeDNSResolvers"])
        )
    }

    // Keeps resolver addresses whose host part is a literal IP; URL-style entries are skipped.
    private fun parseExitNodeDNSResolvers(raw: Any?): List<String> {
        val arr = raw as? List<*> ?: return emptyList()
        val resolvers = mutableListOf<String>()
        for (resolverAny in arr) {
            val addr = ((resolverAny as? Map<String, Any?>)?.get("Addr") as? String)?.trim() ?: continue
            if (addr.isEmpty() || addr.contains("://")) continue
            // The bracketed form handles IPv6 with a port.
            val host = if (addr.startsWith('[')) {
                val close = addr.indexOf(']')
                // close is -1 with no closing bracket and 1 for "[]"; both skip the entry.
                if (close <= 1) continue
                addr.substring(1, close)
            } else {
                // A single colon separates host and port; more colons mean a bare IPv6 address
                if (addr.count { it == ':' } == 1) addr.substringBefore(':') else addr
            }
            // The host is only validated; the stored value is the original addr including any
            // port.
            if (canonicalBareIP(host) == null) continue
            // Resolvers keep the order of the input list.
            resolvers.add(addr)
        }
        return resolvers
    }

    private fun stringList(raw: Any?): List<String> {
        val arr = raw as? List<*> ?: return emptyList()
        // Non-string elements are dropped and strings are trimmed; empty strings stay in the list.
        return arr.mapNotNull { (it as? String)?.trim() }
    }

    private fun parseRFC3339Epoch(dateString: String?): Long {
        // Returns epoch seconds; 0 stands for a missing or unparsable time throughout the
        // snapshot.
        if (dateString.isNullOrEmpty()) return 0L
        return try {
            // Instant.parse handles the UTC "Z" form; the OffsetDateTime fallback accepts forms it
            // rejects, such as explicit offsets.
            Instant.parse(dateString).epochSecond
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(dateString).toEpochSecond()
            } catch (_: Exception) {
                0L
            }
        }
    }

    /**
     * Canonical bare IP for netmap transforms, with an optional expected address family.
     * Accepts IPv4 dotted-quad literal or IPv6 literal only.
     */
    private fun canonicalBareIP(raw: Any?, expectIPv6: Boolean? = null): String? {
        // Blank or non-string input gives null. Only tokens that look like a dotted quad or
        // contain a colon reach InetAddress.getByName.
        val token = (raw as? String)?.trim()?.ifEmpty { null } ?: return null
        val looksV4 = token.split(".").let { parts ->
            parts.size == 4 && parts.all { p -> p.toIntOrNull()?.let { it in 0..255 } == true }
        }
        val looksV6 = token.contains(':')
        if (!looksV6 && !looksV4) return null
        // A parse failure from getByName becomes null instead of an exception.
        val addr = runCatching { InetAddress.getByName(token) }.getOrNull() ?: return null
        // For v6: require 16-byte address.  NOTE: InetAddress.getByName("1.2.3.4")
        // returns Inet4Address whose getAddress() is 4 bytes, NOT Inet6Address.
        val is16 = addr.address.size == 16
        // hostAddress is the JDK's textual form, for example "::1" becomes "0:0:0:0:0:0:0:1", so
        // callers compare canonical strings.
        val canon = addr.hostAddress
        // expectIPv6 null accepts either family; true requires a 16-byte address and false a
        // 4-byte one.
        return if (expectIPv6 != null && is16 != expectIPv6) null
        else if (is16 || addr.address.size == 4) canon else null
    }

    // Splits ExtraRecords into A and AAAA maps and counts the records that are neither.
    private fun parseExtraRecords(dnsConfig: Map<String, Any?>?): Triple<Map<String, String>, Map<String, String>, Int> {
        val records = dnsConfig?.get("ExtraRecords") as? List<*>
            ?: return Triple(emptyMap(), emptyMap(), 0)
        val v4 = mutableMapOf<String, String>()
        val v6 = mutableMapOf<String, String>()
        var invalid = 0

        for (recordAny in records) {
            val record = recordAny as? Map<String, Any?> ?: continue
            val fqdn = record["Name"] as? String ?: continue
            // Names are normalized to match MagicDNS keys, for example "Host.Example." becomes
            // "host.example"; names empty after trimming are skipped without counting as invalid.
            val shortName = fqdn.trimEnd('.').lowercase()
            if (shortName.isEmpty()) continue

            // A missing Type or Value becomes an empty string, so the checks below treat it
            // uniformly.
            val recordType = (record["Type"] as? String) ?: ""
            val valueStr = ((record["Value"] as? String) ?: "").trim()

            // Empty Type is treated like A/AAAA and classified by the value's address family.
            val typeOk = recordType.isEmpty() || recordType == "A" || recordType == "AAAA"
            val isV4Literal = valueStr.isNotEmpty() && isLiteralIPv4(valueStr)
            // IPv4 is tested first, so a value counts for only one family.
            val isV6Literal = !isV4Literal && valueStr.isNotEmpty() && isLiteralIPv6(valueStr)

            // Type and value family are not cross-checked, so an "A" record holding an IPv6
            // literal lands in the v6 map.
            if (!typeOk || (!isV4Literal && !isV6Literal)) {
                invalid++
                continue
            }

            if (isV4Literal) {
                // A later record with the same name overwrites an earlier one in the same family
                // map.
                v4[shortName] = valueStr
            } else {
                v6[shortName] = valueStr
            }
        }

        return Triple(v4, v6, invalid)
    }

    private fun isLiteralIPv4(raw: String): Boolean {
        val parts = raw.split(".")
        if (parts.size != 4) return false
        return parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    private fun isLiteralIPv6(raw: String): Boolean {
        val parsed = runCatching { InetAddress.getByName(raw) }.getOrNull() ?: return false
        // Must be literal, not a DNS name. getAddress().size == 16 guards against
        // InetAddress.getByName("1.2.3.4") which returns a 4-byte Inet4Address.
        return parsed.address.size == 16 && raw.contains(':')
    }

    // Maps lowercased peer names to one of their addresses, on top of the extra records.
    private fun buildMagicDNS(
        peers: Collection<KLTailscalePeerInfo>,
        extraRecords: Map<String, String>,
        preferIPv4: Boolean
    ): Map<String, String> {
        // Extra records are copied first so peer entries win on name collisions.
        val names = LinkedHashMap(extraRecords)
        for (peer in peers) {
            if (peer.name.isEmpty()) continue
            val address: String? = if (preferIPv4) {
                preferredAddress(peer.addresses)
            } else {
                firstV6Address(peer.addresses)
            }
            address ?: continue
            // The key is the lowercased full peer name as stored, already stripped of its trailing
            // dot by parsePeer or mergePatch.
            names[peer.name.lowercase()] = address
        }
        return names
    }

    private fun preferredAddress(addresses: List<String>): String? {
        var fallback: String? = null
        for (cidr in addresses) {
            val addr = cidr.substringBefore('/')
            if (!cidr.contains(':')) return addr
            if (fallback == null) fallback = addr
        }
        return fallback
    }

    private fun firstV6Address(addresses: List<String>): String? {
        // The prefix length is removed, for example "fd00::5/128" gives "fd00::5"; null when there
        // is no IPv6 entry.
        return addresses.firstOrNull { it.contains(':') }?.substringBefore('/')
    }

    // Keeps the configured domains that match a peer name or are a suffix of one.
    private fun deriveTailnetDomains(
        domains: List<String>,
        peers: Collection<KLTailscalePeerInfo>
    ): List<String> {
        // Peer names are lowercased and stripped of trailing dots; peers without a name are left
        // out.
        val peerNames = peers.mapNotNull { peer ->
            peer.name.lowercase().trimEnd('.').ifEmpty { null }
        }
        // With no named peers no domain can match, so the result is empty even when domains are
        // configured.
        if (peerNames.isEmpty()) return emptyList()

        val result = LinkedHashSet<String>()
        for (domain in domains) {
            val domainName = domain.lowercase().trim().trimEnd('.')
            if (domainName.isEmpty()) continue
            val suffix = ".$domainName"
            for (peerName in peerNames) {
                // Example: domain "Example.COM." becomes "example.com" and matches peer
                // "a.example.com"; domain "ample.com" would not, because the suffix includes the
                // leading dot.
                if (peerName == domainName || peerName.endsWith(suffix)) {
                    result.add(domainName)
                    break
                }
            }
        }
        return result.toList()
    }

    // Counts global Resolvers, populated split-DNS Routes and non-address ExtraRecords
    private fun computeUnsupportedSummary(dnsConfig: Map<String, Any?>, invalidExtraRecords: Int): String? {
        val resolvers = dnsConfig["Resolvers"] as? List<*>
        val resolverCount = resolvers?.size ?: 0
        val routes = dnsConfig["Routes"] as? Map<String, Any?>
        // Only routes with a non-empty resolver list count.
        val routeCount = routes?.values?.count { arr ->
            val list = arr as? List<*>
            list != null && list.isNotEmpty()
        } ?: 0

        val parts = mutableListOf<String>()
        if (resolverCount > 0) parts.add("$resolverCount global Resolvers")
        if (routeCount > 0) parts.add("$routeCount split-DNS Routes")
        if (invalidExtraRecords > 0) parts.add("$invalidExtraRecords non-address ExtraRecords")
        // Example: 2 Resolvers, Routes {"a.": [], "b.": [r]} and 1 invalid record give "2 global
        // Resolvers, 1 split-DNS Routes, 1 non-address ExtraRecords". With nothing to report the
        // result is null.
        return if (parts.isEmpty()) null else parts.joinToString(", ")
    }

    // Parse CapGrant entries for FilterRules
    private fun parseCapGrants(raw: Any?): List<KLTailscaleCapGrant> {
        val rawArray = raw as? List<*> ?: return emptyList()
        val grants = mutableListOf<KLTailscaleCapGrant>()
        for (grantAny in rawArray) {
            val grant = grantAny as? Map<String, Any?> ?: continue
            // Capability names from CapMap keys and from the Caps list are merged into one set, so
            // duplicates collapse and empty names are dropped.
            val caps = HashSet<String>()
            (grant["CapMap"] as? Map<*, *>)?.let { capMap ->
                caps.addAll(capMap.keys.filterIsInstance<String>().filter { it.isNotEmpty() })
            }
            (grant["Caps"] as? List<*>)?.let { capList ->
                caps.addAll(capList.mapNotNull { it as? String }.filter { it.isNotEmpty() })
            }
            // A grant with no capabilities, or with no parsable destination prefix, is left out
            // rather than kept with an empty side.
            if (caps.isEmpty()) continue
            val dsts = parsePrefixes(grant["Dsts"])
            if (dsts.isEmpty()) continue
            grants.add(KLTailscaleCapGrant(capabilities = caps, dstPrefixes = dsts))
        }
        return grants
    }

    /**
     * A null return means no DERP update, and the caller keeps the previous map.
     */
    private fun parseDERPMap(raw: Any?): KLTailscaleDERPMap? {
        val obj = raw as? Map<String, Any?> ?: return null
        val regions = LinkedHashMap<Int, KLTailscaleDERPRegion>()
        // A DERPMap object lacking usable Regions still returns a non-null empty map, which
        // replaces the previous one.
        val regionsRaw = obj["Regions"] ?: return KLTailscaleDERPMap(emptyMap())
        val regionsObj = regionsRaw as? Map<String, Any?> ?: return KLTailscaleDERPMap(emptyMap())

        for ((_, regionAny) in regionsObj) {
            val region = regionAny as? Map<String, Any?> ?: continue
            // The region ID comes from the region body, not its map key; regions without a numeric
            // RegionID are skipped, and a repeated ID keeps the last one.
            val regionID = (region["RegionID"] as? Number)?.toInt() ?: continue
            val nodesRaw = region["Nodes"] as? List<*> ?: emptyList<Any?>()
            val nodes = mutableListOf<KLTailscaleDERPNode>()
            for (nodeAny in nodesRaw) {
                val node = nodeAny as? Map<String, Any?> ?: continue
                // Missing node ports default to 443 and 3478, a node without RegionID inherits its
                // region's ID, and "none" or empty IP strings are stored as null.
                nodes.add(KLTailscaleDERPNode(
                    name = node["Name"] as? String ?: "",
                    hostName = node["HostName"] as? String ?: "",
                    regionID = (node["RegionID"] as? Number)?.toInt() ?: regionID,
                    derpPort = (node["DERPPort"] as? Number)?.toInt() ?: 443,
                    stunPort = (node["STUNPort"] as? Number)?.toInt() ?: 3478,
                    stunOnly = (node["STUNOnly"] as? Boolean) ?: false,
                    ipv4 = (node["IPv4"] as? String)?.takeIf { it.isNotEmpty() && it != "none" },
                    ipv6 = (node["IPv6"] as? String)?.takeIf { it.isNotEmpty() && it != "none" },
                    insecureForTests = (node["InsecureForTests"] as? Boolean) ?: false
                ))
            }
            // Regions are inserted in input order because regions is a LinkedHashMap.
            regions[regionID] = KLTailscaleDERPRegion(
                regionID = regionID,
                regionCode = region["RegionCode"] as? String ?: "",
                regionName = region["RegionName"] as? String ?: "",
                nodes = nodes,
                noMeasureNoHome = (region["NoMeasureNoHome"] as? Boolean) ?: false
            )
        }

        return KLTailscaleDERPMap(regions)
    }

    // Parse FilterRules. Proto is any JSON scalar, taken from IPProto or else Proto.
    private fun parseFilterRules(rulesRaw: List<*>): List<KLTailscalePacketFilterRule> {
        val rules = mutableListOf<KLTailscalePacketFilterRule>()
        for (ruleAny in rulesRaw) {
            val rule = ruleAny as? Map<String, Any?> ?: continue
            val srcIPs = stringList(rule["SrcIPs"])
            // With IPProto missing or JSON null, Proto is used; the raw value is passed through
            // unconverted.
            val proto = rule["IPProto"] ?: rule["Proto"]  // any: Int/String/null
            // Every map entry becomes a rule; missing SrcIPs or DstIPs give empty lists and
            // missing DstPorts becomes the full range.
            val dstPorts = legacyPortRangeString(rule["DstPorts"])
            val dstIPs = stringList(rule["DstIPs"])
            val capGrants = parseCapGrants(rule["CapGrant"])
            rules.add(KLTailscalePacketFilterRule(
                sources = srcIPs,
                ipProto = proto,
                destPorts = dstPorts,
                destIPs = dstIPs,
                capGrants = capGrants
            ))
        }
        return rules
    }

    // Convert legacy DstPorts to a port string.
    // A port list yields its first port, a single number yields that port.
    private fun legacyPortRangeString(raw: Any?): String {
        val ports = raw as? List<*>
        // A list whose first element is not a number, such as a list of port-range objects, falls
        // through to the full range rather than reading later elements.
        if (ports != null && ports.isNotEmpty()) {
            val first = ports.first() as? Number
            if (first != null) {
                return first.toInt().toString()
            }
        }
        // Example: 22 gives "22", and a list [22, 80] gives "22" from the branch above.
        if (raw is Number) {
            return raw.toInt().toString()
        }
        // Fallback: full port range
        return "0-65535"
    }

    private fun booleanValue(raw: Any?): Boolean? {
        // Numbers are true unless zero, and strings accept common yes/no words in any case. Any
        // other value gives null, which callers treat as absent, either keeping the old value or
        // skipping the entry.
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() != 0.0
            is String -> when (raw.trim().lowercase()) {
                "1", "true", "t", "yes", "y", "on" -> true
                "0", "false", "f", "no", "n", "off" -> false
                else -> null
            }
            else -> null
        }
    }

    private fun parsePrefixes(raw: Any?): List<KLTailscaleFilterPrefix> {
        val arr = raw as? List<*> ?: return emptyList()
        // Non-string entries, and strings for which fromString returns null, are left out of the
        // result.
        return arr.mapNotNull { (it as? String)?.let { s -> KLTailscaleFilterPrefix.fromString(s) } }
    }
}
