package app.converter

import app.ui3.ConfigParser
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLConfigurationExportMode
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyUnquotedName
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import net.elrara.getHost
import net.elrara.getPort
import net.elrara.isValidPort
import java.net.URL

/**
 * Converts between configuration text and StructuredConfigurationDraft: parseConfig reads the
 * typed settings through KLConfiguration and the raw section bodies through ConfigParser, and
 * renderConfig writes a draft back over an existing text while copying the sections the draft does
 * not cover.
 */
object SurgeConfigConverter {
  /**
   * Key and header of each raw section the draft carries as text. This order decides where
   * renderConfig appends sections that are missing from the existing text. Every key must also
   * appear in renderConfig's renderedSections map, because getValue throws NoSuchElementException
   * for a missing key.
   */
  val sectionHeaders = listOf(
    "proxy" to "[Proxy]",
    "proxygroup" to "[Proxy Group]",
    "proxyprovider" to "[Proxy Provider]",
    "ruleprovider" to "[Rule Provider]",
    "rule" to "[Rule]",
    "host" to "[Host]",
    "urlrewrite" to "[URLRewrite]",
    "headerrewrite" to "[HeaderRewrite]",
    "maplocal" to "[MapLocal]",
    "bodyrewrite" to "[BodyRewrite]",
    "script" to "[Script]",
    "module" to "[Module]",
    "ssidsetting" to "[SSIDSetting]",
  )

  // Splits a comma separated value into trimmed, non-empty entries.
  fun String.splitCommaValues(): ArrayList<String> =
    split(",").map { it.trim() }.filterTo(ArrayList()) { it.isNotEmpty() }

