/*
 * Runs the communication listeners as one shared object: a remote TCP listener, a local listener
 * that is either loopback TCP or a Unix-domain socket, and a USB accept loop driven by a
 * replaceable provider. Each listener gets its own single daemon thread, which accepts connections
 * and wraps each one in a KLComServerSession with a password and this object as delegate. Every
 * session goes into one shared list, which the network accept loops cap at 64. Sessions report
 * their end through sessionDidClose. Remote and local state is guarded by lock and USB state by
 * usbLock; terminate releases the USB side first, then the listeners and every open session.
 */
package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.IOException
import java.net.InetAddress
import java.net.ProtocolFamily
import java.net.ServerSocket
import java.net.SocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributes
import java.util.ServiceConfigurationError
import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

object KLComServerManager : KLComServerSessionDelegate {
    /**
     * Written under lock but read without it by the remote password provider and the USB accept
     * thread, so it is volatile to let those threads see the latest value.
     */
    @Volatile
    private var password: String? = null
    /**
     * Set only by startWithAddress and cleared by stopRemoteLocked, both under lock; remoteEnabled
     * and remotePort read it.
     */
    private var remoteServer: ServerSocket? = null
    private var remoteExecutor: ExecutorService? = null
    private var localServer: ServerSocket? = null
    /**
     * At most one of localServer and localUnixServer is set, because startLocalWithSocketPath
     * stops the local side before opening either.
     */
    private var localUnixServer: ServerSocketChannel? = null
    private var localExecutor: ExecutorService? = null
    @Volatile
    private var usbExecutor: ExecutorService? = null
    @Volatile
    private var usbSession: KLComServerSession? = null
    /**
     * Counted down when the current USB session closes or USB accept stops, which releases the
     * accept thread blocked in ended.await().
     */
    @Volatile
    private var usbSessionEnded: CountDownLatch? = null
    /**
     * Compared on the next start to tell whether the same endpoint is already running; the two
     * paths below name files that are deleted on stop.
     */
    private var localSocketPathString: String? = null
    private var localEndpointMarkerPath: Path? = null
    private var localUnixSocketPath: Path? = null
    private val lock = Any()
    /**
     * Accept threads add to this list and sessionDidClose removes from it without holding any
     * lock; the copy-on-write list keeps these concurrent changes consistent.
     */
    private val sessions = CopyOnWriteArrayList<KLComServerSession>()
    private const val LOOPBACK_MARKER_SCHEME = "loopback-marker://"
    private val usbLock = Any()

    var usbProvider: KLComUSBServerProvider = KLLoopbackUSBServerProvider()
    /**
     * installDefaultUSBProvider takes the first provider this yields; resetUSBProvider restores it
     * to ServiceLoader discovery.
     */
    var usbProviderLoader: () -> Sequence<KLComUSBServerProvider> = {
        ServiceLoader.load(KLComUSBServerProvider::class.java).asSequence()
    }

    /**
     * The port getters below return 0 when the matching TCP listener is not running.
     */
    val remoteEnabled: Boolean get() = synchronized(lock) { remoteServer != null }
    val localEnabled: Boolean get() = synchronized(lock) { localServer != null || localUnixServer != null }
    val remotePort: Int get() = synchronized(lock) { remoteServer?.localPort ?: 0 }
    val localPort: Int get() = synchronized(lock) { localServer?.localPort ?: 0 }

    fun resetUSBProvider() {
        synchronized(usbLock) {
            stopUSBAccept()
            usbProvider = KLUnavailableComUSBServerProvider
        }
        usbProviderLoader = {
            ServiceLoader.load(KLComUSBServerProvider::class.java).asSequence()
        }
    }

