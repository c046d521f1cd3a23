/*
 * Bundles two untyped operands with an integer opcode into a no-argument function object, so that
 * the branch for that opcode runs later when the object is invoked. Each branch casts val1 and
 * val2 to the types it expects, so a mismatched pairing fails with ClassCastException only at
 * invocation, not at construction. Branches cover proxy parameter filtering, TLS detection,
 * service start and notification text, composition slot lookup, a socket accept loop, preference
 * migration with database URL selection, and forwarding values to callbacks or BlockCallable
 * sinks. Branches with nothing to return give Unit. Branch 10 builds opcode 9 instances for each
 * accepted client.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow

import android.net.Uri
import android.content.Context
import android.content.Intent

import app.callbacks2.ChuteBackgroundTask
import appcore.ColorScheme2

import clipboard.BlockCallable

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.KLConfigUtils
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime
import com.calreza.chute.ChuteApplication
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService

import errors.ExhaustiveError

import events.CallbackHolder
import events.Event

import hashing.VpnPrepareDenied

import inspection.CompositionHolder
import inspection.SlotPosition

import app.tunnel.RuntimeLogLine
import logview.ShapeTokens
import logview.StateValue
import app.tunnel.TunnelInfo

import app.mcp.McpConnection
import mcp.VpnStateHolder

import app.chute.core.DatabaseType
import app.chute.core.TrafficState

import policyconfig.parameterValue
import policyconfig.policyParameters
import policyconfig.splitParameters

import prefs.StringFormat

import app.remote.RemotePolicyOption

import reports.NamedPair
import reports.ReportSections

import richtext.DetailEntry

import slotsearch.SlotPaths

import tasks.CoroutineBuilders
import tasks.TaskScope

import textutil.ConfigurationDefaults

import threading.BackgroundThreads

import uiruntime.ComposeUtils
import uiruntime.ElementConsumer
import uiruntime.SlotEntry
import uiruntime.SlotGroups
import uiruntime.ValueState

import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL

/**
 * Instances carry no state beyond the constructor values, so one instance can be invoked more than
 * once and repeats the same work each time.
 */