  /**
   * Reads the same content twice: KLConfiguration supplies the typed settings and ConfigParser the
   * raw section bodies, so both must accept it. The value formats chosen here are the ones
   * renderConfig parses back.
   */
  fun parseConfig(content: String): StructuredConfigurationDraft {
    val config = KLConfiguration(content = content)
    val parsed = ConfigParser.parseConfigText(content)
    val sections = parsed.sections
    // For empty content lineSequence still yields one empty line, so firstOrNull gives an empty
    // line and the marker ends up null instead of failing.
    val firstLine = content.lineSequence().firstOrNull()
    val managedMarker = firstLine?.let { first ->
      if (first.startsWith("#!MANAGED-CONFIG")) first else null
    }

    // Used for every raw section below, not only the host section; it returns ConfigParser's text
    // for the given section name.
    fun parsedHostSection(name: String): String = parsed.getSectionText(name)

    // Turns both a missing map and an empty map into null, so the draft never holds an empty
    // tailscale map.
    fun Map<String, String>?.nonBlankSection(): Map<String, String>? = this?.takeIf { it.isNotEmpty() }

    // Each section named wireguard contributes its header and its non-blank lines, so two such
    // sections become one text with both headers in it; with no such section the result is an
    // empty string.
    val wireGuardConfig = sections
      .filter { it.name == "wireguard" }
      .flatMap { section ->
        (sequenceOf(section.header) + section.lines
          .filterNot { it.isBlank() }
          .asSequence())
          .toList()
      }
      .joinToString("\n")
    // The first section with a given ruleset key wins.
    val copiedSections = sections
      .mapNotNull { section ->
        val key = SectionWriter.sectionKeyOf(section.header) ?: return@mapNotNull null
        // Blank lines are dropped from each ruleset body, and sections for which sectionKeyOf
        // gives null are skipped entirely.
        key to section.lines.filterNot { it.isBlank() }.joinToString("\n")
      }
      .distinctBy { it.first }
      .toMap()

    // List settings are joined with ", " by joinSurgeValues, and sniffingTimeout is multiplied by
    // 1000 and truncated, so 0.25 becomes "250"; renderConfig divides by 1000 again. A testTimeout
    // of zero or below becomes an empty string, and an unknown controllerAPI becomes com.
    return StructuredConfigurationDraft(
      managedMarker = managedMarker,
      logLevel = when (config.logLevel) {
        // The when has no else branch, so it must name every KLLogLevel value; renderConfig maps
        // these same strings back to levels.
        KLLogLevel.None -> "none"
        KLLogLevel.Fatal -> "fatal"
        KLLogLevel.Warning -> "warning"
        KLLogLevel.Notify -> "notify"
        KLLogLevel.Info -> "info"
        KLLogLevel.Verbose -> "verbose"
        KLLogLevel.Developer -> "developer"
        KLLogLevel.Developing -> "developing"
      },
      ipv6Enabled = config.IPv6Enabled,
      networkFrameworkEnabled = config.networkFrameworkEnabled,
      optimisticDNS = config.optimisticDNS,
      bypassSystem = config.bypassSystem,
      interruptExistConnections = config.interruptExistConnections,
      globalClientFingerprint = config.globalClientFingerprint,
      globalUnderlyingProxy = kLPolicyUnquotedName(config.globalUnderlyingProxy),
      blockQUIC = config.blockQUIC.configValue,
      ntpEnabled = config.ntpEnabled,
      ntpServers = config.ntpServers.joinSurgeValues(),
      httpInterface = config.httpInterface,
      httpPort = config.httpPort.toString(),
      socksInterface = config.socksInterface,
      socksPort = config.socksPort.toString(),
      dnsServers = config.dnsServers.joinSurgeValues(),
      dohServices = config.dohServices.joinSurgeValues(),
      dotServices = config.dotServices.joinSurgeValues(),
      doqServers = config.doqServers.joinSurgeValues(),
      doh3Services = config.doh3Services.joinSurgeValues(),
      directDNSServers = config.directDNSServers.joinSurgeValues(),
      proxyDNSServers = config.proxyDNSServers.joinSurgeValues(),
      allowDNSSVCB = config.allowDNSSVCB,
      encryptedDNSFollowOutboundMode = config.encryptedDNSFollowOutboundMode,
      encryptedDNSSkipCertVerification = config.encryptedDNSSkipCertVerification,
      fallbackDNSServers = config.fallbackDNSServers.joinSurgeValues(),
      sniffingEnabled = config.sniffingEnabled,
      sniffingTimeout = (config.sniffingTimeout * 1000).toLong().toString(),
      proxyTestURL = config.proxyTestURL,
      internetTestURL = config.internetTestURL,
      testTimeout = config.testTimeout.takeIf { it > 0 }?.toString().orEmpty(),
      udpPolicyNotSupportedBehaviour = config.udpPolicyNotSupportedBehaviour,
      authArray = config.authArray.joinSurgeValues(),
      skipProxy = config.skipProxy.joinSurgeValues(),
      hijackDNS = config.hijackDNS.joinSurgeValues(),
      alwaysRealIPs = config.alwaysRealIPs.joinSurgeValues(),
      tunExcludedRoutes = config.tunExcludedRoutes.joinSurgeValues(),
      tunIncludedRoutes = config.tunIncludedRoutes.joinSurgeValues(),
      bypassTUN = config.bypassTUN.joinSurgeValues(),
      showErrorPageForReject = config.showErrorPageForReject,
      excludeSimpleHostnames = config.excludeSimpleHostnames,
      readEtcHosts = config.readSystemHosts,
      icmpAutoReply = config.icmpAutoReply,
      allowWifiAccess = config.allowWifiAccess,
      recordTraffic = config.recordTraffic,
      hideAppleRequest = config.hideAppleRequest,
      hideUdp = config.hideUDP,
      hideCrashlyticsRequest = config.hideCrashlyticsRequest,
      keywordFilter = config.keywordFilter,
      keywords = config.keywords.joinSurgeValues(),
      keywordFilterType = config.keywordFilterType,
      showSpeedOnMenubar = config.showSpeedOnMenubar,
      disableDB = config.disableDB,
      recordBackend = config.recordBackend,
      controllerAPI = config.controllerAPI.lowercase().takeIf { it in setOf("com", "http", "both") } ?: "com",
      externalAccess = config.externalAccess?.formatAuthority().orEmpty(),
      controllerLocalSocket = config.controllerLocalSocket,
      controllerLocalSocketPath = config.controllerLocalSocketPath.orEmpty(),
      controllerUSB = config.controllerUSB,
      controllerUSBPort = config.controllerUSBPort.toString(),
      externalHTTPController = config.externalHTTPController?.formatAuthority().orEmpty(),
      externalHTTPSecret = config.externalHTTPSecret.orEmpty(),
      externalHTTPUI = config.externalHTTPUI,
      externalHTTPCORS = config.externalHTTPCORS,
      externalMCPServerEnabled = config.externalMCPServer != null,
      externalMCPServer = config.externalMCPServer?.run {
        // An unbracketed IPv6 host is wrapped in brackets so a port can follow it: host ::1 with
        // port 6180 gives "[::1]:6180".
        val formattedHost = if (':' in host && !host.startsWith("[")) "[$host]" else host
        // URL.getPort is -1 when no port was given, so a port of zero or below is left out and
        // only the host is written.
        val portText = port.takeIf { it > 0 }?.toString().orEmpty()
        if (portText.isEmpty()) formattedHost else "$formattedHost:$portText"
      } ?: "127.0.0.1:6180",
      externalMCPMaskSecrets = config.externalMCPMaskSecrets,
      hostRules = parsedHostSection("host"),
      rules = parsedHostSection("rule"),
      urlRewriteRules = parsedHostSection("urlrewrite"),
      mitmEnabled = config.mitm_Enabled,
      mitmSkipCertVerify = config.mitm_SkipCertVerify,
      mitmP12 = config.mitm_P12,
      mitmPassphrase = config.mitm_Pass,
      mitmHostnames = config.mitm_Hosts.joinSurgeValues(),
      mitmHostnameDisabled = config.mitm_HostnameDisabled.joinSurgeValues(),
      mitmH2Enabled = config.mitm_H2Enabled,
      mitmAutoQUICBlock = config.mitm_AutoQUICBlock,
      policies = parsedHostSection("proxy"),
      policyGroups = parsedHostSection("proxygroup"),
      proxyProviderRules = parsedHostSection("proxyprovider"),
      ruleProviderRules = parsedHostSection("ruleprovider"),
      headerRewriteRules = parsedHostSection("headerrewrite"),
      mockRules = parsedHostSection("maplocal"),
      bodyRewriteRules = parsedHostSection("bodyrewrite"),
      scriptRules = parsedHostSection("script"),
      moduleUrls = parsedHostSection("module"),
      ssidSuspendRules = parsedHostSection("ssidsetting"),
      tailscaleSection = config.tailscaleSection.nonBlankSection()?.toMap(),
      wireGuardConfig = wireGuardConfig,
      inlineRulesets = copiedSections,
    )
  }

