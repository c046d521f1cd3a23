/*
 * Gates the engine on a stored license certificate and keeps the engine's view in step.
 * checkLicense verifies the certificate with the device id and caches the accepted one.
 * refreshLicense calls it and notifies the engine when the result or the engine mark disagrees.
 * getDeviceLicenseFlag clears that cache after a failed expiry recheck. The class also builds the
 * shared license store lazily and sends license-server POSTs either directly or through a proxy
 * with credential fallbacks. Verification state lives in the companion, so both instances share
 * it.
 */
package app.license

import android.content.Context
import android.util.Log
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Utils.KLLicenseState
import com.CalreZa.KLNEKit.Utils.KLVerify
import com.CalreZa.KLNEKit.Utils.v_mark
import com.calreza.chute.license.KLNativeUtil
import kotlin.jvm.internal.Ref
import java.io.IOException
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale

/**
 * 引擎授权门：用设备 id 校验已存的证书，把放行状态同步给引擎（[KLVerify] / [KLRunManager]）；
 * 另负责授权存储的装配，以及授权服请求按路由（直连 / 代理）发送。
 */
class LicenseGate {

    /** 授权存储单例，首次使用时以双重检查加锁创建。 */
    fun getStore(context: Context): LicenseRecordCodec {
        val appCtx = context.applicationContext
        val existing = LicenseRecordCodec.instance
        // Fast path without locking. The value is read again inside the lock because another
        // thread may have created the store in the meantime.
        if (existing != null) {
            return existing
        }
        return synchronized(this) {
            var store = LicenseRecordCodec.instance
            if (store == null) {
                // KeyStoreHelper has its own double-checked creation under KeyStoreHelper.lock,
                // so one helper is shared even when it is created from elsewhere.
                var helper = KeyStoreHelper.INSTANCE
                if (helper == null) {
                    synchronized(KeyStoreHelper.lock) {
                        var created = KeyStoreHelper.INSTANCE
                        if (created == null) {
                            created = KeyStoreHelper()
                            KeyStoreHelper.INSTANCE = created
                        }
                        helper = created
                    }
                }
                // Mode 0 is MODE_PRIVATE. The preferences' name comes from the native layer, so
                // they are opened on first read.
                store = LicenseRecordCodec(helper!!) {
                    appCtx.getSharedPreferences(KLNativeUtil.licensePreferencesName(), 0)
                }
                LicenseRecordCodec.instance = store
            }
            store
        }
    }

    /**
     * 按路由发送授权服请求。
     *
     * 直连路由（[route] 为 null）直接 [sendPost]；代理路由经代理发送，失败且认证回调未置位时，
     * 依次用备用代理的每组凭据重试，仍失败则抛出最后一次的 [LicenseIoException]。
     */
    @Throws(LicenseIoException::class)
    fun postWithRoute(url: String, body: String, route: ChuteEngineProxy?, bodyProvider: () -> String?): ChuteLicenseResponse {
        // The direct route uses an 8000 ms connect timeout, and proxied attempts use 15000 ms.
        if (route == null) {
            return sendPost(url, body, Proxy.NO_PROXY, 8000, bodyProvider)
        }
        run {
            val proxy = route
            val authFlag = Ref.IntRef()
            try {
                return ProxyAuthenticator.withProxy(proxy, { authFlag.element = it }) {
                    sendPost(url, body, Proxy(proxy.type, InetSocketAddress(proxy.host, proxy.port)), 15000, bodyProvider)
                }
            } catch (error: LicenseIoException) {
                val primary = proxy.fallback
                val fallbackEngines = proxy.credentials
                // The first error is rethrown when the authenticator callback set the flag, when
                // there is no fallback proxy, or when the route has no credentials.
                if (authFlag.element != 0 || primary == null || fallbackEngines.isEmpty()) {
                    throw error
                }

                var fallbackError: LicenseIoException = error
                // Each credential is tried alone against the fallback proxy's host and port, and
                // the fallback's own fallback is carried along. Example: credentials [a, b] give
                // up to two attempts, a first and then b.
                for (engine in fallbackEngines) {
                    val attemptFlag = Ref.IntRef()
                    try {
                        val engines = listOf(engine)
                        val type = primary.type
                        val host = primary.host
                        val port = primary.port
                        val next = primary.fallback
                        val candidate = ChuteEngineProxy(type, host, port, engines, next)
                        return ProxyAuthenticator.withProxy(candidate, { attemptFlag.element = it }) {
                            sendPost(url, body, Proxy(primary.type, InetSocketAddress(primary.host, primary.port)), 15000, bodyProvider)
                        }
                    } catch (tunnelError: LicenseIoException) {
                        fallbackError = tunnelError
                        // A set flag moves on to the next credential. An unset flag rethrows at
                        // once and skips the remaining credentials.
                        if (attemptFlag.element != 0) {
                            continue
                        }
                        throw tunnelError
                    }
                }
                // Reached only when every credential attempt set its flag, and it carries the last
                // attempt's error.
                throw fallbackError
            }
        }
    }

