/*
 * Reports the connection type, Wi-Fi identity, default gateway, DNS servers and a rough cellular
 * generation by calling Android system services through reflection on the supplied context. Every
 * reflective lookup turns a missing member or a thrown exception into null, so absent APIs lead to
 * fallbacks instead of errors. networkType tries the legacy active network info, then the active
 * network's transports, then KLSystemNetwork's own detection. routerIP and dnsServers read the
 * link properties of the best-ranked non-VPN network. Nothing is cached, so ssid, bssid and
 * cellularType repeat the full service lookup through networkType on each call.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Network.KLSystemNetworkType
import java.net.Inet4Address
import java.net.InetAddress
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Android implementation using its system APIs through reflection.
 * Apps provide the receiver of `Context.getSystemService(String)`; only platform-neutral data crosses into KL.
 */
class KLAndroidSystemNetworkProvider(
    private val context: Any,
) : KLSystemNetworkProvider {

    override fun networkType(): KLSystemNetworkType {
        val info = this.activeNetworkInfo()
        if (info != null) {
            // An info object that exists but is not connected returns Unknown at once; the
            // capability and KLSystemNetwork fallbacks are reached only when info is null or its
            // type matches none of the three cases.
            if (callBoolean(info, "isConnected") != true) return KLSystemNetworkType.Unknown
            when (readInt(info, "type")) {
                ANDROID_CONNECTIVITY_TYPE_WIFI -> return KLSystemNetworkType.WiFi
                ANDROID_CONNECTIVITY_TYPE_MOBILE -> return KLSystemNetworkType.Cellular
                ANDROID_CONNECTIVITY_TYPE_ETHERNET -> return KLSystemNetworkType.WiredEthernet
            }
        }
        val capabilities = this.activeNetworkCapabilities()
        if (capabilities != null) {
            // Wi-Fi is tested before ethernet and cellular, so capabilities reporting both Wi-Fi
            // and cellular give WiFi.
            if (callHasTransport(capabilities, ANDROID_TRANSPORT_WIFI) == true) return KLSystemNetworkType.WiFi
            if (callHasTransport(capabilities, ANDROID_TRANSPORT_ETHERNET) == true) return KLSystemNetworkType.WiredEthernet
            if (callHasTransport(capabilities, ANDROID_TRANSPORT_CELLULAR) == true) return KLSystemNetworkType.Cellular
        }
        return KLSystemNetwork.physicalNetworkType()
    }

    override fun isOnWifi(): Boolean = networkType() == KLSystemNetworkType.WiFi

    /**
     * Falls back to KLSystemNetwork's gateway both when the connectivity service is unavailable
     * and when no ranked network yields a default-route gateway.
     */
    override fun routerIP(): String? {
        val manager = systemService("connectivity") ?: return KLSystemNetwork.physicalDefaultGatewayIPv4()
        return bestPhysicalNetworkValue(manager) { network ->
            val properties = invokeWith(manager, "getLinkProperties", network) ?: return@bestPhysicalNetworkValue null
            defaultRouteGateway(properties)
        } ?: KLSystemNetwork.physicalDefaultGatewayIPv4()
    }

    override fun dnsServers(): List<String> {
        val manager = systemService("connectivity") ?: return emptyList()
        return bestPhysicalNetworkValue(manager) { network ->
            val properties = invokeWith(manager, "getLinkProperties", network) ?: return@bestPhysicalNetworkValue null
            // An empty list becomes null so the search moves on to the next ranked network; if
            // none has servers the result is an empty list, with no further fallback.
            dnsServerAddresses(properties).takeIf { it.isNotEmpty() }
        } ?: emptyList()
    }

    override fun ssid(): String? {
        if (!this.isOnWifi()) return null
        val wifiManager = systemService("wifi") ?: return null
        val info = readValue(wifiManager, "connectionInfo") ?: return null
        // Returns null unless networkType is WiFi; quoting and placeholder handling are left to
        // normalizeSSID.
        return KLSystemNetworkManager.normalizeSSID(readValue(info, "SSID") as? String)
    }

    override fun bssid(): String? {
        if (!this.isOnWifi()) return null
        val wifiManager = systemService("wifi") ?: return null
        val info = readValue(wifiManager, "connectionInfo") ?: return null
        val bssid = readValue(info, "BSSID") as? String
        // A blank value or that fixed all-zero address yields null.
        return bssid?.takeIf { !it.isBlank() && it != "02:00:00:00:00:00" }
    }

    override fun cellularType(): String? {
        if (networkType() != KLSystemNetworkType.Cellular) return null
        // The generic "Cellular" label is returned when capabilities are unavailable or lack the
        // cellular transport, which can happen when networkType decided Cellular from the legacy
        // info.
        val capabilities = this.activeNetworkCapabilities() ?: return CELLULAR_GENERATION
        if (callHasTransport(capabilities, ANDROID_TRANSPORT_CELLULAR) != true) return CELLULAR_GENERATION
        // Missing, zero or negative bandwidth also gives the generic label; for example 15000 kbps
        // maps to "3G".
        val kbps = readInt(capabilities, "linkDownstreamBandwidthKbps")?.takeIf { it > 0 }
        return kbps?.let { cellularGenerationForBandwidth(it) } ?: CELLULAR_GENERATION
    }

    /**
     * Only a public getSystemService taking exactly one String is used; the lookup is repeated on
     * every call.
     */
    private fun systemService(name: String): Any? =
        context.javaClass.methods
            .firstOrNull { it.name == "getSystemService" && it.parameterTypes.size == 1 && it.parameterTypes[0] == String::class.java }
            ?.let { method -> runCatching { method.invoke(context, name) }.getOrNull() }

    private fun activeNetworkInfo(): Any? {
        val connectivity = systemService("connectivity") ?: return null
        return readValue(connectivity, "activeNetworkInfo")
    }

    private fun activeNetworkCapabilities(): Any? {
        val connectivity = systemService("connectivity") ?: return null
        val network = readValue(connectivity, "activeNetwork") ?: return null
        // Null when no active network exists or the capabilities call fails.
        return invokeWith(connectivity, "getNetworkCapabilities", network)
    }

    /**
     * Methods are matched only by name and parameter count, so the first one-argument overload
     * found is used whatever its parameter type; a type mismatch throws inside runCatching and
     * yields null.
     */
    private fun invokeWith(target: Any, name: String, argument: Any): Any? =
        target.javaClass.methods
            .firstOrNull { it.name == name && it.parameterTypes.size == 1 }
            ?.let { method -> runCatching { method.invoke(target, argument) }.getOrNull() }

    private fun callBoolean(target: Any, name: String): Boolean? =
        target.javaClass.methods
            .firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
            ?.let { method -> runCatching { method.invoke(target) as? Boolean }.getOrNull() }

    private fun callHasTransport(capabilities: Any, transport: Int): Boolean? =
        capabilities.javaClass.methods
            .firstOrNull { it.name == "hasTransport" && it.parameterTypes.size == 1 }
            ?.let { method -> runCatching { method.invoke(capabilities, transport) as? Boolean }.getOrNull() }

    /**
     * Other Number types are converted with toInt, so a Long outside the Int range is truncated.
     */
    private fun readInt(target: Any, name: String): Int? =
        when (val value = readValue(target, name)) {
            is Int -> value
            is Number -> value.toInt()
            else -> null
        }

    // Tries `name`, `getName` and `isName` accessors first, then a public field called `name`.
    private fun readValue(target: Any, name: String): Any? {
        // For example "connectionInfo" gives "getConnectionInfo" and "isConnectionInfo", while
        // "SSID" stays "SSID" and gives "getSSID".
        val capital = name.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
        }
        for (candidate in listOf(name, "get$capital", "is$capital")) {
            val method = target.javaClass.methods.firstOrNull {
                it.name == candidate && it.parameterTypes.isEmpty()
            } ?: continue
            // The first accessor found ends the search: its result is returned even if it is null
            // or the call failed, and later candidates and the field are not tried.
            return runCatching { method.invoke(target) }.getOrNull()
        }

        // The field is read only when no zero-argument accessor with any of the three names
        // exists.
        return target.javaClass.fields
            .firstOrNull { it.name == name }
            ?.let { field -> runCatching { field.get(target) }.getOrNull() }
    }

    // Picks the value of the highest-ranked non-VPN network: ethernet, then Wi-Fi, then cellular.
    @Suppress("UNCHECKED_CAST")
    private fun <T> bestPhysicalNetworkValue(manager: Any, transform: (Any) -> T?): T? =
        (readValue(manager, "allNetworks") as? Array<Any> ?: emptyArray<Any>()).asIterable()
            .mapNotNull { network ->
                val capabilities = invokeWith(manager, "getNetworkCapabilities", network) ?: return@mapNotNull null
                // Networks with a VPN transport are dropped entirely, as are those whose
                // capabilities cannot be read.
                if (callHasTransport(capabilities, ANDROID_TRANSPORT_VPN) == true) return@mapNotNull null
                // Networks with none of the three transports are kept with rank 0, so they are
                // still tried last.
                val rank = when {
                    callHasTransport(capabilities, ANDROID_TRANSPORT_ETHERNET) == true -> 3
                    callHasTransport(capabilities, ANDROID_TRANSPORT_WIFI) == true -> 2
                    callHasTransport(capabilities, ANDROID_TRANSPORT_CELLULAR) == true -> 1
                    else -> 0
                }
                // The sort is stable, so equal ranks keep allNetworks order; transform runs in
                // rank order until one returns non-null, e.g. an ethernet network without a
                // default route falls through to a Wi-Fi network that has one.
                network to rank
            }
            .sortedByDescending { it.second }
            .firstNotNullOfOrNull { (network, _) -> transform(network) }

    private fun defaultRouteGateway(properties: Any): String? =
        (readValue(properties, "routes") as? Collection<*>).orEmpty().firstNotNullOfOrNull { route ->
            route ?: return@firstNotNullOfOrNull null
            // Only routes reporting true from isDefaultRoute are considered; the first one that
            // yields a gateway wins.
            if (callBoolean(route, "isDefaultRoute") != true) return@firstNotNullOfOrNull null
            val gateway = (readValue(route, "gateway") as? Inet4Address)
                ?.takeUnless { it.isAnyLocalAddress }
            gateway?.hostAddress
        }

    /**
     * Drops wildcard and loopback addresses and blank host strings, then removes duplicates while
     * keeping first-seen order through the LinkedHashSet.
     */
    private fun dnsServerAddresses(properties: Any): List<String> =
        (readValue(properties, "dnsServers") as? Collection<*>).orEmpty()
            .mapNotNull { (it as? InetAddress)
                ?.takeUnless { address -> address.isAnyLocalAddress || address.isLoopbackAddress }
                ?.hostAddress
                ?.takeUnless { host -> host.isBlank() }
            }
            .toCollection(LinkedHashSet())
            .toList()

    private companion object {
        @Deprecated("Use ConnectivityManager.NetworkCallback for OS-signalled path changes.")
        const val ANDROID_CONNECTIVITY_TYPE_MOBILE: Int = 0

        @Deprecated("Use ConnectivityManager.NetworkCallback for OS-signalled path changes.")
        const val ANDROID_CONNECTIVITY_TYPE_WIFI: Int = 1

        @Deprecated("Use ConnectivityManager.NetworkCallback for OS-signalled path changes.")
        const val ANDROID_CONNECTIVITY_TYPE_ETHERNET: Int = 9

        @Deprecated("Use ConnectivityManager.NetworkCallback for OS-signalled path changes.")
        const val ANDROID_TRANSPORT_CELLULAR: Int = 0

        @Deprecated("Use ConnectivityManager.NetworkCallback for OS-signalled path changes.")
        const val ANDROID_TRANSPORT_WIFI: Int = 1

        @Deprecated("Use ConnectivityManager.NetworkCallback for OS-signalled path changes.")
        const val ANDROID_TRANSPORT_ETHERNET: Int = 3

        @Deprecated("Use ConnectivityManager.NetworkCallback for OS-signalled path changes.")
        const val ANDROID_TRANSPORT_VPN: Int = 4
        // Generic label used whenever no bandwidth-based generation can be derived.
        const val CELLULAR_GENERATION: String = "Cellular"

        // Bounds are exclusive upper limits: 499 gives "2G", 500 gives "3G", 299999 gives "LTE"
        // and 300000 gives "5G".
        fun cellularGenerationForBandwidth(kiloBitsPerSecond: Int): String = when {
            kiloBitsPerSecond < 500 -> "2G"
            kiloBitsPerSecond < 21_000 -> "3G"
            kiloBitsPerSecond < 300_000 -> "LTE"
            else -> "5G"
        }
    }
}
