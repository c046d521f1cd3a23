/*
 * Wraps a native QuickJS bridge library, loaded through JNA, in null-safe calls that return null
 * or false instead of throwing. The library is loaded once, on first use. It is taken from the
 * first bundled binary found near the working directory or this class's code source, or else
 * looked up by name. A runtime pointer yields contexts, and contexts evaluate code, read and write
 * globals, call functions and register callbacks. Native result strings are copied and then freed.
 * Registered callbacks are kept reachable per context until that context is destroyed.
 */
package com.CalreZa.KLNEKit.Utils

import com.sun.jna.Callback
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

object KLQuickJSNative {

    private const val BUNDLED_LIBRARY_ROOT = "libs/native/quickjs"

    /**
     * A load failure is stored here, not thrown, so isAvailable and getLastError can report it;
     * library() rethrows it later, and each wrapper catches that.
     */
    private val libraryResult: Result<KLQuickJSLibrary> by lazy {
        runCatching {
            val path = quickJSLibraryPath()
            // With no bundled file found, JNA resolves the plain name through its own search
            // paths, using the platform's prefix and suffix.
            if (path != null) Native.load(path, KLQuickJSLibrary::class.java)
            else Native.load("quickjs_bridge", KLQuickJSLibrary::class.java)
        }
    }
    /**
     * Keyed by the context's native address. JNA frees a callback's native stub once the Java
     * object is collected, so registered callbacks are held here.
     */
    private val callbackReferences = ConcurrentHashMap<Long, MutableList<Callback>>()

    @Volatile
    internal var runtimeLifetimeHooksForTesting: RuntimeLifetimeHooks? = null

    fun isAvailable(): Boolean = libraryResult.getOrNull() != null

    /**
     * Also null when loading failed with an exception that has no message.
     */
    fun getLastError(): String? =
        libraryResult.exceptionOrNull()?.message

    fun createRuntime(): Pointer? {
        return runCatching { library().quickjs_bridge_runtime_create() }.getOrNull()
    }

    fun destroyRuntime(runtime: Pointer?) {
        if (runtime == null) return
        // The destroy call is wrapped as a function so a test hook can decide when, or whether, to
        // run it.
        val destroy: () -> Unit = {
            runCatching { library().quickjs_bridge_runtime_destroy(runtime) }
        }
        val hooks = runtimeLifetimeHooksForTesting
        if (hooks != null) {
            hooks.destroyRuntime(runtime, destroy)
        } else {
            destroy()
        }
    }

    fun requestInterrupt(runtime: Pointer?) {
        if (runtime == null) return
        val interrupt: () -> Unit = {
            runCatching { library().quickjs_bridge_runtime_request_interrupt(runtime) }
        }
        val hooks = runtimeLifetimeHooksForTesting
        if (hooks != null) {
            hooks.requestInterrupt(runtime, interrupt)
        } else {
            interrupt()
        }
    }

    fun clearInterrupt(runtime: Pointer?) {
        if (runtime == null) return
        // Unlike destroy and interrupt, this call bypasses the test hooks.
        runCatching { library().quickjs_bridge_runtime_clear_interrupt(runtime) }
    }

    fun setDeadline(runtime: Pointer?, monotonicNanos: Long): Boolean {
        // Deadlines of zero or below are rejected without a native call. True only means the
        // native call did not throw.
        if (runtime == null || monotonicNanos <= 0L) return false
        return runCatching {
            library().quickjs_bridge_runtime_set_deadline(runtime, monotonicNanos)
            true
        }.getOrDefault(false)
    }

    fun createContext(runtime: Pointer?): Pointer? {
        if (runtime == null) return null
        return runCatching { library().quickjs_bridge_context_create(runtime) }.getOrNull()
    }

    fun destroyContext(context: Pointer?) {
        if (context == null) return
        try {
            // Callbacks are released only after the native destroy returns, so they stay reachable
            // for as long as the context might invoke them.
            runCatching { library().quickjs_bridge_context_destroy(context) }
        } finally {
            callbackReferences.remove(Pointer.nativeValue(context))
        }
    }

    fun eval(context: Pointer?, code: String): String? {
        if (context == null) return null
        val pointer = runCatching { library().quickjs_bridge_eval(context, code) }.getOrNull() ?: return null
        // The string is copied into the JVM before its buffer goes back to
        // quickjs_bridge_free_string, so the result never refers to freed memory.
        val result = pointer.getString(0L)
        library().quickjs_bridge_free_string(pointer)
        return result
    }

    fun setGlobal(context: Pointer?, name: String, jsonValue: String): Boolean {
        if (context == null) return false
        return runCatching {
            // A native status of 0 means success. Any other status, or an exception, gives false.
            library().quickjs_bridge_set_global(context, name, jsonValue) == 0
        }.getOrDefault(false)
    }

    fun getGlobal(context: Pointer?, name: String): String? {
        if (context == null) return null
        val pointer = runCatching { library().quickjs_bridge_get_global(context, name) }.getOrNull() ?: return null
        val result = pointer.getString(0L)
        library().quickjs_bridge_free_string(pointer)
        return result
    }

    /**
     * The default "[]" is an empty JSON argument array.
     */
    fun callFunction(context: Pointer?, name: String, jsonArgs: String = "[]"): String? {
        if (context == null) return null
        val pointer = runCatching { library().quickjs_bridge_call_function(context, name, jsonArgs) }.getOrNull() ?: return null
        val result = pointer.getString(0L)
        library().quickjs_bridge_free_string(pointer)
        return result
    }

