package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import java.net.URL

class KLConfiguration(
    var disableDB: Boolean = false,
    var showErrorPageForReject: Boolean = false,
    var showSpeedOnMenubar: Boolean = false,
    var hideAppleRequest: Boolean = false,
    var encryptedDNSFollowOutboundMode: Boolean = false,
    var IPv6Enabled: Boolean = false,
    var logLevel: KLLogLevel = KLLogLevel.Warning,
    var excludeSimpleHostnames: Boolean = false,

    var externalHTTPController: URL? = null,
    var externalHTTPCORS: Boolean = false,
    var externalMCPServer: URL? = null,
    var externalMCPMaskSecrets: Boolean = false,
    var allowWifiAccess: Boolean = false,
    var httpInterface: String = "127.0.0.1",
    var httpPort: Int = 8118,
    var socksInterface: String = "127.0.0.1",
    var socksPort: Int = 8119,

    ) {

    /**
     * The mitm_ properties are read only by the "mitm" section checks. Each defaults to false.
     */
    var mitm_Enabled: Boolean = false
    var mitm_SkipCertVerify: Boolean = false
    var mitm_H2Enabled: Boolean = false
    var mitm_AutoQUICBlock = false

    var networkFrameworkEnabled: Boolean = false
    /**
     * ntpEnabled backs "ntp-enabled"; no property backs "ntp-server".
     */
    var ntpEnabled: Boolean = false
    var bypassSystem: Boolean = false

    /**
     * The 0.1 default of sniffingTimeout is repeated as a literal in the sniffing-timeout check.
     */
    var sniffingEnabled: Boolean = false
    var sniffingTimeout: Double = 0.1
    var hideUDP: Boolean = false
    var recordTraffic: Boolean = false
    var optimisticDNS: Boolean = false
    var recordBackend: String = "sqlite"
    var hideCrashlyticsRequest: Boolean = false
    var icmpAutoReply: Boolean = false
    var encryptedDNSSkipCertVerification: Boolean = false
    var blockQUIC: KLBlockQUICMode? = null
    var allowDNSSVCB: Boolean = false
    var interruptExistConnections: Boolean = false
    var externalHTTPUI: Boolean = false

    /**
     * The 3004 default of controllerUSBPort is repeated as a literal in the controller-usb-port
     * check.
     */
    var controllerUSB: Boolean = false
    var controllerUSBPort: Int = 3004
    var controllerLocalSocket: Boolean = false
    /**
     * This default starts with "com", so the controller-api check counts it as unchanged.
     */
    var controllerAPI: String = "com.example"

    /**
     * keywordFilter backs "use-keyword-filter", not "keyword-filter".
     */
    var keywordFilter = false
    /**
     * The default "blacklist" is repeated as a literal in the keyword-filter-type check.
     */
    var keywordFilterType : String = "blacklist"

    /**
     * Loaded key/value text, keyed by section name and then by key. While this is null, every
     * missing key is judged by its property fallback. Once it is set, a section absent from it
     * still falls back to the properties, because get(section) returns null for that section.
     */
    private var keyValuesLoadedBesideIncludes: Map<String, Map<String, String>>? = null

    // Collects lines for keys of the section that the source (and the source's aliases) lacks and whose
    // value differs from the loaded one, or from the default when nothing was loaded for the section.
    private fun missingSourcePreservingLines(
        section: String,
        source: String,
        presentKeys: Set<String>,
        mode: KLConfigurationExportMode
    ): List<String> {
        // Lines are added in the fixed order of the checks below. The output order therefore never
        // depends on the order of presentKeys or of the loaded map.
        val result = mutableListOf<String>()
        val originalValues = keyValuesLoadedBesideIncludes?.get(section)

        // There is no else branch, so any section other than "general", "mitm" and "replica"
        // yields an empty list. Section names are matched exactly, with case.
        when (section) {
            "general" -> {
                // Every block below has this same shape. A key is considered only when neither it
                // nor any alias of it is already in presentKeys, so one setting never gets a
                // second line. With no alias entry, the lookup falls back to an empty list, and
                // none() on an empty list is true, so presentKeys alone decides.
                if ("ipv6" !in presentKeys && (SOURCE_KEY_ALIASES["ipv6"] ?: emptyList()).none { it in presentKeys }) {
                    // The elvis fallback runs only when originalValues is null, because the let
                    // block always yields a Boolean. When a section was loaded, a key counts as
                    // changed if its Internal rendering differs from the loaded text. If the
                    // loaded section lacks the key, original["ipv6"] is null, so any non-null
                    // rendering counts as changed.
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ipv6", source, KLConfigurationExportMode.Internal) != original["ipv6"]
                    } ?: !IPv6Enabled
                    if (legacyModifiedCurrent) {
                        // The change test above always renders in Internal mode, so whether a key
                        // counts as changed does not depend on the export mode. Only the text
                        // written here uses the caller's mode. A null rendering writes nothing,
                        // even when the key counts as changed.
                        sourcePreservingValue(section, "ipv6", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ipv6", sourceValue, null))
                        }
                    }
                }
                if ("network-framework" !in presentKeys && (SOURCE_KEY_ALIASES["network-framework"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "network-framework", source, KLConfigurationExportMode.Internal) != original["network-framework"]
                    } ?: networkFrameworkEnabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "network-framework", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("network-framework", sourceValue, null))
                        }
                    }
                }
                if ("optimistic-dns" !in presentKeys && (SOURCE_KEY_ALIASES["optimistic-dns"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "optimistic-dns", source, KLConfigurationExportMode.Internal) != original["optimistic-dns"]
                    } ?: !optimisticDNS
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "optimistic-dns", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("optimistic-dns", sourceValue, null))
                        }
                    }
                }
                if ("bypass-system" !in presentKeys && (SOURCE_KEY_ALIASES["bypass-system"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "bypass-system", source, KLConfigurationExportMode.Internal) != original["bypass-system"]
                    } ?: !bypassSystem
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "bypass-system", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("bypass-system", sourceValue, null))
                        }
                    }
                }
                // Warning matches the default of logLevel, so a default log level is not written
                // when nothing was loaded.
                if ("loglevel" !in presentKeys && (SOURCE_KEY_ALIASES["loglevel"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "loglevel", source, KLConfigurationExportMode.Internal) != original["loglevel"]
                    } ?: (logLevel != KLLogLevel.Warning)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "loglevel", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("loglevel", sourceValue, null))
                        }
                    }
                }
                // No property backs this key. With nothing loaded it always counts as changed and
                // is written whenever the source yields a value. The same holds for every key
                // below whose fallback is true.
                if ("ntp-server" !in presentKeys && (SOURCE_KEY_ALIASES["ntp-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ntp-server", source, KLConfigurationExportMode.Internal) != original["ntp-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ntp-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ntp-server", sourceValue, null))
                        }
                    }
                }
                if ("ntp-enabled" !in presentKeys && (SOURCE_KEY_ALIASES["ntp-enabled"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ntp-enabled", source, KLConfigurationExportMode.Internal) != original["ntp-enabled"]
                    } ?: ntpEnabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ntp-enabled", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ntp-enabled", sourceValue, null))
                        }
                    }
                }
                if ("skip-proxy" !in presentKeys && (SOURCE_KEY_ALIASES["skip-proxy"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "skip-proxy", source, KLConfigurationExportMode.Internal) != original["skip-proxy"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "skip-proxy", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("skip-proxy", sourceValue, null))
                        }
                    }
                }
                if ("hijack-dns" !in presentKeys && (SOURCE_KEY_ALIASES["hijack-dns"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hijack-dns", source, KLConfigurationExportMode.Internal) != original["hijack-dns"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hijack-dns", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hijack-dns", sourceValue, null))
                        }
                    }
                }
                if ("always-real-ip" !in presentKeys && (SOURCE_KEY_ALIASES["always-real-ip"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "always-real-ip", source, KLConfigurationExportMode.Internal) != original["always-real-ip"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "always-real-ip", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("always-real-ip", sourceValue, null))
                        }
                    }
                }
                if ("tun-excluded-routes" !in presentKeys && (SOURCE_KEY_ALIASES["tun-excluded-routes"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "tun-excluded-routes", source, KLConfigurationExportMode.Internal) != original["tun-excluded-routes"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "tun-excluded-routes", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("tun-excluded-routes", sourceValue, null))
                        }
                    }
                }
                if ("tun-included-routes" !in presentKeys && (SOURCE_KEY_ALIASES["tun-included-routes"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "tun-included-routes", source, KLConfigurationExportMode.Internal) != original["tun-included-routes"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "tun-included-routes", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("tun-included-routes", sourceValue, null))
                        }
                    }
                }
                if ("interface" !in presentKeys && (SOURCE_KEY_ALIASES["interface"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "interface", source, KLConfigurationExportMode.Internal) != original["interface"]
                    } ?: (httpInterface != "127.0.0.1")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "interface", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("interface", sourceValue, null))
                        }
                    }
                }
                // "port" is backed by httpPort. For example, 8118 counts as unchanged and 8080
                // counts as changed.
                if ("port" !in presentKeys && (SOURCE_KEY_ALIASES["port"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "port", source, KLConfigurationExportMode.Internal) != original["port"]
                    } ?: (httpPort != 8118)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "port", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("port", sourceValue, null))
                        }
                    }
                }
                if ("socks-interface" !in presentKeys && (SOURCE_KEY_ALIASES["socks-interface"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "socks-interface", source, KLConfigurationExportMode.Internal) != original["socks-interface"]
                    } ?: (socksInterface != "127.0.0.1")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "socks-interface", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("socks-interface", sourceValue, null))
                        }
                    }
                }
                // For example, socksPort 8119 counts as unchanged and 1080 counts as changed.
                if ("socks-port" !in presentKeys && (SOURCE_KEY_ALIASES["socks-port"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "socks-port", source, KLConfigurationExportMode.Internal) != original["socks-port"]
                    } ?: (socksPort != 8119)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "socks-port", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("socks-port", sourceValue, null))
                        }
                    }
                }

                // The DNS server keys from here through "fallback-dns-server" have no backing
                // property, so they follow the true-fallback rule.
                if ("dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "dns-server", source, KLConfigurationExportMode.Internal) != original["dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("dns-server", sourceValue, null))
                        }
                    }
                }
                if ("doh" !in presentKeys && (SOURCE_KEY_ALIASES["doh"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "doh", source, KLConfigurationExportMode.Internal) != original["doh"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "doh", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("doh", sourceValue, null))
                        }
                    }
                }
                if ("dot" !in presentKeys && (SOURCE_KEY_ALIASES["dot"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "dot", source, KLConfigurationExportMode.Internal) != original["dot"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "dot", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("dot", sourceValue, null))
                        }
                    }
                }
                if ("doq" !in presentKeys && (SOURCE_KEY_ALIASES["doq"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "doq", source, KLConfigurationExportMode.Internal) != original["doq"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "doq", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("doq", sourceValue, null))
                        }
                    }
                }
                if ("doh3" !in presentKeys && (SOURCE_KEY_ALIASES["doh3"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "doh3", source, KLConfigurationExportMode.Internal) != original["doh3"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "doh3", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("doh3", sourceValue, null))
                        }
                    }
                }
                if ("direct-dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["direct-dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "direct-dns-server", source, KLConfigurationExportMode.Internal) != original["direct-dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "direct-dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("direct-dns-server", sourceValue, null))
                        }
                    }
                }
                if ("proxy-dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["proxy-dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "proxy-dns-server", source, KLConfigurationExportMode.Internal) != original["proxy-dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "proxy-dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("proxy-dns-server", sourceValue, null))
                        }
                    }
                }
                if ("fallback-dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["fallback-dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "fallback-dns-server", source, KLConfigurationExportMode.Internal) != original["fallback-dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "fallback-dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("fallback-dns-server", sourceValue, null))
                        }
                    }
                }
                if ("allow-dns-svcb" !in presentKeys && (SOURCE_KEY_ALIASES["allow-dns-svcb"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "allow-dns-svcb", source, KLConfigurationExportMode.Internal) != original["allow-dns-svcb"]
                    } ?: allowDNSSVCB
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "allow-dns-svcb", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("allow-dns-svcb", sourceValue, null))
                        }
                    }
                }
                if ("encrypted-dns-follow-outbound-mode" !in presentKeys && (SOURCE_KEY_ALIASES["encrypted-dns-follow-outbound-mode"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "encrypted-dns-follow-outbound-mode", source, KLConfigurationExportMode.Internal) != original["encrypted-dns-follow-outbound-mode"]
                    } ?: encryptedDNSFollowOutboundMode
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "encrypted-dns-follow-outbound-mode", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("encrypted-dns-follow-outbound-mode", sourceValue, null))
                        }
                    }
                }
                // "http-auth", "bypass-tun" and the external controller access, URL and secret
                // keys have no backing property, so they follow the true-fallback rule.
                if ("http-auth" !in presentKeys && (SOURCE_KEY_ALIASES["http-auth"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "http-auth", source, KLConfigurationExportMode.Internal) != original["http-auth"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "http-auth", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("http-auth", sourceValue, null))
                        }
                    }
                }
                if ("bypass-tun" !in presentKeys && (SOURCE_KEY_ALIASES["bypass-tun"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "bypass-tun", source, KLConfigurationExportMode.Internal) != original["bypass-tun"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "bypass-tun", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("bypass-tun", sourceValue, null))
                        }
                    }
                }
                if ("external-controller-access" !in presentKeys && (SOURCE_KEY_ALIASES["external-controller-access"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-controller-access", source, KLConfigurationExportMode.Internal) != original["external-controller-access"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-controller-access", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-controller-access", sourceValue, null))
                        }
                    }
                }
                if ("external-http-controller" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-controller"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-controller", source, KLConfigurationExportMode.Internal) != original["external-http-controller"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-controller", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-controller", sourceValue, null))
                        }
                    }
                }
                if ("external-http-secret" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-secret"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-secret", source, KLConfigurationExportMode.Internal) != original["external-http-secret"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-secret", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-secret", sourceValue, null))
                        }
                    }
                }
                // With no loaded section, this key is written from the fallback only when a
                // controller URL is set and externalHTTPUI is false. While externalHTTPController
                // is null, the fallback never writes it.
                if ("external-http-ui" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-ui"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-ui", source, KLConfigurationExportMode.Internal) != original["external-http-ui"]
                    } ?: (externalHTTPController != null && !externalHTTPUI)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-ui", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-ui", sourceValue, null))
                        }
                    }
                }
                if ("external-http-cors" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-cors"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-cors", source, KLConfigurationExportMode.Internal) != original["external-http-cors"]
                    } ?: externalHTTPCORS
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-cors", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-cors", sourceValue, null))
                        }
                    }
                }
                // The default is null, so any non-null URL counts as changed when nothing was
                // loaded.
                if ("external-mcp-server" !in presentKeys && (SOURCE_KEY_ALIASES["external-mcp-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-mcp-server", source, KLConfigurationExportMode.Internal) != original["external-mcp-server"]
                    } ?: (externalMCPServer != null)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-mcp-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-mcp-server", sourceValue, null))
                        }
                    }
                }
                if ("external-mcp-mask-secrets" !in presentKeys && (SOURCE_KEY_ALIASES["external-mcp-mask-secrets"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-mcp-mask-secrets", source, KLConfigurationExportMode.Internal) != original["external-mcp-mask-secrets"]
                    } ?: !externalMCPMaskSecrets
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-mcp-mask-secrets", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-mcp-mask-secrets", sourceValue, null))
                        }
                    }
                }

                // This is evaluated once, whether or not "controller-api" needs a line. The prefix
                // test ignores case, so "com.example" and "COM.example" both count as unchanged,
                // while a value not starting with "com" counts as changed.
                val controllerApiRaw = controllerAPI.startsWith("com", ignoreCase = true)
                if ("controller-api" !in presentKeys && (SOURCE_KEY_ALIASES["controller-api"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-api", source, KLConfigurationExportMode.Internal) != original["controller-api"]
                    } ?: !controllerApiRaw
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-api", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-api", sourceValue, null))
                        }
                    }
                }
                if ("show-error-page-for-reject" !in presentKeys && (SOURCE_KEY_ALIASES["show-error-page-for-reject"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "show-error-page-for-reject", source, KLConfigurationExportMode.Internal) != original["show-error-page-for-reject"]
                    } ?: showErrorPageForReject
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "show-error-page-for-reject", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("show-error-page-for-reject", sourceValue, null))
                        }
                    }
                }
                if ("menu-bar-show-speed" !in presentKeys && (SOURCE_KEY_ALIASES["menu-bar-show-speed"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "menu-bar-show-speed", source, KLConfigurationExportMode.Internal) != original["menu-bar-show-speed"]
                    } ?: showSpeedOnMenubar
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "menu-bar-show-speed", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("menu-bar-show-speed", sourceValue, null))
                        }
                    }
                }
                if ("exclude-simple-hostnames" !in presentKeys && (SOURCE_KEY_ALIASES["exclude-simple-hostnames"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "exclude-simple-hostnames", source, KLConfigurationExportMode.Internal) != original["exclude-simple-hostnames"]
                    } ?: excludeSimpleHostnames
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "exclude-simple-hostnames", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("exclude-simple-hostnames", sourceValue, null))
                        }
                    }
                }
                if ("allow-wifi-access" !in presentKeys && (SOURCE_KEY_ALIASES["allow-wifi-access"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "allow-wifi-access", source, KLConfigurationExportMode.Internal) != original["allow-wifi-access"]
                    } ?: allowWifiAccess
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "allow-wifi-access", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("allow-wifi-access", sourceValue, null))
                        }
                    }
                }
                // This general-section key shares its name with the "replica" section but is
                // backed by recordTraffic, not by any of the replica-section properties.
                if ("replica" !in presentKeys && (SOURCE_KEY_ALIASES["replica"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "replica", source, KLConfigurationExportMode.Internal) != original["replica"]
                    } ?: recordTraffic
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "replica", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("replica", sourceValue, null))
                        }
                    }
                }
                if ("disable-db-record" !in presentKeys && (SOURCE_KEY_ALIASES["disable-db-record"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "disable-db-record", source, KLConfigurationExportMode.Internal) != original["disable-db-record"]
                    } ?: disableDB
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "disable-db-record", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("disable-db-record", sourceValue, null))
                        }
                    }
                }
                if ("sniffing-enabled" !in presentKeys && (SOURCE_KEY_ALIASES["sniffing-enabled"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "sniffing-enabled", source, KLConfigurationExportMode.Internal) != original["sniffing-enabled"]
                    } ?: sniffingEnabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "sniffing-enabled", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("sniffing-enabled", sourceValue, null))
                        }
                    }
                }
                if ("icmp-auto-reply" !in presentKeys && (SOURCE_KEY_ALIASES["icmp-auto-reply"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "icmp-auto-reply", source, KLConfigurationExportMode.Internal) != original["icmp-auto-reply"]
                    } ?: !icmpAutoReply
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "icmp-auto-reply", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("icmp-auto-reply", sourceValue, null))
                        }
                    }
                }
                // This is an exact Double comparison against the same 0.1 literal as the default.
                // The default therefore counts as unchanged, and any other value, such as 0.2,
                // counts as changed.
                if ("sniffing-timeout" !in presentKeys && (SOURCE_KEY_ALIASES["sniffing-timeout"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "sniffing-timeout", source, KLConfigurationExportMode.Internal) != original["sniffing-timeout"]
                    } ?: (sniffingTimeout != 0.1)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "sniffing-timeout", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("sniffing-timeout", sourceValue, null))
                        }
                    }
                }
                if ("interrupt-exist-connections" !in presentKeys && (SOURCE_KEY_ALIASES["interrupt-exist-connections"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "interrupt-exist-connections", source, KLConfigurationExportMode.Internal) != original["interrupt-exist-connections"]
                    } ?: interruptExistConnections
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "interrupt-exist-connections", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("interrupt-exist-connections", sourceValue, null))
                        }
                    }
                }
                // The proxy-chain, test URL, timeout and UDP behaviour keys have no backing
                // property, so they follow the true-fallback rule.
                if ("global-underlying-proxy" !in presentKeys && (SOURCE_KEY_ALIASES["global-underlying-proxy"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "global-underlying-proxy", source, KLConfigurationExportMode.Internal) != original["global-underlying-proxy"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "global-underlying-proxy", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("global-underlying-proxy", sourceValue, null))
                        }
                    }
                }
                if ("close-if-proxy-chain-missing" !in presentKeys && (SOURCE_KEY_ALIASES["close-if-proxy-chain-missing"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "close-if-proxy-chain-missing", source, KLConfigurationExportMode.Internal) != original["close-if-proxy-chain-missing"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "close-if-proxy-chain-missing", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("close-if-proxy-chain-missing", sourceValue, null))
                        }
                    }
                }
                if ("proxy-test-url" !in presentKeys && (SOURCE_KEY_ALIASES["proxy-test-url"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "proxy-test-url", source, KLConfigurationExportMode.Internal) != original["proxy-test-url"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "proxy-test-url", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("proxy-test-url", sourceValue, null))
                        }
                    }
                }
                if ("internet-test-url" !in presentKeys && (SOURCE_KEY_ALIASES["internet-test-url"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "internet-test-url", source, KLConfigurationExportMode.Internal) != original["internet-test-url"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "internet-test-url", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("internet-test-url", sourceValue, null))
                        }
                    }
                }
                if ("test-timeout" !in presentKeys && (SOURCE_KEY_ALIASES["test-timeout"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "test-timeout", source, KLConfigurationExportMode.Internal) != original["test-timeout"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "test-timeout", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("test-timeout", sourceValue, null))
                        }
                    }
                }
                if ("udp-policy-not-supported-behaviour" !in presentKeys && (SOURCE_KEY_ALIASES["udp-policy-not-supported-behaviour"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "udp-policy-not-supported-behaviour", source, KLConfigurationExportMode.Internal) != original["udp-policy-not-supported-behaviour"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "udp-policy-not-supported-behaviour", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("udp-policy-not-supported-behaviour", sourceValue, null))
                        }
                    }
                }
                if ("encrypted-dns-skip-cert-verification" !in presentKeys && (SOURCE_KEY_ALIASES["encrypted-dns-skip-cert-verification"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "encrypted-dns-skip-cert-verification", source, KLConfigurationExportMode.Internal) != original["encrypted-dns-skip-cert-verification"]
                    } ?: encryptedDNSSkipCertVerification
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "encrypted-dns-skip-cert-verification", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("encrypted-dns-skip-cert-verification", sourceValue, null))
                        }
                    }
                }
                if ("block-quic" !in presentKeys && (SOURCE_KEY_ALIASES["block-quic"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "block-quic", source, KLConfigurationExportMode.Internal) != original["block-quic"]
                    } ?: (blockQUIC != KLBlockQUICMode.Off)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "block-quic", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("block-quic", sourceValue, null))
                        }
                    }
                }
                if ("record-backend" !in presentKeys && (SOURCE_KEY_ALIASES["record-backend"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "record-backend", source, KLConfigurationExportMode.Internal) != original["record-backend"]
                    } ?: (recordBackend != "jsonl")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "record-backend", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("record-backend", sourceValue, null))
                        }
                    }
                }
                if ("controller-local-socket" !in presentKeys && (SOURCE_KEY_ALIASES["controller-local-socket"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-local-socket", source, KLConfigurationExportMode.Internal) != original["controller-local-socket"]
                    } ?: controllerLocalSocket
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-local-socket", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-local-socket", sourceValue, null))
                        }
                    }
                }
                if ("controller-local-socket-path" !in presentKeys && (SOURCE_KEY_ALIASES["controller-local-socket-path"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-local-socket-path", source, KLConfigurationExportMode.Internal) != original["controller-local-socket-path"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-local-socket-path", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-local-socket-path", sourceValue, null))
                        }
                    }
                }
                if ("controller-usb" !in presentKeys && (SOURCE_KEY_ALIASES["controller-usb"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-usb", source, KLConfigurationExportMode.Internal) != original["controller-usb"]
                    } ?: controllerUSB
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-usb", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-usb", sourceValue, null))
                        }
                    }
                }
                // 3004 matches the default of controllerUSBPort. For example, 3005 counts as
                // changed.
                if ("controller-usb-port" !in presentKeys && (SOURCE_KEY_ALIASES["controller-usb-port"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-usb-port", source, KLConfigurationExportMode.Internal) != original["controller-usb-port"]
                    } ?: (controllerUSBPort != 3004)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-usb-port", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-usb-port", sourceValue, null))
                        }
                    }
                }
            }

            "mitm" -> {
                // The mitm section uses the short key "enable", backed by mitm_Enabled. Because
                // alias lookup ignores the section, an alias listed under "enable" would also be
                // consulted here.
                if ("enable" !in presentKeys && (SOURCE_KEY_ALIASES["enable"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "enable", source, KLConfigurationExportMode.Internal) != original["enable"]
                    } ?: mitm_Enabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "enable", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("enable", sourceValue, null))
                        }
                    }
                }
                if ("skip-server-cert-verify" !in presentKeys && (SOURCE_KEY_ALIASES["skip-server-cert-verify"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "skip-server-cert-verify", source, KLConfigurationExportMode.Internal) != original["skip-server-cert-verify"]
                    } ?: mitm_SkipCertVerify
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "skip-server-cert-verify", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("skip-server-cert-verify", sourceValue, null))
                        }
                    }
                }
                if ("hostname-disabled" !in presentKeys && (SOURCE_KEY_ALIASES["hostname-disabled"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hostname-disabled", source, KLConfigurationExportMode.Internal) != original["hostname-disabled"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hostname-disabled", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hostname-disabled", sourceValue, null))
                        }
                    }
                }
                if ("h2" !in presentKeys && (SOURCE_KEY_ALIASES["h2"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "h2", source, KLConfigurationExportMode.Internal) != original["h2"]
                    } ?: !mitm_H2Enabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "h2", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("h2", sourceValue, null))
                        }
                    }
                }
                if ("auto-quic-block" !in presentKeys && (SOURCE_KEY_ALIASES["auto-quic-block"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "auto-quic-block", source, KLConfigurationExportMode.Internal) != original["auto-quic-block"]
                    } ?: mitm_AutoQUICBlock
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "auto-quic-block", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("auto-quic-block", sourceValue, null))
                        }
                    }
                }
                // With nothing loaded, the CA file and passphrase keys always count as changed.
                // They are written whenever the source yields a value for the requested mode.
                if ("ca-p12" !in presentKeys && (SOURCE_KEY_ALIASES["ca-p12"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ca-p12", source, KLConfigurationExportMode.Internal) != original["ca-p12"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ca-p12", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ca-p12", sourceValue, null))
                        }
                    }
                }
                if ("ca-passphrase" !in presentKeys && (SOURCE_KEY_ALIASES["ca-passphrase"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ca-passphrase", source, KLConfigurationExportMode.Internal) != original["ca-passphrase"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ca-passphrase", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ca-passphrase", sourceValue, null))
                        }
                    }
                }
                if ("hostname" !in presentKeys && (SOURCE_KEY_ALIASES["hostname"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hostname", source, KLConfigurationExportMode.Internal) != original["hostname"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hostname", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hostname", sourceValue, null))
                        }
                    }
                }
            }

            "replica" -> {
                // All replica-section keys except "keyword-filter" fall back to their own
                // properties, which default to false or "blacklist", so untouched defaults are not
                // written.
                if ("hide-apple-request" !in presentKeys && (SOURCE_KEY_ALIASES["hide-apple-request"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hide-apple-request", source, KLConfigurationExportMode.Internal) != original["hide-apple-request"]
                    } ?: hideAppleRequest
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hide-apple-request", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hide-apple-request", sourceValue, null))
                        }
                    }
                }
                if ("hide-udp" !in presentKeys && (SOURCE_KEY_ALIASES["hide-udp"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hide-udp", source, KLConfigurationExportMode.Internal) != original["hide-udp"]
                    } ?: hideUDP
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hide-udp", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hide-udp", sourceValue, null))
                        }
                    }
                }
                if ("hide-crashlytics-request" !in presentKeys && (SOURCE_KEY_ALIASES["hide-crashlytics-request"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hide-crashlytics-request", source, KLConfigurationExportMode.Internal) != original["hide-crashlytics-request"]
                    } ?: hideCrashlyticsRequest
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hide-crashlytics-request", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hide-crashlytics-request", sourceValue, null))
                        }
                    }
                }
                if ("use-keyword-filter" !in presentKeys && (SOURCE_KEY_ALIASES["use-keyword-filter"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "use-keyword-filter", source, KLConfigurationExportMode.Internal) != original["use-keyword-filter"]
                    } ?: keywordFilter
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "use-keyword-filter", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("use-keyword-filter", sourceValue, null))
                        }
                    }
                }
                // No property backs "keyword-filter", unlike "use-keyword-filter" and
                // "keyword-filter-type", so it follows the true-fallback rule.
                if ("keyword-filter" !in presentKeys && (SOURCE_KEY_ALIASES["keyword-filter"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "keyword-filter", source, KLConfigurationExportMode.Internal) != original["keyword-filter"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "keyword-filter", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("keyword-filter", sourceValue, null))
                        }
                    }
                }
                // "blacklist" matches the default of keywordFilterType and is compared exactly, so
                // "Blacklist" counts as changed.
                if ("keyword-filter-type" !in presentKeys && (SOURCE_KEY_ALIASES["keyword-filter-type"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "keyword-filter-type", source, KLConfigurationExportMode.Internal) != original["keyword-filter-type"]
                    } ?: (keywordFilterType != "blacklist")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "keyword-filter-type", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("keyword-filter-type", sourceValue, null))
                        }
                    }
                }
            }
        }

        // The list is empty when every key is present, unchanged, or has no source value.
        return result
    }

    /**
     * Aliases are looked up by key alone, never by section. An entry therefore applies to a key of
     * that name in every section that checks it.
     */
    companion object {
        // Other source keys that stand for the same setting as the key they are listed under.
        private val SOURCE_KEY_ALIASES: Map<String, List<String>> = emptyMap()
    }

}