  /**
   * Works in stages: the draft's settings are written into a KLConfiguration built from the
   * existing text and generated; the fingerprint line is ensured; the result is parsed again and
   * walked section by section to swap in the draft's raw sections, wireguard text and rulesets;
   * finally the managed marker is put on top. Invalid ports or addresses throw instead of
   * producing text.
   */
  fun renderConfig(existingConfiguration: String?, configuration: StructuredConfigurationDraft): String {
    val baseContent = existingConfiguration

    val config = KLConfiguration(content = baseContent)
    // Any unrecognised level, including "warning" itself, becomes Warning.
    config.logLevel = when (configuration.logLevel.trim().lowercase()) {
      "notify" -> KLLogLevel.Notify
      "developer" -> KLLogLevel.Developer
      "info" -> KLLogLevel.Info
      "none" -> KLLogLevel.None
      "fatal" -> KLLogLevel.Fatal
      "verbose" -> KLLogLevel.Verbose
      "developing" -> KLLogLevel.Developing
      else -> KLLogLevel.Warning
    }
    config.IPv6Enabled = configuration.ipv6Enabled
    config.networkFrameworkEnabled = configuration.networkFrameworkEnabled
    config.optimisticDNS = configuration.optimisticDNS
    config.bypassSystem = configuration.bypassSystem
    config.interruptExistConnections = configuration.interruptExistConnections
    config.globalClientFingerprint = configuration.globalClientFingerprint.trim()
    // Stored through kLPolicyQuotedName, mirroring the kLPolicyUnquotedName call that parseConfig
    // uses when reading the same setting.
    config.globalUnderlyingProxy = kLPolicyQuotedName(configuration.globalUnderlyingProxy.trim())
    // The configuration keeps the spelling it was read with while the mode stays the same.
    config.blockQUIC = KLBlockQUICMode.from(configuration.blockQUIC)
    // Read before the draft overwrites it; the managed-key step below removes the ntp-enabled line
    // only when NTP goes from on to off.
    val previousNtpEnabled = config.ntpEnabled
    config.ntpEnabled = configuration.ntpEnabled
    // Comma lists are split, trimmed and emptied of blank entries: "a, ,b" gives [a, b].
    config.ntpServers = configuration.ntpServers.splitCommaValues()
    config.httpInterface = configuration.httpInterface.trim()
    // A blank or non-numeric port makes toInt throw NumberFormatException out of renderConfig; the
    // same holds for socksPort below.
    config.httpPort = configuration.httpPort.trim().toInt()
    config.socksInterface = configuration.socksInterface.trim()
    config.socksPort = configuration.socksPort.trim().toInt()
    config.dnsServers = configuration.dnsServers.splitCommaValues()
    config.dohServices = configuration.dohServices.splitCommaValues()
    config.dotServices = configuration.dotServices.splitCommaValues()
    config.doqServers = configuration.doqServers.splitCommaValues()
    config.doh3Services = configuration.doh3Services.splitCommaValues()
    config.sniffingEnabled = configuration.sniffingEnabled
    // The draft holds milliseconds and the configuration holds seconds: "250" gives 0.25, and
    // unparsable text falls back to 100 ms, that is 0.1.
    config.sniffingTimeout = (configuration.sniffingTimeout.toDoubleOrNull() ?: 100.0) / 1000
    config.authArray = configuration.authArray.splitCommaValues()
    config.skipProxy = configuration.skipProxy.splitCommaValues()
    config.hijackDNS = configuration.hijackDNS.splitCommaValues()
    config.alwaysRealIPs = configuration.alwaysRealIPs.splitCommaValues()
    config.tunExcludedRoutes = configuration.tunExcludedRoutes.splitCommaValues()
    config.tunIncludedRoutes = configuration.tunIncludedRoutes.splitCommaValues()
    config.bypassTUN = configuration.bypassTUN.splitCommaValues()
    config.showErrorPageForReject = configuration.showErrorPageForReject
    config.excludeSimpleHostnames = configuration.excludeSimpleHostnames
    config.readSystemHosts = configuration.readEtcHosts
    config.icmpAutoReply = configuration.icmpAutoReply
    config.allowWifiAccess = configuration.allowWifiAccess
    config.recordTraffic = configuration.recordTraffic
    config.hideAppleRequest = configuration.hideAppleRequest
    config.hideUDP = configuration.hideUdp
    config.hideCrashlyticsRequest = configuration.hideCrashlyticsRequest
    config.keywordFilter = configuration.keywordFilter
    config.keywords = configuration.keywords.splitCommaValues()
    // Any value other than blacklist, ignoring case and spaces, is stored as whitelist.
    config.keywordFilterType = configuration.keywordFilterType.trim().lowercase().takeIf { it == "blacklist" } ?: "whitelist"
    config.showSpeedOnMenubar = configuration.showSpeedOnMenubar
    config.disableDB = configuration.disableDB
    config.recordBackend = configuration.recordBackend.trim().takeIf { it.isNotBlank() } ?: "jsonl"
    // Same fallback as in parseConfig: anything outside com, http and both becomes com.
    config.controllerAPI = configuration.controllerAPI.trim().lowercase().takeIf { it in setOf("com", "http", "both") } ?: "com"
    // Blank text clears the setting to null; other text goes through parseUrl, which adds a scheme
    // and may throw MalformedURLException.
    config.externalAccess = configuration.externalAccess.trim().takeIf { it.isNotBlank() }?.parseUrl()
    config.controllerLocalSocket = configuration.controllerLocalSocket
    config.controllerLocalSocketPath = configuration.controllerLocalSocketPath.trim().takeIf { it.isNotBlank() }
    config.controllerUSB = configuration.controllerUSB
    // Out-of-range numbers are clamped and unparsable text falls back to 3004: "70000" gives
    // 65535, and "0" gives 1.
    config.controllerUSBPort = configuration.controllerUSBPort.trim().toIntOrNull()?.coerceIn(1, 65535) ?: 3004
    config.externalHTTPController = configuration.externalHTTPController.trim().takeIf { it.isNotBlank() }?.parseUrl()
    config.externalHTTPSecret = configuration.externalHTTPSecret.trim().takeIf { it.isNotBlank() }
    config.externalHTTPUI = configuration.externalHTTPUI
    config.externalHTTPCORS = configuration.externalHTTPCORS
    // Keeps the mask-secrets value from the existing text before the draft's value replaces it
    // below; the managed-key step compares the two values.
    val safeExternalMCPMaskSecrets = config.externalMCPMaskSecrets
    config.externalMCPServer = configuration.externalMCPServerEnabled.takeIf { it }?.let {
      val raw = configuration.externalMCPServer
      val host = getHost(raw).ifEmpty { "127.0.0.1" }
      val port = getPort(raw)
      if (!isValidPort(port)) {
        throw IllegalArgumentException("external-mcp-server $raw has no valid port")
      }
      try {
        val listenHost = if (host == "*") "0.0.0.0" else host
        val formattedHost = if (':' in listenHost && !listenHost.startsWith("[")) "[$listenHost]" else listenHost
        val url = URL("http://$formattedHost:${port.trim().toInt()}")
        // toURI is called only to check the address and its result is dropped; any failure here or
        // in the URL constructor is rethrown as IllegalArgumentException carrying the raw text.
        url.toURI()
        url
      } catch (e: Throwable) {
        throw IllegalArgumentException("external-mcp-server $raw is not an address", e)
      }
    }
    config.externalMCPMaskSecrets = configuration.externalMCPMaskSecrets
    config.directDNSServers = configuration.directDNSServers.splitCommaValues()
    config.proxyDNSServers = configuration.proxyDNSServers.splitCommaValues()
    config.allowDNSSVCB = configuration.allowDNSSVCB
    config.encryptedDNSFollowOutboundMode = configuration.encryptedDNSFollowOutboundMode
    config.encryptedDNSSkipCertVerification = configuration.encryptedDNSSkipCertVerification
    config.fallbackDNSServers = configuration.fallbackDNSServers.splitCommaValues()
    config.mitm_Enabled = configuration.mitmEnabled
    config.mitm_SkipCertVerify = configuration.mitmSkipCertVerify
    config.mitm_P12 = configuration.mitmP12.trim()
    config.mitm_Pass = configuration.mitmPassphrase.trim()
    config.mitm_Hosts = configuration.mitmHostnames.splitCommaValues()
    config.mitm_HostnameDisabled = configuration.mitmHostnameDisabled.splitCommaValues()
    config.mitm_H2Enabled = configuration.mitmH2Enabled
    config.mitm_AutoQUICBlock = configuration.mitmAutoQUICBlock
    config.proxyTestURL = configuration.proxyTestURL.trim()
    config.internetTestURL = configuration.internetTestURL.trim()
    // Unparsable text stores 0, which parseConfig reads back as an empty string.
    config.testTimeout = configuration.testTimeout.trim().toLongOrNull() ?: 0L
    // Only DIRECT, in any case, is kept; everything else is stored as REJECT.
    config.udpPolicyNotSupportedBehaviour = configuration.udpPolicyNotSupportedBehaviour
      .trim()
      .uppercase()
      .takeIf { it == "DIRECT" } ?: "REJECT"
    // Values are trimmed and empty ones removed; a map that ends up empty, or no map at all,
    // stores null.
    config.tailscaleSection = configuration.tailscaleSection?.let { section ->
      section.mapValues { (_, value) -> value.trim() }
        .filterValues { it.isNotEmpty() }
        .toMutableMap()
        .takeIf { it.isNotEmpty() }
    }

    // The section walk below parses this generated text, not the existing text.
    val renderedConfig = config.generateConfigurationString(KLConfigurationExportMode.Internal)
    // Make sure a non-blank fingerprint ends up in the [General] section.
    val fingerprint = configuration.globalClientFingerprint.takeIf { it.isNotBlank() }
      ?.trim()
      ?.let { defaultFingerprint ->
        val hasFingerprint = renderedConfig.lines().any {
          // A line counts as the fingerprint key when the text before any '#', and then before any
          // '=', matches ignoring case and spaces: "Global-Client-Fingerprint = x # note" matches.
          it.trim().substringBefore('#').trim().substringBefore('=').trim().equals("global-client-fingerprint", ignoreCase = true)
        }
        // When the generator already wrote the key, the text is kept as is. The value named
        // fingerprint is the whole rendered text in every case, and it is renderedConfig itself
        // when the draft's fingerprint is blank.
        if (hasFingerprint) {
          renderedConfig
        } else {
          val lines = renderedConfig.lines().toMutableList()
          // The line goes right after the first [General] header; a comment following the header
          // does not stop the match.
          val generalIndex = lines.indexOfFirst { it.trim().substringBefore('#').trim().equals("[General]", ignoreCase = true) }
          if (generalIndex >= 0) {
            lines.add(generalIndex + 1, "global-client-fingerprint = $defaultFingerprint")
          } else {
            // Without a [General] header a new section is put at the top, after a managed marker
            // if that is the first line. With "#!MANAGED-CONFIG ..." first, the header lands at
            // index 1, the key at 2 and a blank line at 3.
            val managedMarkerIndex = lines.firstOrNull()?.trim()?.startsWith("#!MANAGED-CONFIG") == true
            val insertionIndex = if (managedMarkerIndex) 1 else 0
            lines.add(insertionIndex, "[General]")
            lines.add(insertionIndex + 1, "global-client-fingerprint = $defaultFingerprint")
            lines.add(insertionIndex + 2, "")
          }
          lines.joinToString("\n")
        }
      }
      ?: renderedConfig
    // Draft text for each raw section, keyed like sectionHeaders; both must keep the same keys.
    val renderedSections = mapOf(
      "proxy" to configuration.policies,
      "proxygroup" to configuration.policyGroups,
      "proxyprovider" to configuration.proxyProviderRules,
      "ruleprovider" to configuration.ruleProviderRules,
      "rule" to configuration.rules,
      "host" to configuration.hostRules,
      "urlrewrite" to configuration.urlRewriteRules,
      "headerrewrite" to configuration.headerRewriteRules,
      "maplocal" to configuration.mockRules,
      "bodyrewrite" to configuration.bodyRewriteRules,
      "script" to configuration.scriptRules,
      "module" to configuration.moduleUrls,
      "ssidsetting" to configuration.ssidSuspendRules,
    )
    val parsedConfig = ConfigParser.parseConfigText(fingerprint)
    // One RenderedSection per sectionHeaders entry, in that order; getValue fails if the two key
    // sets differ.
    val preserveUntouchedSections = sectionHeaders.map { (key, header) ->
      RenderedSection(key, header, renderedSections.getValue(key))
    }
    // Holds tailscale only when the draft has no tailscale entries, so the generated tailscale
    // section is then copied by appendSection; with entries it goes through the generic branch
    // instead.
    val preserveExistingEntries: Set<String> = configuration.tailscaleSection
      ?.takeIf { it.isNotEmpty() }
      ?.let { emptySet<String>() }
      ?: setOf("tailscale")
    // Keys that are dropped from the kept sections because the draft leaves them empty.
    val managedKeysByHeader = buildMap {
      // These names are matched, lowercased, against the key of each line in the section named
      // general. Settings that have several spellings list all of them, so every spelling is
      // removed.
      put(
        "general",
        buildSet {
          if (configuration.globalClientFingerprint.isBlank()) add("global-client-fingerprint")
          if (configuration.globalUnderlyingProxy.isBlank()) add("global-underlying-proxy")
          if (configuration.authArray.isBlank()) add("http-auth")
          if (configuration.skipProxy.isBlank()) add("skip-proxy")
          if (configuration.hijackDNS.isBlank()) add("hijack-dns")
          if (configuration.tunExcludedRoutes.isBlank()) add("tun-excluded-routes")
          if (configuration.tunIncludedRoutes.isBlank()) add("tun-included-routes")
          if (configuration.alwaysRealIPs.isBlank()) add("always-real-ip")
          if (configuration.bypassTUN.isBlank()) add("bypass-tun")
          if (configuration.dnsServers.isBlank()) add("dns-server")
          if (configuration.dotServices.isBlank()) add("dot")
          // All three spellings of the DoH key are dropped together.
          if (configuration.dohServices.isBlank()) {
            add("doh")
            add("doh-service")
            add("doh-server")
          }
          if (configuration.doqServers.isBlank()) add("doq")
          if (configuration.doh3Services.isBlank()) add("doh3")
          if (configuration.directDNSServers.isBlank()) add("direct-dns-server")
          if (configuration.proxyDNSServers.isBlank()) add("proxy-dns-server")
          if (configuration.fallbackDNSServers.isBlank()) add("fallback-dns-server")
          // Unlike the isBlank checks, this counts entries, so " , " also removes the line.
          if (configuration.ntpServers.splitCommaValues().isEmpty()) add("ntp-server")
          // Only a switch from enabled in the existing text to disabled in the draft drops
          // ntp-enabled.
          if (!configuration.ntpEnabled && previousNtpEnabled) add("ntp-enabled")
          if (configuration.proxyTestURL.isBlank()) add("proxy-test-url")
          if (configuration.internetTestURL.isBlank()) add("internet-test-url")
          // Zero, negative and unparsable timeouts drop the line, matching the 0 that testTimeout
          // is given above.
          if ((configuration.testTimeout.trim().toLongOrNull() ?: 0L) <= 0L) add("test-timeout")
          // Any behaviour other than DIRECT drops the line, which is the same case in which REJECT
          // is stored above.
          if (configuration.udpPolicyNotSupportedBehaviour.trim().uppercase() != "DIRECT") add("udp-policy-not-supported-behaviour")
          if (!configuration.externalMCPServerEnabled) add("external-mcp-server")
          // Drops the line only when the draft turns masking on while the existing text had it
          // off.
          if (configuration.externalMCPMaskSecrets && !safeExternalMCPMaskSecrets) add("external-mcp-mask-secrets")
          if (configuration.externalAccess.isBlank()) add("external-controller-access")
          if (configuration.externalHTTPController.isBlank()) add("external-http-controller")
          if (configuration.externalHTTPSecret.isBlank()) {
            add("external-http-secret")
            add("http-api-secret")
          }
          if (configuration.controllerLocalSocketPath.isBlank()) add("controller-local-socket-path")
        },
      )
      put(
        "mitm",
        buildSet {
          if (configuration.mitmHostnames.isBlank()) add("hostname")
          if (configuration.mitmHostnameDisabled.isBlank()) add("hostname-disabled")
          if (configuration.mitmP12.isBlank()) add("ca-p12")
          if (configuration.mitmPassphrase.isBlank()) add("ca-passphrase")
        },
      )
      // In the replica section an empty keyword list removes the keyword-filter line.
      put(
        "replica",
        buildSet {
          if (configuration.keywords.isBlank()) add("keyword-filter")
        },
      )
    }
    // Null rulesets turn ruleset handling off: ruleset sections then fall through to the later
    // branches, and none are appended at the end.
    val rulesets = configuration.inlineRulesets
    val wireGuardConfig = configuration.wireGuardConfig

    // Looked up by section name, so ConfigParser's names must equal the keys in sectionHeaders,
    // such as proxygroup.
    val renderedSectionsByHeader = preserveUntouchedSections.associateBy { it.key }

    // Names already written from the draft, including wireguard. It drops later duplicates during
    // the walk and stops the append steps at the end from writing them again.
    val renderedSectionsUpdatedByName = mutableSetOf<String>()
    // Trailing spaces and blank lines are removed; the draft replaces wireguard sections only when
    // at least one line is left.
    val wireGuardLines = wireGuardConfig.lines().map { it.trimEnd() }.filter { it.isNotBlank() }
    val wireGuardUpdated = wireGuardLines.size > 0
    // Ruleset keys already written, so each key appears once even when the text has it several
    // times or the append step reaches it again.
    val updatedRulesets = mutableSetOf<String>()

    // Rebuilds the text line by line. Leading lines come first, then each parsed section through
    // the first matching branch, then any draft sections, wireguard text and rulesets that had no
    // place yet.
    val nextLines = mutableListOf<String>().apply {
      // Lines that come before the first section header.
      addAll(parsedConfig.headers)
      parsedConfig.sections.forEach { section ->
        val header = section.header
        val blanks = section.blankLines
        val name = section.name
        val key = SectionWriter.sectionKeyOf(header)
        val rendered = renderedSectionsByHeader[name]
        // Branch order matters: ruleset keys are checked first, then tailscale, then the draft's
        // raw sections, then wireguard. Any other section is copied with its managed keys removed.
        when {
          key != null && rulesets != null -> {
            val value = rulesets[key]
            // The first section for a key takes the draft body followed by the section's
            // blank-line count. A key the draft lacks, or a repeated key, is copied unchanged, so
            // removing a key from the draft keeps the section.
            if (value != null && key !in updatedRulesets) {
              updatedRulesets += key
              add(header)
              addAll(value.lines().map { it.trimEnd() }.filter { it.isNotBlank() })
              repeat(blanks) { add("") }
            } else {
              SectionWriter.appendSection(this, section)
            }
          }
          name in preserveExistingEntries -> SectionWriter.appendSection(this, section)
          rendered != null -> {
            val renderedLines = SectionWriter.renderSection(rendered)
            // The first section of a name takes the draft's lines; a draft with no lines drops
            // it. Later sections of the same name are dropped, their lines are in the draft.
            if (name !in renderedSectionsUpdatedByName && renderedLines.isNotEmpty()) {
              add(header)
              addAll(renderedLines)
              repeat(blanks) { add("") }
            }
            // Marked even when nothing was written, so an empty draft section is not appended
            // again at the end.
            renderedSectionsUpdatedByName += name
          }
          name == "wireguard" -> {
            // Only the first wireguard section is replaced, and only when the draft has wireguard
            // lines; at least one blank line follows it. Later ones are dropped, their lines are
            // in the draft.
            if (!wireGuardUpdated) {
              // With no draft wireguard lines, each wireguard section is copied as it is, and the
              // mark stops the final step from adding another.
              SectionWriter.appendSection(this, section)
              renderedSectionsUpdatedByName += name
            } else if (name !in renderedSectionsUpdatedByName) {
              renderedSectionsUpdatedByName += name
              addAll(SectionWriter.wireGuardLines(wireGuardLines))
              repeat(maxOf(1, blanks)) { add("") }
            }
          }
          else -> {
            var lines: List<String> = section.lines
            val managedKeys = managedKeysByHeader[name].orEmpty()
            add(header)
            if (managedKeys.isNotEmpty()) {
              lines = lines.filterNot { line ->
                KLLine(line).string.substringBefore('=', "").trim().lowercase() in managedKeys
              }
            }
            addAll(lines)
            repeat(blanks) { add("") }
          }
        }
      }
      // Draft sections that the text had no section for are appended in sectionHeaders order;
      // empty ones are skipped.
      preserveUntouchedSections.forEach { rendered ->
        if (rendered.key in renderedSectionsUpdatedByName) return@forEach
        val content = SectionWriter.renderSection(rendered)
        if (content.isEmpty()) return@forEach
        val lines = listOf(rendered.header) + content
        SectionWriter.appendLines(this, lines)
      }
      // Runs when the walk neither wrote nor marked a wireguard section, which happens only when
      // the text had none.
      if ("wireguard" !in renderedSectionsUpdatedByName) {
        SectionWriter.appendLines(this, SectionWriter.wireGuardLines(wireGuardLines))
      }
      // Rulesets not placed during the walk get a new [Ruleset name] section with the trimmed
      // name, and blank names are skipped. The map's iteration order decides the append order.
      rulesets?.forEach { (ruleset, value) ->
        if (ruleset in updatedRulesets) return@forEach
        if (ruleset.isBlank()) return@forEach
        val lines = value.lines().map { it.trimEnd() }.filter { it.isNotBlank() }
        SectionWriter.appendLines(this, listOf("[Ruleset ${ruleset.trim()}]") + lines)
        updatedRulesets += ruleset
      }
      // Drops trailing blank lines, so the newline appended below leaves exactly one at the end.
      while (lastOrNull()?.isBlank() == true) removeAt(lastIndex)
    }

    val finalConfig = buildString {
      append(nextLines.joinToString("\n"))
      append("\n")
    }
    val finalLines = finalConfig.lines()
    val firstLine = finalLines.firstOrNull()
    // A marker left at the top of the rendered text is removed, so the draft's marker is the only
    // one, and a draft without a marker yields text with none.
    val withoutConflictingMarker = firstLine?.takeIf { it.startsWith("#!MANAGED-CONFIG") }
      ?.let { finalLines.drop(1).joinToString("\n") }
      ?: finalConfig

    // Only a draft marker that starts with #!MANAGED-CONFIG is written, on its own first line.
    val markerLine = configuration.managedMarker?.takeIf { it.startsWith("#!MANAGED-CONFIG") }
    return markerLine?.let { "$it\n$withoutConflictingMarker" } ?: withoutConflictingMarker
  }