    /**
     * 直连 POST（form-urlencoded），返回 [ChuteLicenseResponse]（状态码 + 正文）。
     *
     * 连接后向 [bodyProvider] 取替换正文：只有与原正文字节数相同时才发送它，否则发送原正文。
     * 写出阶段的 IO 失败抛出 [LicenseIoException]。
     */
    fun sendPost(
        url: String,
        body: String,
        proxy: Proxy,
        timeoutMs: Int,
        bodyProvider: () -> String?
    ): ChuteLicenseResponse {
        // The streaming length is fixed from the original body before connecting, so a replacement
        // of a different byte size cannot be sent.
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val connection = URL(url).openConnection(proxy) as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = timeoutMs
        connection.readTimeout = 20_000
        connection.doOutput = true
        connection.useCaches = false
        // 固定长度流式：显式 Content-Length，避免默认 chunked。
        connection.setFixedLengthStreamingMode(bodyBytes.size)
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        try {
            val outputStream = try {
                connection.connect()
                // The provider is called once per sendPost call, after connect, so each fallback
                // retry asks it again.
                val replacement = bodyProvider.invoke()
                val bytes = replacement?.toByteArray(Charsets.UTF_8)
                // Example: with an original of 12 bytes, a 12-byte replacement is sent. A 13-byte
                // or null replacement sends the original.
                val bodyToSend = bytes?.takeIf { it.size == bodyBytes.size } ?: bodyBytes
                val stream = connection.outputStream
                stream.write(bodyToSend)
                stream.flush()
                stream
            } catch (e: IOException) {
                throw LicenseIoException(e.message, e)
            }
            outputStream.close()

            val status = connection.responseCode
            val text: String
            // Non-2xx statuses read errorStream, and when that is null the text is empty. Such
            // responses are returned, not thrown.
            if (status in 200..299) {
                text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            }
            return ChuteLicenseResponse(status, text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * 让引擎复查授权是否过期；未通过（复查出错也按未通过）时清掉已验证证书的缓存。
     */
    fun getDeviceLicenseFlag() {
        // An exception from the engine counts as a failed recheck and also clears the cache.
        val recheckOk = runCatching {
            KLVerify.recheckLicenseExpiry()
        }.getOrElse {
            logWarning("The engine could not re-check the licence expiry", it)
            false
        }
        if (!recheckOk) {
            // Clearing verifiedCertificate makes the next checkLicense call go to the engine
            // instead of taking the cached shortcut.
            synchronized(this) { verifiedCertificate = null }
        }
    }

    /**
     * 把最新授权态同步给引擎：仅在首次、或放行结果与引擎标记 / 上次结果不一致时通知引擎。
     */
    @Synchronized
    fun refreshLicense(marker: LicenseState2) {
        // The mark is read before checkLicense, which may reset it to 0. A failed read counts as
        // not set.
        val synced = kotlin.runCatching { v_mark != 0 }
            .getOrElse { false }
        val confirmed = checkLicense(marker)
        // Example: the last result and the new result are both true, but the mark read 0, so the
        // engine is still notified.
        if (lastLicensed == null || confirmed != synced || lastLicensed != confirmed) {
            lastLicensed = confirmed
            runCatching {
                KLRunManager.licenseStateDidChange()
            }.onFailure {
                logWarning("The engine could not apply the licence change", it)
            }
        }
    }

    companion object {

        /**
         * primary and secondary take separate locks in their synchronized methods, yet they share
         * all of the companion's state.
         */
        val primary: LicenseGate = LicenseGate()

        val secondary: LicenseGate = LicenseGate()

        /** 授权服返回的 code → 封禁原因（未知/缺省 → NONE）。 */
        fun parseBlockReason(value: String?): BlockReason {
            // Locale.US keeps the lowercasing independent of the device language. " OTP " maps to
            // OTP, and null or unknown codes give NONE.
            val cleaned = value?.trim()?.lowercase(Locale.US)
            val blockReason = when (cleaned) {
                "otp" -> BlockReason.OTP
                "otp_reset" -> BlockReason.OTP_RESET
                "bind_required" -> BlockReason.BIND_REQUIRED
                else -> BlockReason.NONE
            }
            return blockReason
        }

        @Volatile
        var cache: LicenseSupplier? = null

        /** 校验已存证书，返回引擎门是否放行；不放行时清掉引擎标记。 */
        fun checkLicense(marker: LicenseState2): Boolean {
            // Every closed outcome below clears verifiedCertificate and sets v_mark to 0. That
            // assignment is wrapped so that an engine error cannot block the false return.
            val certificate = marker.certificate.trim()
            if (marker.status != LicenseStatus.PRO) {
                verifiedCertificate = null
                runCatching { v_mark = 0 }
                return false
            }
            if (certificate.isEmpty()) {
                verifiedCertificate = null
                runCatching { v_mark = 0 }
                return false
            }
            val deviceId = DeviceIdentity.deviceIdCache
            if (deviceId == null || deviceId.isBlank()) {
                verifiedCertificate = null
                runCatching { v_mark = 0 }
                logWarning("Engine licence gate stayed closed: this device's id has not been read", null)
                return false
            }

            // 缓存命中：仅当刚验证过同一证书且引擎标记仍开着时才短路。
            if (certificate == verifiedCertificate &&
                kotlin.runCatching { v_mark != 0 }.getOrElse { false }
            ) {
                return true
            }

            val state = runCatching {
                KLVerify.verifyCertificate(
                    certificate,
                    false,
                    null,
                    deviceId,
                    marker.getMaxSeenSeconds(),
                ).state
            }.getOrElse {
                logWarning("Engine licence gate could not verify the stored certificate", it)
                KLLicenseState.INVALID
            }

            val granted = state == KLLicenseState.VALID
            if (granted) {
                verifiedCertificate = certificate
                // A valid result drops any earlier expired record.
                expiredCertificate = null
                return true
            }

            verifiedCertificate = null
            runCatching { v_mark = 0 }
            // EXPIRED remembers the certificate, and INVALID reports it under kernel klnekit_k.
            // Any other state only logs.
            if (state == KLLicenseState.EXPIRED) {
                expiredCertificate = certificate
            }
            if (state == KLLicenseState.INVALID) {
                InvalidCertReporter.report(
                    certificate = certificate,
                    kernel = "klnekit_k",
                    fromServer = false,
                )
            }
            logWarning("Engine licence gate stayed closed: the engine answered $state for the stored certificate", null)

            return false
        }

        /** 写一条告警日志；日志本身出错时忽略。 */
        fun logWarning(message: String, throwable: Throwable?) {
            // Wrapped so that logging can never throw into the license checks that call it.
            runCatching {
                if (throwable == null) {
                    Log.w("ChuteLicense", message)
                } else {
                    Log.w("ChuteLicense", message, throwable)
                }
            }
        }

        /** 最近一次通知引擎时的放行结果。 */
        @Volatile
        var lastLicensed: Boolean? = null

        /** 最近一次校验通过的证书。 */
        @Volatile
        var verifiedCertificate: String? = null

        /** 最近一次被引擎判为过期的证书。 */
        @Volatile
        var expiredCertificate: String? = null
    }
}
