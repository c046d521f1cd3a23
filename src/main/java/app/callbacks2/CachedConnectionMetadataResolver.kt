/*
 * Maps a TCP or UDP connection's endpoints to the owning app's package details, returned as
 * connection metadata. Both resolve methods go through resolveConnection, which checks ports and
 * address sizes, gets an id from lookupConnectionId, then gets package metadata for that id from
 * uidLookup. Results are cached per id until an expiry time, failed lookups included. lock covers
 * only cache access, so concurrent misses may both run the lookups, and the later write wins.
 */
package app.callbacks2

import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadata
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadataResolver
import app.vpn2.LruCache
import app.vpn2.TimedValue
import com.calreza.chute.vpn.ChuteVpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

internal class CachedConnectionMetadataResolver(
    service: ChuteVpnService,
) : KLTUNConnectionMetadataResolver {
    private val lookupConnectionId = VpnCallback(0, service)
    private val uidLookup = VpnServiceCallback(service, 0)
    /**
     * Read as nanoseconds, since expiry times add the nanosecond TTLs below to it.
     */
    private val clock: () -> Long = { NanoTimeSource.NANO_TIME() as Long }
    private val lock = Any()
    /**
     * Keyed by the lookup id; each TimedValue's timestamp holds its expiry time, not its creation
     * time.
     */
    private val cache = LruCache(16, 0.75f, true)

    /**
     * 6 is the IP protocol number for TCP. resolveUdp passes 17 for UDP. A connection with no
     * owner found gets empty metadata.
     */
    override fun resolve(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        ipVersion: Int,
    ): KLTUNConnectionMetadata =
        resolveConnection(
            protocol = 6,
            sourceHost = sourceHost,
            sourcePort = sourcePort,
            destinationHost = destinationHost,
            destinationPort = destinationPort,
            ipVersion = ipVersion,
        ) ?: KLTUNConnectionMetadata()

    /**
     * Unlike resolve, this returns null when the input is rejected or no owner is found.
     */
    override fun resolveUdp(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        ipVersion: Int,
    ): KLTUNConnectionMetadata? =
        resolveConnection(
            protocol = 17,
            sourceHost = sourceHost,
            sourcePort = sourcePort,
            destinationHost = destinationHost,
            destinationPort = destinationPort,
            ipVersion = ipVersion,
        )

    private fun resolveConnection(
        protocol: Int,
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        ipVersion: Int,
    ): KLTUNConnectionMetadata? {
        // Port 0 or anything above 65535 is rejected before any address is parsed.
        if (sourcePort !in 1..65535 || destinationPort !in 1..65535) return null
        // A hostname rather than a literal address is resolved here, and a failure to resolve is
        // thrown to the caller.
        val sourceAddress = InetAddress.getByName(sourceHost)
        val destinationAddress = InetAddress.getByName(destinationHost)
        // A 4-byte address is IPv4 and a 16-byte one IPv6; a mismatch with ipVersion rejects the
        // connection, and other ipVersion values skip both checks.
        if (ipVersion == 4 && (sourceAddress.address.size != 4 || destinationAddress.address.size != 4)) return null
        if (ipVersion == 6 && (sourceAddress.address.size != 16 || destinationAddress.address.size != 16)) return null

        val connectionId = (lookupConnectionId.invoke(
            protocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        ) as Number).toInt()
        // A negative id means no connection was found.
        if (connectionId < 0) return null

        val now = clock()
        val cached = synchronized(lock) {
            val entry = cache[connectionId]
            // An entry has expired once now reaches its stored expiry; comparing by difference
            // keeps this right even if nanosecond values wrap.
            if (entry != null && now - entry.timestamp >= 0L) {
                cache.remove(connectionId)
                null
            } else {
                entry
            }
        }
        // A live cache entry is used even when it records a failed lookup.
        val app = if (cached != null) {
            cached.value
        } else {
            // An empty list gives null, which is cached as a failure just like a null first
            // element.
            val resolved = (uidLookup.invoke(connectionId) as List<*>).firstOrNull() as AndroidTunPackageMetadata?
            // Failed lookups are kept for a shorter time.
            val ttl = if (resolved != null) ENTRY_TTL_NANOS else FAILURE_TTL_NANOS
            synchronized(lock) {
                // Example: with now = 1_000, a hit stores expiry 1_000 + 600_000_000_000 and a
                // miss stores 1_000 + 30_000_000_000.
                cache[connectionId] = TimedValue(resolved, now + ttl)
            }
            resolved
        }

        // The lookup id doubles as processIdentifier, and packageName fills both processName and
        // bundleIdentifier.
        return app?.let {
            KLTUNConnectionMetadata(
                processName = it.packageName,
                processPath = it.sourcePath,
                processIdentifier = connectionId,
                bundleIdentifier = it.packageName,
                displayName = it.label,
            )
        }
    }

    companion object {
        private val ENTRY_TTL_NANOS: Long = TimeUnit.MINUTES.toNanos(10)
        private val FAILURE_TTL_NANOS: Long = TimeUnit.SECONDS.toNanos(30)
    }
}
