/*
 * Holds the details gathered about one proxied socket, with every field volatile so a reader on
 * another thread sees the latest write. Records made through the public constructor take their id
 * from KLProxySocketRecordHelper's counter, while snapshot reuses the same id through the private
 * constructor. Rewrite hits are added only through appendRewriteHit, which locks on the record.
 * toMap and toSummaryMap export the state as string-keyed maps, replacing nulls with "", 0 or
 * false.
 */
package com.CalreZa.KLNEKit.Record

class KLProxySocketRecord private constructor(
    @Volatile var type: KLProxySocketRecordType,
    val id: Int,
) {
    /**
     * Each record built this way consumes the next value of the helper's counter, so ids start at
     * 1 and rise by one per record.
     */
    constructor(type: KLProxySocketRecordType) : this(type, KLProxySocketRecordHelper.socketId)

    @Volatile var serverHost: String? = null
    @Volatile var serverPort: Int? = null
    @Volatile var fromHost: String? = null
    @Volatile var fromPort: Int? = null
    @Volatile var processName: String? = null
    @Volatile var processIdentifier: Int? = null
    @Volatile var processPath: String? = null
    @Volatile var bundleIdentifier: String? = null
    @Volatile var path: String? = null
    @Volatile var host: String? = null
    @Volatile var port: Int? = null
    @Volatile var headerString: String? = null
    @Volatile var headerModified: Boolean? = null
    @Volatile var modifiedHeaderString: String? = null
    @Volatile var responseHeader: String? = null
    @Volatile var responseCode: String? = null
    @Volatile var responseModified: Boolean? = null
    @Volatile var SSLHost: String? = null
    @Volatile var SSLHeaderString: String? = null
    @Volatile var SSLHeaderModified: Boolean? = null
    @Volatile var SSLModifiedHeaderString: String? = null
    @Volatile var SSLResponseHeader: String? = null
    @Volatile var SSLResponseCode: String? = null
    @Volatile var SSLResponseModified: Boolean? = null
    @Volatile var bodyModified: Boolean? = null
    /**
     * Unlike the optional fields above, these two start as false rather than null, so both maps
     * export them without a fallback.
     */
    @Volatile var hasSend: Boolean = false
    @Volatile var hasReceive: Boolean = false

    /** Bounded list of rewrite hits. */
    @Volatile var rewriteHits: List<Map<String, Any?>>? = null
    /**
     * Counts every appended hit, including those dropped by the cap: with limit 2 and three
     * appends, two hits are kept and the count is 3.
     */
    @Volatile var rewriteHitCount: Int = 0

    val serverDescription: String?
        get() {
            val sh = serverHost ?: return null
            val sp = serverPort ?: return null
            return "$sh:$sp"
        }

    /**
     * Built the same way as serverDescription, from fromHost and fromPort.
     */
    val fromDescription: String?
        get() {
            val fh = fromHost ?: return null
            val fp = fromPort ?: return null
            return "$fh:$fp"
        }

    /** Atomic-append a hit, capped by [limit]. Always bumps [rewriteHitCount]. */
    fun appendRewriteHit(hit: Map<String, Any?>, limit: Int) {
        // Volatile fields alone would not make the count increment and the list replacement
        // atomic, so two concurrent appends could otherwise lose one.
        synchronized(this) {
            rewriteHitCount += 1
            val existing = rewriteHits.orEmpty()
            // With a limit of 0 or less, no hit is ever stored, but the count still rises.
            if (existing.size < limit) {
                // Builds a new list and assigns it, so a caller still holding the previous list
                // never sees it change.
                rewriteHits = existing + hit
            }
        }
    }

    /** Copy of the record's current state, without the rewrite hits. */
    internal fun snapshot(): KLProxySocketRecord {
        // The private constructor keeps this record's id, so the copy reports the same socketId;
        // its rewriteHits and rewriteHitCount stay at null and 0.
        val copy = KLProxySocketRecord(type, id)
        copy.serverHost = serverHost
        copy.serverPort = serverPort
        copy.fromHost = fromHost
        copy.fromPort = fromPort
        copy.processName = processName
        copy.processIdentifier = processIdentifier
        copy.processPath = processPath
        copy.bundleIdentifier = bundleIdentifier
        copy.path = path
        copy.host = host
        copy.port = port
        copy.headerString = headerString
        copy.headerModified = headerModified
        copy.modifiedHeaderString = modifiedHeaderString
        copy.responseHeader = responseHeader
        copy.responseCode = responseCode
        copy.responseModified = responseModified
        copy.SSLHost = SSLHost
        copy.SSLHeaderString = SSLHeaderString
        copy.SSLHeaderModified = SSLHeaderModified
        copy.SSLModifiedHeaderString = SSLModifiedHeaderString
        copy.SSLResponseHeader = SSLResponseHeader
        copy.SSLResponseCode = SSLResponseCode
        copy.SSLResponseModified = SSLResponseModified
        copy.bodyModified = bodyModified
        copy.hasSend = hasSend
        copy.hasReceive = hasReceive
        return copy
    }

    /** Full dictionary of the record; rewrite hits are added only when present. */
    fun toMap(): Map<String, Any?> = mapOf(
        "socketId" to id,
        "type" to type.protocolValue,
        "typeString" to type.name,
        "serverHost" to (serverHost ?: ""),
        "serverPort" to (serverPort ?: 0),
        "fromHost" to (fromHost ?: ""),
        "fromPort" to (fromPort ?: 0),
        "processName" to (processName ?: ""),
        "processIdentifier" to (processIdentifier ?: 0),
        "processPath" to (processPath ?: ""),
        "bundleIdentifier" to (bundleIdentifier ?: ""),
        "path" to (path ?: ""),
        "host" to (host ?: ""),
        "port" to (port ?: 0),
        "headerString" to (headerString ?: ""),
        "headerModified" to (headerModified ?: false),
        "modifiedHeaderString" to (modifiedHeaderString ?: ""),
        "responseHeader" to (responseHeader ?: ""),
        "responseCode" to (responseCode ?: ""),
        "responseModified" to (responseModified ?: false),
        "SSLHost" to (SSLHost ?: ""),
        "SSLHeaderString" to (SSLHeaderString ?: ""),
        "SSLHeaderModified" to (SSLHeaderModified ?: false),
        "SSLModifiedHeaderString" to (SSLModifiedHeaderString ?: ""),
        "SSLResponseHeader" to (SSLResponseHeader ?: ""),
        "SSLResponseCode" to (SSLResponseCode ?: ""),
        "SSLResponseModified" to (SSLResponseModified ?: false),
        "bodyModified" to (bodyModified ?: false),
        "hasSend" to hasSend,
        "hasReceive" to hasReceive,
        "serverDescription" to (serverDescription ?: ""),
        "fromDescription" to (fromDescription ?: ""),
    ).let {
        // Reads the list once, so the emptiness check and the exported value refer to the same
        // list even if another thread appends meanwhile.
        val hits = rewriteHits
        // When no hit was stored, both keys are left out, even if rewriteHitCount is above zero
        // because every append went past the limit.
        if (!hits.isNullOrEmpty()) it + mapOf(
            "rewriteHits" to hits,
            "rewriteHitCount" to rewriteHitCount,
        ) else it
    }

    /** Trimmed dictionary without the header, response and SSL fields. */
    fun toSummaryMap(): Map<String, Any?> = mapOf(
        "socketId" to id,
        "type" to type.protocolValue,
        "typeString" to type.name,
        "serverHost" to (serverHost ?: ""),
        "serverPort" to (serverPort ?: 0),
        "fromHost" to (fromHost ?: ""),
        "fromPort" to (fromPort ?: 0),
        "processName" to (processName ?: ""),
        "processIdentifier" to (processIdentifier ?: 0),
        "processPath" to (processPath ?: ""),
        "bundleIdentifier" to (bundleIdentifier ?: ""),
        "path" to (path ?: ""),
        "host" to (host ?: ""),
        "port" to (port ?: 0),
        "bodyModified" to (bodyModified ?: false),
        "hasSend" to hasSend,
        "hasReceive" to hasReceive,
        "serverDescription" to (serverDescription ?: ""),
        "fromDescription" to (fromDescription ?: ""),
    )
}