  /**
   * Drops the scheme and path and keeps only user info, host and port, the form that parseUrl
   * reads back by adding http.
   */
  fun URL.formatAuthority(): String {
    // The placeholder user name is dropped: "username:pw@host:8080" gives "pw@host:8080".
    val safeUserInfo = userInfo?.takeIf { it.isNotBlank() }?.substringAfter(":")
    // An IPv6 host without brackets is bracketed so the port stays separable: "::1" with port 80
    // gives "[::1]:80".
    val safeHost = host.let {
      if (":" in it && !it.startsWith("[")) {
        "[$it]"
      } else it
    }
    // URL.getPort is -1 when the text had no port, so no colon is written.
    val portFragment = port.takeIf { it > 0 }?.let { ":$it" }.orEmpty()
    return if (safeUserInfo.isNullOrBlank()) "$safeHost$portFragment" else "$safeUserInfo@$safeHost$portFragment"
  }

  // Errors about provider sections that the configuration parser does not know and which are ignored.
  fun isProviderSectionError(message: String, content: String, line: String): Boolean =
    ((message.contains("Read unknown section") || message.contains("Unknown section")) &&
      content.contains("[Proxy Provider]")) ||
      ((message.contains("Read unknown section") || message.contains("Unknown section")) &&
        content.contains("[Rule Provider]")) ||
      (message.contains("Rule RULE-SET parser fail, unknown rule set") && content.contains("[Rule Provider]")) ||
      (message.contains("Configuration error") && line.startsWith("RULE-SET", ignoreCase = true) &&
        content.contains("[Rule Provider]"))