    /**
     * Falls back to the loopback provider when discovery yields nothing, throws an exception or
     * throws ServiceConfigurationError; any other Error is rethrown.
     */
    fun installDefaultUSBProvider() {
        usbProvider = try {
            usbProviderLoader().firstOrNull() ?: KLLoopbackUSBServerProvider()
        } catch (error: Throwable) {
            if (error is Error && error !is ServiceConfigurationError) throw error
            val level = KLLogLevel.Warning
            // The message lambda is built only when Warning passes the file log level and some log
            // section is enabled; the same check guards every warning in this object.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "COM USB server provider discovery failed: ${KLLogManager.errorSummary(error, 160)}" },
                    level
                )
            }
            KLLoopbackUSBServerProvider()
        }
    }

    fun canStartRemoteWithAddress(
        host: String?,
        port: Int,
        password: String?
    ): Boolean = port >= 0 &&
        (isLoopbackHost(host) || !password.isNullOrEmpty() && password != "ee942d79815e756fa333d8701c7ea10f")

    @Throws(IOException::class)
    fun startWithAddress(
        address: String,
        port: Int,
        password: String?
    ) {
        synchronized(lock) {
            // The old listener is stopped before validation, so a rejected call also leaves remote
            // listening off.
            stopRemoteLocked()
            if (!canStartRemoteWithAddress(address, port, password)) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        {
                            "COM remote listener ${KLLogManager.redactedString(address.ifBlank { "127.0.0.1" }, 120)}:$port rejected; non-loopback listeners require an explicit non-default password"
                        },
                        level
                    )
                }
                return
            }
            this.password = password
            // Backlog 50. An empty address resolves to the loopback interface, which matches
            // isLoopbackHost treating empty as loopback. A bind failure throws after the password
            // has already been stored.
            remoteServer = ServerSocket(port, 50, InetAddress.getByName(address))
            remoteExecutor = acceptLoop(remoteServer!!, "KL.Communication.Remote") {
                // The field is read at each connection instead of capturing the argument, so later
                // writes, such as from startUSBWithPort, apply to the next remote sessions.
                KLComServerManager.password
            }
        }
    }

    fun startLocalWithSocketPath(
        socketPath: String?,
        passwordValue: String?
    ) {
        synchronized(lock) {
            if (localSocketPathString == socketPath && (localServer != null || localUnixServer != null)) {
                // When the same endpoint is already running, nothing restarts and the new password
                // is ignored; only a deleted marker file is rewritten.
                val markerPath = localEndpointMarkerPath ?: return@synchronized
                val port = localServer?.localPort ?: 0
                if (!Files.exists(markerPath) && port in 1..65535) {
                    writeLoopbackMarker(markerPath, port)
                }
                return@synchronized
            }
            if ((localSocketPathString != null && localSocketPathString != socketPath) ||
                localServer != null || localUnixServer != null
            ) stopLocalLocked()
            // A null or empty password becomes the built-in default string.
            val localPassword = passwordValue?.takeIf { it.isNotEmpty() } ?: "ee942d79815e756fa333d8701c7ea10f"
            val markerPath = socketPath?.takeIf { it.startsWith(LOOPBACK_MARKER_SCHEME) }
                ?.removePrefix(LOOPBACK_MARKER_SCHEME)
                ?.takeIf { it.isNotBlank() }
                ?.let { Paths.get(it) }
            val endpoint = socketPath?.removePrefix("socket://")?.removePrefix(LOOPBACK_MARKER_SCHEME)
            val requestedPort = endpoint?.substringAfterLast(":")?.toIntOrNull()
            if (markerPath == null && requestedPort == null && !endpoint.isNullOrBlank()) {
                localUnixSocketPath = Paths.get(endpoint)
                // Removes a stale socket file left at the path, since binding fails when the path
                // already exists.
                prepareUnixSocketPath(localUnixSocketPath!!)
                val server = openUnixServerSocketChannel()
                localUnixServer = server
                try {
                    server.bind(unixSocketAddress(endpoint))
                } catch (error: Exception) {
                    // On bind failure the channel is closed and the field cleared before
                    // rethrowing, so localEnabled stays false.
                    runCatching { server.close() }
                    localUnixServer = null
                    throw error
                }
                localExecutor = acceptUnixLoop(
                    channel = server,
                    name = "KL.Communication.Local.Unix",
                    passwordProvider = { localPassword }
                )
                // Recorded only after a successful start, so the same-endpoint check at the top
                // matches only a running listener.
                localSocketPathString = socketPath
                return@synchronized
            }
            localServer = ServerSocket(requestedPort ?: 0, 50, InetAddress.getByName("127.0.0.1"))
            // A marker that cannot be written makes the listener useless, so it is closed and the
            // call returns quietly with nothing recorded.
            if (markerPath != null && !writeLoopbackMarker(markerPath, localServer!!.localPort)) {
                runCatching { localServer?.close() }
                localServer = null
                return@synchronized
            }
            localExecutor = acceptLoop(localServer!!, "KL.Communication.Local") {
                localPassword
            }
            localSocketPathString = socketPath
            localEndpointMarkerPath = markerPath
        }
    }

    fun startUSBWithPort(
        port: Int,
        passwordValue: String?
    ) {
        synchronized(lock) {
            // A null argument keeps the existing password.
            password = passwordValue ?: password
        }
        synchronized(usbLock) {
            // Ends any previous USB loop first so that only one accept thread runs.
            stopUSBAccept()
            val executor = Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "KL.Communication.USB").apply { isDaemon = true }
            }
            usbExecutor = executor
            try {
                // The executor is passed in so the loop can compare it with usbExecutor and notice
                // when it has been replaced.
                executor.execute { acceptUSBConnections(executor, port) }
            } catch (error: RejectedExecutionException) {
                usbExecutor = null
                executor.shutdownNow()
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "COM USB accept could not start: ${KLLogManager.errorSummary(error, 160)}" },
                        level
                    )
                }
            }
        }
    }

    /**
     * Releasing the latch for the USB session lets the accept thread ask the provider for the next
     * connection.
     */
    override fun sessionDidClose(session: KLComServerSession) {
        sessions.remove(session)
        if (usbSession === session) {
            usbSession = null
            usbSessionEnded?.countDown()
        }
    }

    /**
     * Stops only the remote listener; local and USB listeners and all open sessions keep running.
     */
    fun stop() {
        synchronized(lock) {
            stopRemoteLocked()
        }
    }

    fun terminate() {
        synchronized(usbLock) {
            stopUSBAccept()
        }
        synchronized(lock) {
            stopRemoteLocked()
            stopLocalLocked()
            // Iteration runs over a snapshot of the copy-on-write list, so removals made while
            // sessions close do not disturb it.
            sessions.forEach(KLComServerSession::close)
            sessions.clear()
        }
    }

    private fun acceptLoop(
        server: ServerSocket,
        name: String,
        passwordProvider: () -> String?
    ): ExecutorService {
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }
        executor.execute { runAcceptLoop(server, passwordProvider) }
        return executor
    }

    private fun runAcceptLoop(
        server: ServerSocket,
        passwordProvider: () -> String?
    ) {
        // Closing the server makes accept throw, which breaks the loop; any other accept exception
        // also ends it.
        while (!server.isClosed) {
            try {
                val socket = server.accept()
                if (!admitsAnotherSession()) {
                    runCatching { socket.close() }
                    continue
                }
                // The provider is called for each connection, so the remote loop picks up password
                // changes.
                val session = KLComServerSession(socket, passwordProvider(), this)
                sessions.add(session)
                session.start()
            } catch (_: Exception) {
                break
            }
        }
    }

    /**
     * Handles one USB connection at a time. The provider's start returns a connection, null or an
     * exception; null or an exception ends the loop. After a session starts, the thread waits on
     * the latch until the session closes or USB accept stops, then asks again while its executor
     * is still current.
     */
    private fun acceptUSBConnections(
        executor: ExecutorService,
        port: Int
    ) {
        while (usbExecutor === executor) {
            val connection = try {
                usbProvider.start(port, password, this)
            } catch (error: Exception) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller(
                        { "COM USB provider failed to start: ${KLLogManager.errorSummary(error, 160)}" },
                        level
                    )
                }
                return
            }
            if (connection == null) return
            // USB accept may have been stopped while start was running; the new connection is then
            // discarded.
            if (usbExecutor !== executor) {
                runCatching { connection.close() }
                return
            }

            val ended = CountDownLatch(1)
            val session = KLComServerSession(connection, password, this)
            // The latch is published before usbSession, so sessionDidClose finds it whenever it
            // matches this session.
            usbSessionEnded = ended
            usbSession = session
            sessions.add(session)
            session.start()
            try {
                ended.await()
            } catch (_: InterruptedException) {
                // An interrupt from shutdownNow ends the loop; the interrupt flag is restored for
                // the executor.
                Thread.currentThread().interrupt()
                return
            }
        }
    }

    /**
     * Closing the sockets ends the accept loop. The socket file and marker are deleted so clients
     * do not find a stale endpoint. Open sessions are left running.
     */
    private fun stopLocalLocked() {
        runCatching { localServer?.close() }
        runCatching { localUnixServer?.close() }
        localServer = null
        localUnixServer = null
        localExecutor?.shutdownNow()
        localExecutor = null
        runCatching { localUnixSocketPath?.let { Files.deleteIfExists(it) } }
        runCatching { localEndpointMarkerPath?.let { Files.deleteIfExists(it) } }
        localSocketPathString = null
        localUnixSocketPath = null
        localEndpointMarkerPath = null
    }

    private fun stopRemoteLocked() {
        runCatching { remoteServer?.close() }
        remoteServer = null
        remoteExecutor?.shutdownNow()
        remoteExecutor = null
    }

    /**
     * Clearing usbExecutor first makes the loop condition fail, and counting down the latch wakes
     * a thread waiting on a session. The current session is not closed here. The wait is at most
     * 80 × 25 ms = 2000 ms, calling stop on the provider again between waits.
     */
    private fun stopUSBAccept() {
        val executor = usbExecutor
        usbExecutor = null
        usbSession = null
        usbSessionEnded?.countDown()
        usbSessionEnded = null
        usbProvider.stop()
        if (executor == null) return
        executor.shutdownNow()
        repeat(80) {
            if (executor.awaitTerminationQuietly(25)) return
            usbProvider.stop()
        }
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "COM USB accept did not stop within 2000ms" }, level)
        }
    }

    /**
     * An interrupt counts as finished so that stopUSBAccept stops waiting, and the flag is
     * restored for the caller.
     */
    private fun ExecutorService.awaitTerminationQuietly(timeoutMillis: Long): Boolean = try {
        awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        true
    }

    /**
     * Counts sessions from every listener together. USB connections skip this check but still
     * count toward the 64.
     */
    private fun admitsAnotherSession(): Boolean {
        if (sessions.size < 64) return true
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "COM session refused: 64 sessions are open" }, level)
        }
        return false
    }

    /**
     * Refuses to delete, for example, a directory. Socket files are reported as "other", so they
     * and regular files are deleted. When POSIX attributes cannot be read, the path is deleted
     * without the check.
     */
    @Throws(IOException::class)
    private fun prepareUnixSocketPath(path: Path) {
        if (!Files.exists(path)) return
        val attributes = runCatching {
            Files.readAttributes(path, PosixFileAttributes::class.java)
        }.getOrNull()
        if (attributes != null && !attributes.isRegularFile && !attributes.isOther) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "Refusing to unlink non-socket path" }, level)
            }
            throw IOException("Refusing to unlink non-socket path: $path")
        }
        Files.deleteIfExists(path)
    }

    // Unix domain sockets are reached through reflection so the code still loads on runtimes without them.
    @Throws(IOException::class)
    private fun openUnixServerSocketChannel(): ServerSocketChannel = try {
        // The UNIX family is looked up by name; an unknown entry makes valueOf throw
        // IllegalArgumentException, which is caught below.
        val arguments = arrayOf(enumValue("java.net.StandardProtocolFamily", "UNIX"))
        val parameterTypes = arrayOf<Class<*>>(ProtocolFamily::class.java)
        ServerSocketChannel::class.java.getMethod("open", *parameterTypes)
            .invoke(null, *arguments) as ServerSocketChannel
    } catch (error: ClassNotFoundException) {
        throw IOException("Unix socket requires Java 16+ runtime", error)
    } catch (error: NoSuchMethodException) {
        throw IOException("Unix socket requires Java 16+ runtime", error)
    } catch (error: IllegalArgumentException) {
        throw IOException("Unix socket protocol family is not available", error)
    } catch (error: Exception) {
        throw IOException("Unix socket server open failed: ${error.message}", error)
    }

    @Throws(IOException::class)
    private fun unixSocketAddress(path: String): SocketAddress = try {
        Class.forName("java.net.UnixDomainSocketAddress")
            .getMethod("of", String::class.java)
            .invoke(null, path) as SocketAddress
    } catch (error: ClassNotFoundException) {
        throw IOException("Unix socket requires Java 16+ runtime", error)
    } catch (error: NoSuchMethodException) {
        throw IOException("Unix socket requires Java 16+ runtime", error)
    } catch (error: Exception) {
        throw IOException("Unix socket address creation failed: ${error.message}", error)
    }

    // The cast only satisfies Enum.valueOf's type bound; the enum class itself is resolved at runtime.
    @Suppress("UNCHECKED_CAST")
    @Throws(ClassNotFoundException::class)
    private fun enumValue(className: String, entryName: String): Any =
        java.lang.Enum.valueOf(Class.forName(className) as Class<TimeUnit>, entryName)

    /**
     * Mirrors acceptLoop for the Unix-domain channel.
     */
    private fun acceptUnixLoop(
        channel: ServerSocketChannel,
        name: String,
        passwordProvider: () -> String?
    ): ExecutorService {
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        }
        executor.execute { runUnixAcceptLoop(channel, passwordProvider) }
        return executor
    }

    private fun runUnixAcceptLoop(
        channel: ServerSocketChannel,
        passwordProvider: () -> String?
    ) {
        // Closing the channel makes accept throw, which breaks the loop.
        while (channel.isOpen) {
            try {
                val client = channel.accept()
                if (!admitsAnotherSession()) {
                    runCatching { client.close() }
                    continue
                }
                val session = KLComServerSession(client, passwordProvider(), this)
                sessions.add(session)
                session.start()
            } catch (_: Exception) {
                break
            }
        }
    }

    /**
     * Port 0 means the listener has no bound port, so it is rejected. The port is written to a
     * temporary file in the same directory and then moved over the target, so readers never see a
     * partly written marker. An atomic move is tried first, with a plain replacing move as
     * fallback. Failures are logged and return false.
     */
    private fun writeLoopbackMarker(path: Path, port: Int): Boolean {
        if (port !in 1..65535) return false
        return runCatching {
            val parent = path.toAbsolutePath().parent
                ?: throw IOException("Local communication marker has no parent: $path")
            Files.createDirectories(parent)
            if (Files.exists(path) && Files.isDirectory(path)) {
                throw IOException("Local communication marker path is a directory: $path")
            }
            val temporary = Files.createTempFile(parent, ".${path.fileName}.", ".tmp")
            try {
                Files.writeString(temporary, port.toString())
                runCatching {
                    Files.move(
                        temporary,
                        path,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }.getOrElse {
                    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temporary file no longer exists; this removes it
                // only when writing or moving failed.
                Files.deleteIfExists(temporary)
            }
        }.onFailure { error ->
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Local communication endpoint marker write failed: ${KLLogManager.errorSummary(error, 160)}" },
                    level
                )
            }
        }.isSuccess
    }

    fun isLoopbackHost(host: String?): Boolean {
        // Bracketed IPv6 literals such as "[::1]" are unwrapped first.
        val value = host?.trim().orEmpty().let { raw ->
            if (raw.startsWith("[") && raw.endsWith("]") && raw.length > 2) raw.substring(1, raw.length - 1) else raw
        }
        if (value.isEmpty() || value == "::1" || value.equals("localhost", ignoreCase = true)) return true
        return value.startsWith("127.") && value.split(".").let { octets ->
            octets.size == 4 && octets.all { octet ->
                octet.isNotEmpty() && octet.all(Char::isDigit) && octet.toInt() in 0..255
            }
        }
    }

}
