package com.CalreZa.KLNEKit.Network

/**
 * XHTTP 配置模型。
 */
class KLXHTTPConfig private constructor(
    val path: String,                     // 已 normalize: 保证以 / 开头 + / 结尾, 不含 query
    val query: String,                    // e.g. "x-padding=1234" (来自 path 中的 ? 后半段)
    var host: String,                     // Host / SNI; 空时可由 configByResolvingHost 填入
    val mode: KLXHTTPMode,
    val headers: Map<String, String>,     // 用户自定义 HTTP 头
    var useTLS: Boolean,
    var alpn: List<String>,
    val maxEachPostBytes: Int,            // 单包上限 (硬上限 MAX_ALLOWED_POST_BYTES)
    val minPostsIntervalMs: Int,          // posts 之间最小间隔
    val maxBufferedPosts: Int,            // 缓冲 POST 上限
    val paddingMinBytes: Int,             // xPadding 最小字节数 (默认 100)
    val paddingMaxBytes: Int,             // xPadding 最大字节数 (默认 1000)

    // XMUX 连接复用参数, 默认全 0.
    var xmuxMaxConcurrency: Int = 0,
    var xmuxMaxConnections: Int = 0,
    var xmuxMaxReuseTimes: Int = 0,
    var xmuxMaxLifetimeSeconds: Double = 0.0,

    // 下载方向独立的 host:port; 默认 downloadHost 空 / downloadPort 0.
    var downloadHost: String = "",
    var downloadPort: Int = 0,
) {
    /** REALITY 场景下的有效模式: Auto 时 reality 为 true 走 StreamOne, 否则走 PacketUp。 */
    fun resolvedModeForREALITY(reality: Boolean): KLXHTTPMode {
        // An explicit mode always wins; only Auto depends on reality.
        if (mode != KLXHTTPMode.Auto) return mode
        return if (reality) KLXHTTPMode.StreamOne else KLXHTTPMode.PacketUp
    }

    /** host 为空时用解析后的 host 复制一份配置。 */
    fun configByResolvingHost(resolvedHost: String?): KLXHTTPConfig {
        // The same instance comes back unless host is empty and resolvedHost is non-empty, so
        // callers cannot count on a new object.
        if (host.isNotEmpty()) return this    // 已配置, 直接复用
        val newHost = resolvedHost?.takeIf { it.isNotEmpty() } ?: return this
        // Copy so that the original keeps its empty host.
        val copy = this.copy()
        copy.host = newHost
        return copy
    }

    /**
     * Shallow copy: headers and the alpn list are the same references as in the original.
     */
    fun copy(): KLXHTTPConfig = KLXHTTPConfig(
        path, query, host, mode, headers, useTLS, alpn, maxEachPostBytes, minPostsIntervalMs,
        maxBufferedPosts, paddingMinBytes, paddingMaxBytes, xmuxMaxConcurrency, xmuxMaxConnections,
        xmuxMaxReuseTimes, xmuxMaxLifetimeSeconds, downloadHost, downloadPort,
    )

    companion object {
        /** 单 POST 默认字节上限。 */
        const val DEFAULT_MAX_EACH_POST_BYTES = 1_000_000

        /** 单 POST 字节硬上限。 */
        const val MAX_ALLOWED_POST_BYTES = 32 * 1024 * 1024

        /** 默认 POST 间最小间隔 (ms)。 */
        const val DEFAULT_MIN_POSTS_INTERVAL_MS = 30

        /** 默认最大缓冲 POST 数。 */
        const val DEFAULT_MAX_BUFFERED_POSTS = 30

        /** xPadding 默认最小字节数。 */
        const val DEFAULT_PADDING_MIN = 100

        /** xPadding 默认最大字节数。 */
        const val DEFAULT_PADDING_MAX = 1000

        /** 构造配置: 归一化 path, 其余参数缺省时填入默认值。 */
        fun create(path: String?, host: String?, mode: KLXHTTPMode,
                   headers: Map<String, String>?, maxUploadSize: Int, minUploadInterval: Int,
                   paddingRange: String?): KLXHTTPConfig {
            // 拆 path 中嵌入的 query (例 "/foo?ed=2048" -> path="/foo/", query="ed=2048")
            val (cleanPath, embeddedQuery) = splitPath(path)
            // maxUploadSize ≤ 0 gives 1,000,000, and larger values are capped at 33,554,432.
            // minUploadInterval ≤ 0 gives 30. useTLS and alpn start false and empty and can be
            // changed later because they are var.
            val (paddingMin, paddingMax) = parsePaddingSpec(paddingRange)
            return KLXHTTPConfig(
                path = cleanPath,
                query = embeddedQuery,
                host = host ?: "",
                mode = mode,
                headers = headers ?: emptyMap(),
                useTLS = false,
                alpn = emptyList(),
                maxEachPostBytes = if (maxUploadSize > 0) minOf(maxUploadSize, MAX_ALLOWED_POST_BYTES) else DEFAULT_MAX_EACH_POST_BYTES,
                minPostsIntervalMs = if (minUploadInterval > 0) minUploadInterval else DEFAULT_MIN_POSTS_INTERVAL_MS,
                maxBufferedPosts = DEFAULT_MAX_BUFFERED_POSTS,
                paddingMinBytes = paddingMin,
                paddingMaxBytes = paddingMax,
                downloadHost = "",
                downloadPort = 0,
            )
        }

        // Trimmed and case-insensitive. Null or unknown text gives Auto, so stringFromMode output
        // always maps back to the same mode.
        fun modeFromString(raw: String?): KLXHTTPMode = when (raw?.trim()?.lowercase()) {
            "packet-up" -> KLXHTTPMode.PacketUp
            "stream-up" -> KLXHTTPMode.StreamUp
            "stream-one" -> KLXHTTPMode.StreamOne
            else -> KLXHTTPMode.Auto
        }

        fun stringFromMode(mode: KLXHTTPMode): String = when (mode) {
            KLXHTTPMode.PacketUp -> "packet-up"
            KLXHTTPMode.StreamUp -> "stream-up"
            KLXHTTPMode.StreamOne -> "stream-one"
            KLXHTTPMode.Auto -> "auto"
        }

        /**
         * 把 path 字段拆成 (path, query).
         */
        private fun splitPath(raw: String?): Pair<String, String> {
            var p = raw ?: ""
            // Null or empty becomes "/".
            if (p.isEmpty()) p = "/"
            val qIdx = p.indexOf('?')
            // Split at the first '?'; any later '?' stays in the query. Example: "foo?a=1" gives
            // ("/foo/", "a=1"), and "?x=1" gives ("/", "x=1").
            val query = if (qIdx >= 0) p.substring(qIdx + 1) else ""
            val pathOnly = if (qIdx >= 0) p.substring(0, qIdx) else p
            // 归一化: 必须以 / 开头, 末尾必须以 / 结尾
            val normalized = if (!pathOnly.startsWith("/")) "/$pathOnly" else pathOnly
            val withTrailing = if (!normalized.endsWith("/")) "$normalized/" else normalized
            return withTrailing to query
        }

        /**
         * 解析 padding 规格, 形如 "100-1000" 或 "200" (单值对称).
         * 返回 (min, max). null 或解析失败走默认 (100, 1000).
         */
        private fun parsePaddingSpec(raw: String?): Pair<Int, Int> {
            val s = raw?.trim() ?: ""
            if (s.isEmpty()) return DEFAULT_PADDING_MIN to DEFAULT_PADDING_MAX
            // A leading '-' gives an empty first part and falls back to the default. Examples:
            // "200" gives (200, 200), "0-50" gives (0, 50), "0" and "300-100" give (100, 1000). A
            // single value must be > 0, but a range minimum may be 0.
            val parts = s.split("-")
            return when (parts.size) {
                1 -> {
                    val v = parts[0].toIntOrNull()
                    if (v != null && v > 0) v to v else DEFAULT_PADDING_MIN to DEFAULT_PADDING_MAX
                }
                2 -> {
                    val a = parts[0].toIntOrNull()
                    val b = parts[1].toIntOrNull()
                    if (a != null && b != null && a >= 0 && b > 0 && b >= a) a to b
                    else DEFAULT_PADDING_MIN to DEFAULT_PADDING_MAX
                }
                else -> DEFAULT_PADDING_MIN to DEFAULT_PADDING_MAX
            }
        }
    }
}
