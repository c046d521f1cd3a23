/*
 * Arms TCP Fast Open on a client socket before it connects, by setting TCP_FASTOPEN_CONNECT
 * through a platform-specific Enabler. enable() uses the test enabler when one is set, or else the
 * platform enabler chosen once on first use: reflected Android framework calls on Android, or JNA
 * libc setsockopt on Linux. A failure arrives as KLTCPFastOpenUnavailableException, and its
 * permanent flag decides whether the shared latch stops later dials from trying again. The success
 * notice is logged once, and each distinct failure reason is logged once, up to 16.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.sun.jna.Function
import com.sun.jna.LastErrorException
import com.sun.jna.NativeLibrary
import java.io.Closeable
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.Socket
import java.nio.channels.SocketChannel
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object KLTCPFastOpen {

    /**
     * Arm the descriptor behind [socket] for TCP Fast Open before it connects. [channel] is the
     * socket's underlying channel, or null when the dial has no NIO channel to take a descriptor
     * from. Returns true when the option is armed; false means the connect proceeds normally.
     */
    fun enable(socket: Socket, channel: SocketChannel?): Boolean {
        val testEnabler = enablerForTesting
        // The latch is ignored while a test enabler is installed, so tests always reach their
        // enabler.
        if (testEnabler == null && permanentlyUnavailable) return false

        val enabler = testEnabler ?: defaultPlatformEnabler
        // No binding exists for this OS, so the latch is set and later calls return false at once.
        if (enabler == null) {
            permanentlyUnavailable = true
            logUnavailable("this platform (${osName()}) has no Fast Open option a java.nio dial can use")
            return false
        }

        return try {
            enabler.enable(socket, channel)
            // compareAndSet lets only the first successful arm across all threads log the notice.
            if (loggedEnabled.compareAndSet(false, true)) {
                val level = KLLogLevel.Notify
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ "TCP Fast Open armed for tfo=true dials (TCP_FASTOPEN_CONNECT)" }, level)
                }
            }
            true
        } catch (failure: KLTCPFastOpenUnavailableException) {
            // Only permanent failures from the real enabler set the latch, so a transient one such
            // as a missing descriptor lets the next dial retry.
            if (failure.permanent && testEnabler == null) permanentlyUnavailable = true
            logUnavailable(failure.message.orEmpty())
            false
        } catch (throwable: Throwable) {
            // VirtualMachineError such as OutOfMemoryError propagates, while any other unexpected
            // error counts as permanent for the real enabler.
            if (throwable is VirtualMachineError) throw throwable
            if (testEnabler == null) permanentlyUnavailable = true
            logUnavailable("${throwable.javaClass.simpleName}: ${throwable.message}")
            false
        }
    }

    internal interface Enabler {
        @Throws(KLTCPFastOpenUnavailableException::class)
        fun enable(socket: Socket, channel: SocketChannel?)
    }

    /**
     * Test seam: replaces the platform enabler so the availability decision runs without the OS.
     * Pair with [resetForTesting] to put the real OS back.
     */
    @Volatile
    internal var enablerForTesting: Enabler? = null

    /**
     * This is evaluated at most once, and only when enable() runs without a test enabler.
     */
    private val defaultPlatformEnabler: Enabler? by lazy {
        platformEnabler(osName(), isAndroidRuntime())
    }

    @Volatile
    private var permanentlyUnavailable = false

    private val loggedReasons: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val loggedEnabled = AtomicBoolean(false)

    private const val MAX_LOGGED_REASONS = 16

    /**
     * Pick the binding for the running platform: the Android framework binding on Android, the
     * Linux libc setsockopt binding on Linux desktop JVMs, else none.
     */
    internal fun platformEnabler(osName: String, isAndroid: Boolean): Enabler? {
        // Android is checked before os.name because Android runtimes also report Linux there.
        if (isAndroid) return AndroidEnabler
        return when {
            osName.lowercase(Locale.ROOT).contains("linux") -> LinuxEnabler
            else -> null
        }
    }

    private fun osName(): String = System.getProperty("os.name").orEmpty()

    private fun isAndroidRuntime(): Boolean {
        val runtime = System.getProperty("java.runtime.name").orEmpty().lowercase(Locale.ROOT)
        val vm = System.getProperty("java.vm.name").orEmpty().lowercase(Locale.ROOT)
        return runtime.contains("android") || vm.contains("dalvik") || vm.contains("art")
    }

    private fun unwrap(error: Throwable): Throwable =
        if (error is InvocationTargetException) error.targetException ?: error else error

    /**
     * The errno name is matched in the unwrapped error's text, and these four mean the option is
     * unsupported or not permitted, so the failure is treated as permanent.
     */
    private fun isOptionMissing(message: String?): Boolean {
        val text = message.orEmpty()
        return "ENOPROTOOPT" in text || "EOPNOTSUPP" in text ||
                "EPERM" in text || "EACCES" in text
    }

    private fun logUnavailable(reason: String) {
        // Once 16 distinct reasons are stored, new ones are dropped, and a failed add skips a
        // repeat.
        if (loggedReasons.size >= MAX_LOGGED_REASONS) return
        if (!loggedReasons.add(reason)) return
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "TCP Fast Open not applied, tfo=true dials connect normally: $reason" }, level)
        }
    }

    /** Android: Os.setsockoptInt(IPPROTO_TCP, TCP_FASTOPEN_CONNECT, 1) on the descriptor of ParcelFileDescriptor.fromSocket(...). */
    internal object AndroidEnabler : Enabler {
        /**
         * If a class or method is missing, the exception comes out on first access and enable()
         * turns it into a permanent failure.
         */
        private val fromSocket by lazy {
            Class.forName("android.os.ParcelFileDescriptor").getMethod("fromSocket", Socket::class.java)
        }
        private val getFileDescriptor by lazy {
            Class.forName("android.os.ParcelFileDescriptor")
                .getMethod("getFileDescriptor")
        }
        private val setsockoptInt by lazy {
            Class.forName("android.system.Os").getMethod(
                "setsockoptInt",
                FileDescriptor::class.java, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            )
        }

        @Throws(KLTCPFastOpenUnavailableException::class)
        override fun enable(socket: Socket, channel: SocketChannel?) {
            val fromSocketMethod: Method
            val fileDescriptorMethod: Method
            val setsockoptMethod: Method
            try {
                fromSocketMethod = fromSocket
                fileDescriptorMethod = getFileDescriptor
                setsockoptMethod = setsockoptInt
            } catch (error: Throwable) {
                throw KLTCPFastOpenUnavailableException(
                    "Android framework API missing (${error.javaClass.simpleName}: ${error.message})",
                    permanent = true, error,
                )
            }
            // A null parcel means the socket has no descriptor yet, which is treated as transient.
            val parcel = try {
                fromSocketMethod.invoke(null, socket)
            } catch (error: Throwable) {
                throw KLTCPFastOpenUnavailableException(
                    "socket descriptor unavailable (${unwrap(error).message})",
                    permanent = false,
                    cause = unwrap(error),
                )
            } ?: throw KLTCPFastOpenUnavailableException("socket has no descriptor before connect", permanent = false)

            // finally closes the parcel whether setsockopt succeeds or fails, and ignores any
            // close error.
            try {
                val fileDescriptor = fileDescriptorMethod.invoke(parcel) as FileDescriptor
                setsockoptMethod.invoke(
                    null, fileDescriptor, IPPROTO_TCP, TCP_FASTOPEN_CONNECT, 1,
                )
            } catch (error: Throwable) {
                throw KLTCPFastOpenUnavailableException(
                    "setsockopt(TCP_FASTOPEN_CONNECT) failed (${unwrap(error).message})",
                    permanent = isOptionMissing(unwrap(error).message),
                    cause = unwrap(error),
                )
            } finally {
                (parcel as? Closeable)?.runCatching { close() }
            }
        }
    }

    /** Linux JVM: TCP_FASTOPEN_CONNECT via libc setsockopt reached with the channel's real fd. */
    internal object LinuxEnabler : Enabler {
        /**
         * These are the Linux errno values that make a setsockopt failure permanent.
         */
        private const val EPERM = 1
        private const val EACCES = 13
        private const val ENOPROTOOPT = 92
        private const val EOPNOTSUPP = 95

        private val fdVal by lazy {
            // Without the sun.nio.ch export this fails with an access error, which enable()
            // reports as permanent.
            Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal")
        }
        private val setsockopt by lazy {
            // THROW_LAST_ERROR makes JNA throw LastErrorException carrying errno when the call
            // fails.
            NativeLibrary.getInstance("c").getFunction("setsockopt", Function.THROW_LAST_ERROR)
        }

        override fun enable(socket: Socket, channel: SocketChannel?) {
            // Only an NIO channel yields a descriptor here, so a plain Socket dial fails
            // transiently.
            val candidate = channel
                ?: throw KLTCPFastOpenUnavailableException(
                    "a java.net.Socket dial (TLS at the raw socket) exposes no descriptor on the JVM",
                    permanent = false,
                )
            val fd = try {
                fdVal.invoke(candidate) as Int
            } catch (error: Throwable) {
                throw KLTCPFastOpenUnavailableException(
                    "the socket descriptor is not reachable (${unwrap(error).javaClass.simpleName}); " +
                            "start the JVM with --add-exports java.base/sun.nio.ch=ALL-UNNAMED to enable it",
                    permanent = true,
                    cause = unwrap(error),
                )
            }
            // A negative fd means the channel has no open descriptor, which is treated as
            // transient.
            if (fd < 0) throw KLTCPFastOpenUnavailableException("socket has no descriptor before connect", permanent = false)

            try {
                // The arguments are fd, level, option, a JNA-pointer to the int value 1, and
                // optlen 4 for the size of that int.
                setsockopt.invokeInt(arrayOf<Any>(fd, IPPROTO_TCP, TCP_FASTOPEN_CONNECT, intArrayOf(1), 4))
            } catch (error: LastErrorException) {
                val errno = error.errorCode
                throw KLTCPFastOpenUnavailableException(
                    "setsockopt(TCP_FASTOPEN_CONNECT) failed (errno $errno)",
                    permanent = errno == ENOPROTOOPT || errno == EOPNOTSUPP ||
                            errno == EPERM || errno == EACCES,
                    cause = error,
                )
            }
        }
    }

    // Level and option name for setsockopt, set on the client socket before it connects.
    private const val IPPROTO_TCP = 6
    /**
     * The same option number is passed on both the Android and Linux paths.
     */
    private const val TCP_FASTOPEN_CONNECT = 30

    /** Back to the real environment after a test that swapped the enabler or forced the decision. */
    internal fun resetForTesting() {
        // This clears the test enabler, the latch and both log dedup records, but the lazily
        // chosen platform enabler stays as it is.
        enablerForTesting = null
        permanentlyUnavailable = false
        loggedReasons.clear()
        loggedEnabled.set(false)
    }
}