    fun registerCallback(
        context: Pointer?,
        name: String,
        callback: QuickJSBridgeCallback?
    ): Boolean {
        if (context == null || callback == null) return false
        return runCatching {
            library().quickjs_bridge_register_callback(context, name, callback, null) == 0
        }.getOrDefault(false).also { registered ->
            if (registered) {
                // The callback is retained only on success. Registering again under the same name
                // adds another entry.
                retainCallback(context, callback)
            }
        }
    }

    fun registerJSONCallback(
        context: Pointer?,
        callback: QuickJSJSONBridgeCallback?
    ): Boolean {
        if (context == null || callback == null) return false
        return runCatching {
            library().quickjs_bridge_register_json_callback(context, callback, null) == 0
        }.getOrDefault(false).also { registered ->
            if (registered) {
                retainCallback(context, callback)
            }
        }
    }

    private fun library(): KLQuickJSLibrary {
        return libraryResult.getOrThrow()
    }

    private fun quickJSLibraryPath(): String? {
        val relativePath = bundledLibraryRelativePath(
            osName = System.getProperty("os.name"),
            archName = System.getProperty("os.arch")
        ) ?: return null
        // The working directory's ancestors are tried before the code source's, so a match there
        // wins.
        return nativeLibraryCandidates(relativePath).firstOrNull()?.absolutePath
    }

    internal fun bundledLibraryRelativePath(
        osName: String,
        archName: String
    ): String? {
        // For example, "Mac OS X" with "aarch64" gives "macos-arm64/libquickjs_bridge.dylib". Any
        // other Mac arch gives x86_64, any non-ARM Linux gives amd64, and Windows always gives
        // amd64.
        val os = osName.lowercase()
        val arch = archName.lowercase()
        val target = when {
            os.contains("mac") && (arch == "aarch64" || arch == "arm64") -> "macos-arm64"
            os.contains("mac") && arch == "amd64" -> "macos-x86_64"
            os.contains("mac") -> "macos-x86_64"
            os.contains("linux") && (arch == "aarch64" || arch == "arm64") -> "linux-arm64"
            os.contains("linux") -> "linux-amd64"
            os.contains("win") -> "windows-amd64"
            else -> return null
        }
        val fileName = when {
            os.contains("mac") -> "libquickjs_bridge.dylib"
            os.contains("linux") -> "libquickjs_bridge.so"
            os.contains("win") -> "libquickjs_bridge.dll"
            else -> return null
        }
        return "$target/$fileName"
    }

    internal fun nativeLibraryCandidates(
        relativePath: String,
        workingDirectory: File = File(System.getProperty("user.dir")),
        preferredRoot: File? = codeSourceLocation()
    ): List<File> {
        val candidates = mutableListOf<File>()
        // Canonical paths already added, so a file reached from both roots or through a symlink is
        // listed once.
        val seen = linkedSetOf<String>()

        // Each ancestor is checked in two layouts: directly under it, and under a KLNEKit-K
        // subdirectory.
        fun addFromRoot(root: File) {
            ancestorDirectories(root)
                .forEach { ancestor ->
                    addIfUsable(
                        candidates = candidates,
                        seen = seen,
                        file = File(ancestor, "$BUNDLED_LIBRARY_ROOT/$relativePath")
                    )
                    addIfUsable(
                        candidates = candidates,
                        seen = seen,
                        file = File(ancestor, "KLNEKit-K/$BUNDLED_LIBRARY_ROOT/$relativePath")
                    )
                }
        }

        addFromRoot(workingDirectory)
        val source = preferredRoot
        if (source != null) {
            // A jar location is a file, so its directory is searched. A classes directory is
            // searched as is.
            val sourceRoot = if (source.isFile) source.parentFile else source
            if (sourceRoot != null) {
                addFromRoot(sourceRoot)
            }
        }
        return candidates
    }

    // The directory itself followed by each of its parents up to the file system root.
    private fun ancestorDirectories(file: File): Sequence<File> =
        generateSequence(file.absoluteFile) { it.parentFile }

    private fun addIfUsable(
        candidates: MutableList<File>,
        seen: MutableSet<String>,
        file: File
    ) {
        // Missing or unreadable files are skipped, so every candidate can at least be opened.
        if (!file.exists() || !file.canRead()) return
        // Canonicalization can throw an IOException; the absolute path is the fallback.
        val canonical = runCatching { file.canonicalFile }.getOrElse { file.absoluteFile }
        if (seen.add(canonical.absolutePath)) {
            candidates.add(canonical)
        }
    }

    private fun codeSourceLocation(): File? {
        // The protection domain or code source can be absent, for example for bootstrap classes.
        val codeSource = KLQuickJSNative::class.java.protectionDomain?.codeSource ?: return null
        val location = codeSource.location ?: return null
        // Going through URI decodes escapes such as %20. If the URI is malformed or not a file
        // URI, the raw URL path is used instead.
        return runCatching { File(URI(location.toString())) }
            .recoverCatching { File(location.path) }
            .getOrNull()
    }

    private fun retainCallback(context: Pointer, callback: Callback) {
        val key = Pointer.nativeValue(context)
        // ConcurrentHashMap.compute runs atomically per key, so concurrent registrations on one
        // context do not drop entries.
        callbackReferences.compute(key) { _, callbacks ->
            (callbacks ?: mutableListOf()).apply {
                add(callback)
            }
        }
    }

    /**
     * Test seam. Each method gets the real native action and may run it, delay it or skip it.
     */
    internal interface RuntimeLifetimeHooks {
        fun destroyRuntime(runtime: Pointer, destroy: () -> Unit)
        fun requestInterrupt(runtime: Pointer, interrupt: () -> Unit)
    }
}