  // Adds a scheme when missing; a value with user info gets a placeholder user name.
  fun String.parseUrl(): URL {
    var value = trim()
    // Only http and https, in any case, count as schemes already present; any other text gets http
    // in front.
    if (!value.startsWith("http://", ignoreCase = true) && !value.startsWith("https://", ignoreCase = true)) {
      value = if (value.contains("@")) "http://username:$value" else "http://$value"
    }
    // Malformed text throws MalformedURLException to the caller; renderConfig does not catch it.
    return URL(value)
  }

  /**
   * Inverse of splitCommaValues: [" a", "", "b"] gives "a, b".
   */
  fun List<String>.joinSurgeValues(): String =
    map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ")

  // Error lines of the rendered configuration that were not already present in the existing one.
  fun newErrorLines(existingConfiguration: String, rendered: String): List<String> {
    // Errors are keyed by the text before the first ": ", which in validationErrors output is the
    // "Line N" label, so only line numbers are compared.
    val existingCounts = validationErrors(existingConfiguration)
      .map { it.substringBefore(": ") }
      .groupingBy { it }
      .eachCount()
      .toMutableMap()
    return validationErrors(rendered).filter { line ->
      val key = line.substringBefore(": ")
      val count = existingCounts[key] ?: 0
      if (count > 0) {
        existingCounts[key] = count - 1
        false
      } else {
        true
      }
    }
  }

  // Non-advisory parser errors, each formatted with its line number and source line.
  fun validationErrors(content: String): List<String> {
    val lines = content.lines()
    // An exception from parsing becomes a one-item list holding its message, or its toString when
    // the message is null, so callers get error text instead of an exception.
    return runCatching {
      KLConfiguration(content = content).errorLines
        .filter { !it.errorIsAdvisory }
        .mapNotNull { line ->
          val index = (line.lineNum - 1).coerceAtLeast(0)
          val source = lines.getOrNull(index).orEmpty().trim()
          // A missing error text is reported as "Configuration error".
          val error = line.error ?: "Configuration error"
          val message = "Line ${line.lineNum}: $error \u2014 $source"
          // Provider-section errors are dropped, judged against the whole content and the trimmed
          // source line.
          message.takeUnless { isProviderSectionError(it, content, source) }
        }
    }.getOrElse { listOf(it.message ?: it.toString()) }
  }
}