class SwitchedAction(
    val val1: Any?,
    val opcode: Int,
    val val2: Any?,
) : () -> Any? {

  /**
   * Dispatches on opcode; any opcode without its own branch falls to the final branch, which
   * expects a callback in val1 and an Int in val2.
   */
  override operator fun invoke():Any?{

    when(opcode){
      0-> return KLUDPFlowStore.applyFlowBatch(val1 as KLUDPFlowStore, val2 as ArrayList<*>)

      1-> return KLLwIPContextRuntime.releaseForRuntime(val1 as KLLwIPContextRuntime, val2 as KLLwIPContextRuntime.Lease)

      2->{
      // Keeps only the parameters that are not recognised for the given policy type
      val raw = val1 as String?
      val target = val2 as String?
      if (raw == null || target == null) {
        // A null line or null type gives an empty string state rather than failing.
        return ComposeUtils.stateOf("")
      }

      val body = policyParameters(raw)
      if (body.isBlank() || target == "scheme") {
        // Blank parameters, or the "scheme" target, also give an empty result, so no fields are
        // split for them.
        return ComposeUtils.stateOf("")
      }

      val fields = splitParameters(body)
      // Number of leading positional fields before the key=value options
      val startIndex = when (target) {
        "direct", "reject" -> 1
        "ss", "ssr" -> 5
        "anytls", "ssh" -> 4
        "socks5", "http", "https", "socks5-tls" -> {
          // For these types, a field at index 3 that is absent or already holds '=' is an option,
          // so options start at 3; otherwise two more positional fields come first and options
          // start at 5.
          val thirdField = fields.getOrNull(3)
          if (thirdField == null || thirdField.contains('=')) 3 else 5
        }
        else -> 3
      }

      val optionTokens = fields.drop(startIndex)
      val filtered = ArrayList<String>()

      for (token in optionTokens) {
        // The key is taken from the token through StringHelper.replaceAndTrim and lowercased, so
        // matching against validKeys ignores case.
        val key = StringHelper.replaceAndTrim(token, '=', "").lowercase()
        if (key.isBlank()) continue

        // The allowed set is rebuilt for every token from the shared list plus the extras for the
        // target type; a key outside it keeps the whole original token in the output.
        val validKeys = mutableSetOf<String>()
        validKeys.addAll(
          listOf(
            "tfo", "tls", "sni", "skip-cert-verify", "alpn",
            "cert-fingerprint-sha256", "cert-fp", "udp-relay",
            "ws", "ws-path", "ws-headers", "xtls",
            "server-fingerprint", "idle-timeout", "mux", "multiplex",
            "reuse", "stop", "obfs_param", "protocol", "protocol_param",
            "password", "uuid", "auth", "token", "masque-token", "mode",
            "masque-mode", "section-name", "server", "port",

            "peer-public-key", "preshared-key", "self-ip", "self-ip-v6",
            "keepalive", "keepalive-count", "wg-mtu", "reserved",

            "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5",
            "underlying-proxy"
          )
        )

        // Example: "obfs" counts as known for ss, ssr and hysteria2, so an obfs=… token is dropped
        // there but kept for vmess.
        if (target in listOf("ss", "ssr", "hysteria2")) validKeys.add("obfs")
        if (target == "hysteria2") validKeys.addAll(listOf("obfs-password", "up", "down"))
        if (target in listOf("ssh", "wireguard")) validKeys.add("private-key")
        if (target in listOf("wireguard", "amneziawg")) validKeys.add("allowed-ips")
        if (target in listOf("shadowtls", "anytls")) validKeys.add("fingerprint")
        if (target == "https") validKeys.addAll(listOf("max-streams", "http1-fallback"))
        if (target == "ss") validKeys.addAll(listOf("udp-over-tcp", "udp-over-tcp-version"))
        if (target in listOf("vless", "vmess", "trojan")) {
          validKeys.addAll(listOf("reality", "public-key", "short-id", "server-name", "spiderx", "grpc", "grpc-service-name", "grpc-multi-mode", "flow"))
          validKeys.addAll(listOf("ech", "ech-config", "ech-config-list", "ech-public-name"))
        }
        if (target == "vless") validKeys.addAll(listOf("xhttp", "splithttp", "xhttp-mode", "xhttp-path", "xhttp-host"))

        if (key !in validKeys) filtered.add(token)
      }

      // Kept tokens are joined with ", " in their original order and case.
      return ComposeUtils.stateOf(filtered.joinToString(", "))
    }

      3-> {
      // A null policy gives false; a null raw line is read as an empty string.
      val policy = val1 as KLPolicy?
      val rawLine = val2 as String? ?: ""
      return ComposeUtils.stateOf(
        when (policy) {
          null -> false
          else -> if (policy.type == KLPolicyType.HTTPS) {
            // For HTTPS the tls parameter in the raw line decides: true, yes or on in any case, or
            // exactly "1", count as enabled; "TRUE" gives true, "0" or a missing value gives
            // false.
            parameterValue(rawLine, "tls").let { tlsValue ->
              tlsValue?.equals("true", true) == true ||
              tlsValue?.equals("yes", true) == true ||
              tlsValue?.equals("on", true) == true ||
              tlsValue == "1"
            }
          } else {
            // Every other policy type uses its parsed transport options instead of the raw line.
            policy.tranOptions.tls
          }
        }
      )
    }

      4-> {
      (val1 as ChuteLocalProxyService).startProxy((val2 as ColorScheme2).value)
      return Unit
    }

      5-> return (val1 as ChuteLocalProxyService)
      .buildNotificationText((val2 as TrafficState))

      6-> {
      (val1 as ChuteVpnService).startVpn((val2 as ColorScheme2).value)
      return Unit
    }

      7-> {
      val service = val1 as ChuteVpnService
      val traffic = val2 as TrafficState
      val settings = service.settings
      // The preference defaults to true, so traffic figures are shown unless the user has turned
      // them off.
      return if (!settings.prefs.getBoolean("notification_shows_traffic", true)) {
        service.getString(R.string.notif_vpn_running_text)
      } else {
        // Rates are formatted with the flag true and totals with false, in the order upload rate,
        // download rate, upload total, download total.
        service.getString(
          R.string.notif_traffic_format,
          ChuteVpnService.formatTraffic(traffic.uploadRate, true),
          ChuteVpnService.formatTraffic(traffic.downloadRate, true),
          ChuteVpnService.formatTraffic(traffic.uploadTotal, false),
          ChuteVpnService.formatTraffic(traffic.downloadTotal, false)
        )
      }
    }

      8-> {
      // Finds the group (and slot) holding the captured object, then collects its entries
      val composer = (val1 as CompositionHolder).composer
      // The slot table is scanned only while the composer tracks slots; otherwise the result stays
      // empty.
      val slotTable = composer.slotTable
      var result: Collection<Any?> = emptyList()
      if (composer.trackingSlots) {
        var position: SlotPosition? = null
        val reader = slotTable.openReader()
        try {
          var group = 0
          search@ while (group < slotTable.groupsSize) {
            // A group's node is checked before its slots; a match on the node records a position
            // with no slot index.
            if (reader.isNode(group)) {
              val node = reader.node(group)
              // Matching is by identity, either on the object itself or on the value wrapped in a
              // SlotEntry.
              if (node === val2 || (node as? SlotEntry)?.value === val2) {
                position = SlotPosition(group, null)
                break
              }
            }
            val groups = reader.groups
            val dataStart = SlotGroups.dataAnchor(group, groups)
            val next = group + 1
            // Each group takes five ints in the groups array; the slot count is the next group's
            // fifth int minus this group's data start, and the last group uses slotsSize instead.
            val slotCount = (if (next < reader.groupsSize) groups[next * 5 + 4] else reader.slotsSize) - dataStart
            var slot = 0
            while (slot < slotCount) {
              val data = reader.slot(group, slot)
              if (data === val2 || (data as? SlotEntry)?.value === val2) {
                position = SlotPosition(group, slot)
                // Leaves both loops at once, so the first match in group order wins.
                break@search
              }
              slot++
            }
            group = next
          }
        } finally {
          // The reader is closed even if a lookup throws, before any path reader is opened.
          reader.close()
        }
        if (position != null) {
          // Tracking is checked again before a second reader collects the path to the found group
          // and slot.
          if (composer.trackingSlots) {
            val pathReader = slotTable.openReader()
            try {
              result = SlotPaths.collect(pathReader, position.group, position.slot)
            } finally {
              pathReader.close()
            }
          }
          // Stack entries are added only when a match was found; without one the result stays
          // empty.
          result = result + composer.stackEntries()
        }
      }
      return result
    }

      9-> {
      val socket = val1 as Socket
      val server = val2 as OptionStringAppender
      // The client socket is closed after handleRequest returns or throws.
      socket.use { server.handleRequest(it) }
      return Unit
    }

      10-> {
      val server = val1 as OptionStringAppender
      val serverSocket = val2 as ServerSocket
      val running = server.running
      while (running.get()) {
        // A failing accept, such as on a closed server socket, gives null and ends the loop.
        val client = runCatching { serverSocket.accept() }.getOrNull() ?: break
        // Each client runs on its own background thread as an opcode 9 action, so a slow request
        // does not hold up the next accept.
        BackgroundThreads.start("ChuteWifiUploadRequest", SwitchedAction(client, 9, server))
      }
      // The flag is cleared on every way out of the loop, including an accept failure while it was
      // still set.
      running.set(false)
      return Unit
    }

      11-> return (val1 as ConfigurationDefaults)
      .evaluateCondition((val2 as CharSequence))

      12-> {
      val context = val1 as Context
      val database = val2 as DatabaseType
      val applicationContext = context.applicationContext
      // Settings are read from "Chute_App_Settings"; the migration below runs before the URL is
      // chosen.
      val sharedPreferences = applicationContext.getSharedPreferences("Chute_App_Settings", 0)
      // Copies the legacy preferences once, without overwriting existing values
      if (!sharedPreferences.getBoolean("migrated_from_legacy_settings", false)) {
        val legacyPreferences = applicationContext.getSharedPreferences("MN_App_Settings", 0)
        // With no legacy entries, only the done flag is written and nothing is copied.
        if (legacyPreferences.all.isEmpty()) {
          StringFormat.putFlag(sharedPreferences, "migrated_from_legacy_settings", true)
        } else {
          val editor = sharedPreferences.edit()
          for ((key, value) in legacyPreferences.all) {
            // Keys already present in the current preferences are left untouched, so values
            // already set win over legacy ones.
            if (sharedPreferences.contains(key)) continue
            when (value) {
              is String -> editor.putString(key, value)
              is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
              is Int -> editor.putInt(key, value)
              is Long -> editor.putLong(key, value)
              is Float -> editor.putFloat(key, value)
              is Boolean -> editor.putBoolean(key, value)
            }
          }
          // The done flag goes in the same apply as the copied values, so the copy runs once.
          editor.putBoolean("migrated_from_legacy_settings", true).apply()
        }
      }
      // Ordinal 0 reads the GeoIP URL key and ordinal 1 the IP-ASN key; any other ordinal throws
      // ExhaustiveError.
      val customUrl = when (database.ordinal) {
        0 -> sharedPreferences.getString("geoip_custom_url", "") ?: ""
        1 -> sharedPreferences.getString("ipasn_custom_url", "") ?: ""
        else -> throw ExhaustiveError(false, 12)
      }
      // An empty or whitespace-only custom URL falls back to the database type's default.
      val url = if (customUrl.isBlank()) database.defaultUrl else customUrl
      // openConnection only creates the connection object; the caller must connect and read.
      return URL(url).openConnection() as HttpURLConnection
    }

      13-> {
      (val1 as (Any?) -> Any?).invoke(val2 as ShapeTokens)
      return Unit
    }

      14->{
      val q0: ShapeTokens = (val2 as ShapeTokens)
      // The entry text is the label, a space, then the text.
      val g1 = DetailEntry(KLConfigUtils.concatThree(q0.label, " ", q0.text))
      (val1 as BlockCallable).put(g1)
      return Unit
    }

      15->{
      val t0: RuntimeLogLine = (val2 as RuntimeLogLine)
      val g1 = DetailEntry(t0.text)
      (val1 as BlockCallable).put(g1)
      return Unit
    }

      16-> {
      (val1 as ValueState<Any?>).value = val2 as StateValue
      return Unit
    }

      17-> {
      (val1 as BlockCallable)
      .put(DetailEntry((val2 as List<RuntimeLogLine>).joinToString("\n") { it.text }))
      return Unit
    }

      18-> {
      (val1 as (Any?) -> Any?)
      .invoke((val2 as List<RuntimeLogLine>).map { it.text })
      return Unit
    }

      19-> {
      (val1 as (Any?) -> Any?)
      .invoke((val2 as TunnelInfo).buildReport())
      return Unit
    }

      20-> {
      (val1 as (Any?) -> Any?)
      .invoke((val2 as RemotePolicyOption).name)
      return Unit
    }

      21-> {
      (val1 as BlockCallable)
      .put(DetailEntry((val2 as ReportSections).sections.joinToString("\n\n") { it.toString() }))
      return Unit
    }

      22-> {
      val pair = val2 as NamedPair
      (val1 as BlockCallable)
      .put(DetailEntry(KLConfigUtils.concatThree(pair.name, ": ", pair.value)))
      return Unit
    }

      23-> {
      val scope = val1 as TaskScope
      val application = val2 as ChuteApplication
      CoroutineBuilders.startTask(scope, null, null, ChuteBackgroundTask(application, scope, null, 4), 3)
      return Unit
    }

      24-> {
      (val1 as (Any?) -> Any?)
      .invoke((val2 as McpConnection).thisDevice)
      return Unit
    }

      25-> {
      (val1 as (Any?) -> Any?)
      .invoke((val2 as VpnStateHolder).startLevel)
      return Unit
    }

      26-> {
      // Walks the occupied entries of the hash set; a control byte below 0x80 marks a full slot
      val set = val1 as VpnPrepareDenied
      val consumer = val2 as ElementConsumer
      val elements = set.elements
      val metadata = set.metadata
      // Each metadata word covers eight entries; the last word is not walked, so scanning stops at
      // size minus 2.
      val lastIndex = metadata.size - 2
      if (lastIndex >= 0) {
        var index = 0
        while (true) {
          var word = metadata[index]
          // This whole-word test lets a word be skipped in one step; only words that fail it are
          // scanned byte by byte.
          if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
            // Example: while index is below lastIndex the shifted value is 0, so count is 8; at
            // index equal to lastIndex it is 1, so count is 7.
            val count = 8 - ((index - lastIndex).inv() ushr 31)
            for (offset in 0 until count) {
              if ((word and 0xffL) < 128L) {
                // Entry index is word index times eight plus the byte offset; word 2, offset 3
                // gives element 19.
                consumer.accept(elements[(index shl 3) + offset])
              }
              word = word shr 8
            }
            // A count below 8 occurs only on the last word, so the walk ends right after it.
            if (count != 8) {
              return Unit
            }
          }
          if (index == lastIndex) {
            return Unit
          }
          index++
        }
      }
      return Unit
    }

      27-> {
      val context = val1 as Context
      val onFailure = val2 as () -> Any?
      val outcome = runCatching {
        val uri = Uri.parse("https://app.example/plans.html")
        context.startActivity(Intent("android.intent.action.VIEW", uri))
      }
      if (outcome.exceptionOrNull() != null) {
        // The fallback runs only on failure and its return value is discarded.
        onFailure.invoke()
      }
      return Unit
    }

      28-> {
      (val1 as CallbackHolder)
      .callback.invoke((val2 as Event))
      return Unit
    }

      else-> {
      (val1 as (Any?) -> Any?)
      .invoke((val2 as Int).coerceIn(1, 200))
      return Unit
    }

    }

  }

}
