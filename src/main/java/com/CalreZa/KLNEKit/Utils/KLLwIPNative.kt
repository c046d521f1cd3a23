/*
 * Wraps a native lwIP bridge library, loaded through JNA, behind KLLwIPTunNative. It finds the
 * library file for the current platform and sends every native call through KLLwIPEventLoop.sync.
 * The loader gets two lambdas. One resolves a path: the Android directory first, then a bundled
 * desktop build searched upward from the working directory and from the code source. The other
 * loads the library from that path, or by bare name when there is none. Each method wraps its call
 * in runCatching and turns a thrown failure into a fixed value such as -1, false, a default object
 * or a failed Result. The object keeps three pieces of shared state: the last input error, a count
 * of thrown input calls and the time of the last coordinated tick.
 */
package com.CalreZa.KLNEKit.Utils

import com.sun.jna.Native

import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object KLLwIPNative : KLLwIPTunNative {
    /**
     * The first lambda turns the configured Android directory into a library path, or null. The
     * second loads from that path when there is one and otherwise falls back to the bare library
     * name.
     */
    private val libraryLoader =
        KLLwIPNativeLibraryLoader<KLLwIPLibrary>(
            { androidLibraryDir -> lwipLibraryPath(androidLibraryDir) },
            { libraryPath ->
                if (libraryPath != null) {
                    Native.load(libraryPath, KLLwIPLibrary::class.java)
                } else {
                    // With a bare name, JNA looks the library up on its own search path and adds
                    // the platform's own prefix and suffix.
                    Native.load("lwip_bridge", KLLwIPLibrary::class.java)
                }
            },
        )

    /**
     * Set by inputPacket when the length is bad or the native call throws. Cleared by any
     * inputPacket call that returns, and by a startTUN that returns 0.
     */
    private val lastInputErrorRef = AtomicReference<String?>(null)
    /**
     * Counts only inputPacket calls that threw, not negative codes returned by the bridge.
     * diagnostics reports it even when the native diagnostics call itself throws.
     */
    private val inputJnaFailures = AtomicLong(0)
    /**
     * Zero means no coordinated tick has run yet, so the first call to coordinatedTimerTick always
     * ticks.
     */
    private val lastCoordinatedTimerTickNanos = AtomicLong(0L)

    private const val COORDINATED_TIMER_MIN_INTERVAL_NANOS = 200_000_000L

    private fun library(): KLLwIPLibrary = libraryLoader.library()

    // Every native call runs on the lwIP event loop; traffic calls also mark the loop as active.
    private fun <T> nativeCall(
        noteActivity: Boolean = false,
        block: (KLLwIPLibrary) -> T,
    ): T =
        KLLwIPEventLoop.sync {
            if (noteActivity) {
                KLLwIPEventLoop.noteActivity()
            }
            block(library())
        }

    // Prefers the configured Android library directory, then a bundled desktop build.
    private fun lwipLibraryPath(androidLibraryDir: String?): String? {
        // A non-null Android path is used as it is; this code does not check that the file exists.
        androidLibraryPath(androidLibraryDir)?.let { return it }
        val relativePath =
            bundledLibraryRelativePath(System.getProperty("os.name"), System.getProperty("os.arch")) ?: return null
        // Takes the first readable candidate in search order. If there is none, it returns null
        // and the loader falls back to the bare name.
        return nativeLibraryCandidates(relativePath).firstOrNull()?.absolutePath
    }

    fun configureAndroidNativeLibraryDir(path: String?) {
        libraryLoader.configureAndroidNativeLibraryDir(path)
    }

    /**
     * Returns a path only on an Android runtime (java.vendor contains "Android") with a non-blank
     * directory. Trailing slashes are trimmed, so "/data/lib/arm64/" becomes
     * "/data/lib/arm64/liblwip_bridge.so".
     */
    internal fun androidLibraryPath(
        path: String?,
        javaVendor: String = System.getProperty("java.vendor") ?: "",
    ): String? {
        if (!javaVendor.contains("Android", ignoreCase = true)) return null
        val directory = path?.takeIf(String::isNotBlank)?.trimEnd('/') ?: return null
        return "$directory/liblwip_bridge.so"
    }

    /**
     * The order of the cases matters: each arm64 check comes before the generic case for its OS,
     * and any other Linux arch falls to linux-amd64. For example, "Mac OS X" with "aarch64" gives
     * "macos-arm64/liblwip_bridge.dylib". The result is null on Android or on an unmatched OS.
     */
    internal fun bundledLibraryRelativePath(
        osName: String,
        archName: String,
        javaVendor: String = System.getProperty("java.vendor") ?: "",
    ): String? {
        if (javaVendor.contains("Android", ignoreCase = true)) return null
        val os = osName.lowercase(Locale.ROOT)
        val arch = archName.lowercase(Locale.ROOT)
        val platform =
            when {
                os.contains("mac") && (arch == "aarch64" || arch == "arm64") -> "macos-arm64"
                os.contains("mac") -> "macos-x86_64"
                os.contains("linux") && (arch == "aarch64" || arch == "arm64") -> "linux-arm64"
                os.contains("linux") -> "linux-amd64"
                os.contains("win") -> "windows-amd64"
                else -> return null
            }
        // The extension repeats the OS tests in the same order, so it always matches the platform
        // chosen above.
        val extension =
            when {
                os.contains("mac") -> "dylib"
                os.contains("linux") -> "so"
                os.contains("win") -> "dll"
                else -> return null
            }
        return "$platform/liblwip_bridge.$extension"
    }

    /**
     * Walks from the working directory up to the root, then from the code source directory up to
     * the root, and tries two locations at each level. For "linux-amd64/liblwip_bridge.so" from
     * /work/app it checks /work/app/libs/native/lwip/linux-amd64/liblwip_bridge.so, then
     * /work/app/KLNEKit-K/libs/native/lwip/..., then /work/libs/native/lwip/..., and so on. Files
     * keep the order in which they were first found.
     */
    internal fun nativeLibraryCandidates(
        relativePath: String,
        workingDirectory: File = File(System.getProperty("user.dir")),
        codeSourceLocation: File? = codeSourceLocation(),
    ): List<File> {
        val output = mutableListOf<File>()
        val seen = linkedSetOf<String>()

        fun addIfUsable(file: File) {
            // Only files that exist and can be read are kept. Canonicalizing can throw, so the
            // absolute path is used instead, and the seen set removes the same file reached
            // through both walks.
            if (!file.exists() || !file.canRead()) return
            runCatching { file.canonicalFile }.getOrElse { file.absoluteFile }.also { candidate ->
                if (seen.add(candidate.absolutePath)) output.add(candidate)
            }
        }

        fun addFromRoot(root: File) {
            addIfUsable(File(root, "libs/native/lwip/$relativePath"))
            addIfUsable(File(root, "KLNEKit-K/libs/native/lwip/$relativePath"))
        }

        for (directory in workingDirectory.ancestorDirectories()) {
            addFromRoot(directory)
        }

        // The code source may be a jar file, in which case the search starts in its directory, or
        // a classes directory, which is used as it is.
        val codeSourceDirectory =
            codeSourceLocation?.let { source ->
                if (source.isFile) source.parentFile else source
            }
        codeSourceDirectory?.ancestorDirectories()?.forEach { directory ->
            addFromRoot(directory)
        }
        return output
    }

    /**
     * Going through URI decodes percent-encoded characters such as spaces. If that fails, the raw
     * URL path is used. The result is null when there is no protection domain, code source or
     * location.
     */
    private fun codeSourceLocation(): File? =
        KLLwIPNative::class.java.protectionDomain
            ?.codeSource
            ?.location
            ?.let { location ->
                runCatching { File(URI(location.toString())) }
                    .recoverCatching { File(location.path) }
                    .getOrNull()
            }

    /**
     * Yields the absolute directory itself first, then each parent. The sequence ends at the
     * filesystem root, whose parentFile is null.
     */
    private fun File.ancestorDirectories(): Sequence<File> =
        generateSequence(absoluteFile) { it.parentFile }

    override val isAvailable: Boolean get() = libraryLoader.isAvailable()

    override val lastError: String? get() = libraryLoader.lastError

    override val lastInputError: String? get() = lastInputErrorRef.get()

    /**
     * Returns -1 when the native call throws, which includes a library that failed to load.
     */
    override fun init(): Int =
        runCatching { nativeCall { it.lwip_bridge_init() } }.getOrDefault(-1)

    override fun deinit() {
        runCatching { nativeCall { it.lwip_bridge_deinit() } }
    }

    override fun timerTick() {
        runCatching { nativeCall { it.lwip_bridge_timer_tick() } }
    }

    /**
     * Lets at most one tick through per 200 ms window, shared by all threads. For example, if the
     * last tick was at 1.00 s, a call at 1.15 s returns without ticking, while a call at 1.25 s
     * wins the compareAndSet and ticks. A losing compareAndSet reads the value again, usually
     * finds it too recent and returns. Because now is taken before the loop, a value written later
     * by another thread gives a negative difference, which also returns.
     */
    override fun coordinatedTimerTick() {
        val now = System.nanoTime()
        while (true) {
            val last = lastCoordinatedTimerTickNanos.get()
            if (last != 0L && now - last < COORDINATED_TIMER_MIN_INTERVAL_NANOS) return
            if (lastCoordinatedTimerTickNanos.compareAndSet(last, now)) break
        }
        timerTick()
    }

    override fun startTUN(
        ipv4Addr: String,
        ipv4Netmask: String,
        ipv6Enabled: Boolean,
        ipv6Address: String?,
    ): Int {
        val result =
            runCatching {
                // The bridge takes the IPv6 switch as an int, 1 or 0.
                nativeCall { it.lwip_bridge_start_tun(ipv4Addr, ipv4Netmask, if (ipv6Enabled) 1 else 0, ipv6Address) }
            }.getOrDefault(-1)
        // Only 0 counts as success. It resets the input error state so that errors from an earlier
        // session are not reported again.
        if (result == 0) {
            lastInputErrorRef.set(null)
            inputJnaFailures.set(0)
        }
        return result
    }

    override fun stopTUN() { runCatching { nativeCall { it.lwip_bridge_stop_tun() } } }

    // Clearing the descriptor (null) reports -2 from the bridge, which counts as success here.
    override fun setTunFileDescriptor(descriptorOrNull: Int?): Int =
        runCatching { nativeCall { it.lwip_bridge_set_tun_fd(descriptorOrNull ?: -1) } }
            .map { result -> if (descriptorOrNull == null && result == -2) 0 else result }
            .getOrDefault(-1)

    override fun inputPacket(data: ByteArray, length: Int): Int {
        // The length is checked before the native call so the bridge never reads past the array.
        // Both -1002 and -1099 are produced here, not by the bridge.
        if (length < 0 || length > data.size) {
            lastInputErrorRef.set("invalid input length $length for byte array size ${data.size}")
            return -1002
        }
        return runCatching {
            // Any return value clears the last error, including a negative one from the bridge;
            // only a thrown invocation records one.
            nativeCall(true) { it.lwip_bridge_input_packet(data, length) }.also {
                lastInputErrorRef.set(null)
            }
        }.getOrElse { throwable ->
            inputJnaFailures.incrementAndGet()
            lastInputErrorRef.set(
                "${throwable.javaClass.name}: ${throwable.message ?: "native invocation failed"}",
            )
            -1099
        }
    }

    /**
     * This overload sends no generation. The override below passes expectedGeneration to the
     * bridge's _generation entry point, and the other TCP operations are paired the same way.
     */
    fun tcpWrite(pcbHandle: Int, data: ByteArray, length: Int): Int =
        runCatching { nativeCall(true) { it.lwip_bridge_tcp_write(pcbHandle, data, length) } }.getOrDefault(-1)

    override fun tcpWrite(
        pcbHandle: Int,
        expectedGeneration: Int,
        data: ByteArray,
        length: Int,
    ): Int =
        runCatching {
            nativeCall(true) { it.lwip_bridge_tcp_write_generation(pcbHandle, expectedGeneration, data, length) }
        }.getOrDefault(-1)

    /**
     * tcpOutput and tcpReadAck do not mark loop activity, unlike write, close and abort.
     */
    fun tcpOutput(pcbHandle: Int): Int =
        runCatching { nativeCall { it.lwip_bridge_tcp_output(pcbHandle) } }.getOrDefault(-1)

    fun tcpOutput(
        pcbHandle: Int,
        expectedGeneration: Int,
    ): Int =
        runCatching { nativeCall { it.lwip_bridge_tcp_output_generation(pcbHandle, expectedGeneration) } }
            .getOrDefault(-1)

    fun tcpReadAck(pcbHandle: Int, acknowledgedBytes: Int): Int =
        runCatching { nativeCall { it.lwip_bridge_tcp_read_ack(pcbHandle, acknowledgedBytes) } }.getOrDefault(-1)

    override fun tcpReadAck(
        pcbHandle: Int,
        expectedGeneration: Int,
        acknowledgedBytes: Int,
    ): Int =
        runCatching {
            nativeCall { it.lwip_bridge_tcp_read_ack_generation(pcbHandle, expectedGeneration, acknowledgedBytes) }
        }.getOrDefault(-1)

    fun tcpClose(pcbHandle: Int): Int =
        runCatching { nativeCall(true) { it.lwip_bridge_tcp_close(pcbHandle) } }.getOrDefault(-1)

    override fun tcpClose(
        pcbHandle: Int,
        expectedGeneration: Int,
    ): Int =
        runCatching { nativeCall(true) { it.lwip_bridge_tcp_close_generation(pcbHandle, expectedGeneration) } }
            .getOrDefault(-1)

    fun tcpAbort(pcbHandle: Int): Int =
        runCatching { nativeCall(true) { it.lwip_bridge_tcp_abort(pcbHandle) } }.getOrDefault(-1)

    override fun tcpAbort(
        pcbHandle: Int,
        expectedGeneration: Int,
    ): Int =
        runCatching { nativeCall(true) { it.lwip_bridge_tcp_abort_generation(pcbHandle, expectedGeneration) } }
            .getOrDefault(-1)

    /**
     * Failures are swallowed here. JNA keeps a native callback alive only while its Java object is
     * strongly reachable, so callers must hold the callback objects for as long as they are
     * registered.
     */
    override fun setOutputCallback(callback: LwipOutputCallback?) { runCatching { nativeCall { it.lwip_bridge_set_output_callback(callback) } } }

    override fun setTCPCallbacks(
        onOpen: LwipTCPOpenCallback?,
        onData: LwipTCPDataCallback?,
        onClose: LwipTCPCloseCallback?,
    ) { runCatching { nativeCall { it.lwip_bridge_set_tcp_callbacks(onOpen, onData, onClose) } } }

    override fun setTCPWriteCallback(callback: LwipTCPWriteCompleteCallback?) {
        runCatching { nativeCall { it.lwip_bridge_set_tcp_write_callback(callback) } }
    }

    /**
     * These setters return the Result so callers can see a failure, unlike the override setters
     * above.
     */
    fun setUDPCallback(callback: LwipUDPPacketCallback?): Result<Unit> =
        runCatching { nativeCall { it.lwip_bridge_set_udp_callback(callback) } }

    fun setContextTCPWriteCallback(callback: LwipContextTCPWriteCompleteCallback?): Result<Unit> =
        runCatching { nativeCall { it.lwip_bridge_set_context_tcp_write_callback(callback) } }

    fun setContextCallbacks(
        outputCallback: LwipContextOutputCallback?,
        tcpOpenCallback: LwipContextTCPOpenCallback?,
        tcpDataCallback: LwipContextTCPDataCallback?,
        tcpCloseCallback: LwipContextTCPCloseCallback?,
    ): Result<Unit> =
        runCatching {
            nativeCall {
                it.lwip_bridge_set_context_callbacks(
                    outputCallback,
                    tcpOpenCallback,
                    tcpDataCallback,
                    tcpCloseCallback,
                )
            }
        }

    /**
     * The returned context id is what destroyContext, contextInputPacket, contextTCPConnect and
     * udpSend take as contextId; -1 means the call threw.
     */
    fun createContext(
        ipv4Addr: String,
        ipv4Netmask: String,
        ipv6Enabled: Boolean,
        ipv6Address: String?,
    ): Int =
        runCatching {
            nativeCall {
                it.lwip_bridge_context_create(
                    ipv4Addr,
                    ipv4Netmask,
                    if (ipv6Enabled) 1 else 0,
                    ipv6Address,
                )
            }
        }.getOrDefault(-1)

    fun destroyContext(contextId: Int): Int =
        runCatching { nativeCall { it.lwip_bridge_context_destroy(contextId) } }.getOrDefault(-1)

    fun contextInputPacket(
        contextId: Int,
        data: ByteArray,
        length: Int,
    ): Int =
        runCatching { nativeCall(true) { it.lwip_bridge_context_input_packet(contextId, data, length) } }
            .getOrDefault(-1)

    fun contextTCPConnect(
        contextId: Int,
        srcAddr: String,
        srcPort: Int,
        dstAddr: String,
        dstPort: Int,
        pcbHandle: Int,
    ): Int =
        runCatching {
            nativeCall(true) {
                it.lwip_bridge_context_tcp_connect(
                    contextId,
                    srcAddr,
                    srcPort,
                    dstAddr,
                    dstPort,
                    pcbHandle,
                )
            }
        }.getOrDefault(-1)

    fun tcpConnect(
        srcAddr: String,
        srcPort: Int,
        dstAddr: String,
        dstPort: Int,
        pcbHandle: Int,
    ): Int =
        runCatching { nativeCall(true) { it.lwip_bridge_tcp_connect(srcAddr, srcPort, dstAddr, dstPort, pcbHandle) } }
            .getOrDefault(-1)

    /**
     * udpSend does not mark loop activity, unlike contextInputPacket and the TCP connect calls.
     */
    fun udpSend(
        srcAddr: String,
        srcPort: Int,
        dstAddr: String,
        dstPort: Int,
        data: ByteArray,
        length: Int,
        contextId: Int,
    ): Int =
        runCatching {
            nativeCall {
                it.lwip_bridge_udp_send(
                    srcAddr,
                    srcPort,
                    dstAddr,
                    dstPort,
                    data,
                    length,
                    contextId,
                )
            }
        }.getOrDefault(-1)

    override fun diagnostics(): KLLwIPDiagnostics =
        runCatching {
            // The bridge fills this structure. A non-zero status gives a default
            // KLLwIPDiagnostics, and a thrown call gives a default that carries only the local JNA
            // failure count.
            val diag = NativeLwIPDiagnostics()
            if (nativeCall { it.lwip_bridge_get_diagnostics(diag) } != 0) return@runCatching KLLwIPDiagnostics()
            KLLwIPDiagnostics(
                activeTcpConnections = diag.active_tcp_connections,
                pendingTcpWriteBytes = diag.pending_tcp_write_bytes,
                pendingTcpReadBytes = diag.pending_tcp_read_bytes,
                tcpWriteOk = diag.tcp_write_ok,
                tcpWriteRejected = diag.tcp_write_rejected,
                udpPacketsIn = diag.udp_packets_in,
                udpPacketsOut = diag.udp_packets_out,
                droppedPackets = diag.dropped_packets,
                invalidPackets = diag.invalid_packets,
                udpDroppedNoCallback = diag.udp_dropped_no_callback,
                inputPacketsOk = diag.input_packets_ok,
                inputNotRunning = diag.input_not_running,
                inputInvalidPackets = diag.input_invalid_packets,
                inputUnsupportedPackets = diag.input_unsupported_packets,
                inputAllocationFailures = diag.input_allocation_failures,
                inputCopyFailures = diag.input_copy_failures,
                inputStackErrors = diag.input_stack_errors,
                inputJnaFailures = inputJnaFailures.get(),
                directTunOutputPackets = diag.direct_tun_output_packets,
                directTunOutputBytes = diag.direct_tun_output_bytes,
                directTunWriteFailures = diag.direct_tun_write_failures,
            )
        }.getOrDefault(
            KLLwIPDiagnostics(
                inputJnaFailures = inputJnaFailures.get(),
            ),
        )

    override fun tcpProfile(): KLLwIPTunTcpProfile =
        runCatching {
            val profile = NativeLwIPTunTcpProfile()
            // A non-zero status gives the default profile. Each field passes through
            // KLLwIPNativeKt.toUnsignedLong and is given to the constructor in positional order.
            if (nativeCall { it.lwip_bridge_get_tun_tcp_profile(profile) } != 0) return@runCatching KLLwIPTunTcpProfile()
            KLLwIPTunTcpProfile(
                KLLwIPNativeKt.toUnsignedLong(profile.listener_rcv_wnd_max),
                KLLwIPNativeKt.toUnsignedLong(profile.listener_snd_buf_max),
                KLLwIPNativeKt.toUnsignedLong(profile.listener_option_flags),
                KLLwIPNativeKt.toUnsignedLong(profile.active_window_scale_count),
                KLLwIPNativeKt.toUnsignedLong(profile.active_sack_count),
            )
        }.getOrDefault(KLLwIPTunTcpProfile())

    /**
     * Only a return value of exactly 1 counts as running; any other value, or a thrown call, gives
     * false.
     */
    fun isRunning(): Boolean =
        runCatching { nativeCall { it.lwip_bridge_is_running() } == 1 }.getOrDefault(false)
}
