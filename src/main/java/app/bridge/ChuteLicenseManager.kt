/*
 * Holds six untyped fields whose meaning depends on which constructor, or which outside caller,
 * filled them. Each method reads those fields through its own casts: dashboard snapshot assembly,
 * Android tint-list lookup, licence migration and server verification, generation-counted refresh
 * futures, URI building, and declared-key checks in front of a delegate container. The fields only
 * make sense together for one role. A method called on an instance built for a different role
 * fails at its first cast. Methods that touch the licence store take LicenseStore.LOCK around
 * reads and writes, and raise licence events only after the lock is released.
 */
package app.bridge

import android.accounts.Account
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.util.Log
import callbacks.ApplicationCallback
import collections.ListBuilder
import colors.ColorBlend
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.google.android.gms.internal.measurement.af_2
import com.google.android.gms.internal.measurement.h_2
import com.google.android.gms.internal.measurement.pe_2
import com.google.android.gms.internal.measurement.qd_2
import com.google.android.gms.internal.measurement.qf_2
import com.google.android.gms.internal.measurement.qg_2
import com.google.android.gms.internal.measurement.rf_2
import com.google.android.gms.internal.measurement.se_2
import com.google.android.gms.internal.measurement.sf_2
import com.google.android.gms.internal.measurement.wd_2
import com.google.android.gms.internal.measurement.zf_2
import com.google.common.util.concurrent.ListenableFuture
import com.calreza.chute.ChuteApplication
import com.calreza.chute.R
import common.ChainCompletion
import common.TintResources
import concurrent.AsyncWork
import concurrent.CallableRunner
import concurrent.CallableTask
import concurrent.CancelledFuture
import concurrent.ChainedFuture
import concurrent.DirectRunner
import concurrent.FutureFallbacks
import concurrent.PendingFuture
import concurrent.SerialRunner
import concurrent.SettableChainedFuture
import connection.ConnectionState
import dashboard.DashboardSnapshot
import dashboard.DnsEntry
import dashboard.TunnelRecordMapper
import device.DeviceIdentity
import errors.ChuteException
import events.EventPublisher
import inject.DependencyProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import license.CertificateVerifier
import license.ChuteLicense
import license.ChuteLicenseStatus
import license.LegacyLicenseTask
import license.LicenseConstants
import license.LicenseEvent
import license.LicenseRecords
import license.LicenseStore
import app.license.LicenseVerifier
import license.NoStoredLicense
import license.StoredLicense
import license.SystemTimeSource
import license.VerificationRequest
import license.VerificationResult
import license.VerificationStatus
import logs.DashboardLogReader
import profiles.ProfileRepository
import signin.SignInSettings
import support.Outlines
import tasks.ChainStep
import tunnel.TunnelMonitor
import widget.DrawableLookup
import widget.ThemeColors
import widget.TintFilters
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Each method casts the shared fields to the types one constructor stores, so every call must be
 * paired with the matching constructor; a mismatch throws ClassCastException, or a null-cast
 * exception for unset fields, at the first cast.
 */
class ChuteLicenseManager : DependencyContainer {
    /**
     * Depending on the role, this is the device identity, the URI location segment, the packed
     * generation/request counter, the legacy key reader, the declared Provider keys, or an id
     * array for tint lookup.
     */
    @JvmField
    var source: Any? = null

    /**
     * Depending on the role, this is the profile repository, the URI module, the latest waiting
     * future for futureForGeneration, the legacy key cleanup, the declared Deferred keys, or a
     * package name.
     */
    @JvmField
    var pending: Any? = null

    /**
     * Depending on the role, this is the dashboard log reader, the pending refresh future
     * reference, the certificate verifier, the declared Set keys, or, for buildUri, an Account
     * that must replace the value the URI constructor puts here.
     */
    @JvmField
    var handler: Any? = null

    /**
     * Depending on the role, this is the mutable dashboard flow, the URI relative path, the serial
     * runner for refresh fallbacks, the licence event callback, the sign-in settings, the declared
     * Provider<Set> keys, or a tint id array.
     */
    @JvmField
    var sink: Any? = null

    /**
     * Depending on the role, this is the read-only dashboard flow, the URI fragment builder, the
     * settable future that refresh returns once it is done, the time source, the delegate
     * container, or a tint id array.
     */
    @JvmField
    var result: Any? = null

    /**
     * Depending on the role, this is the application context, the URI authority, the starter
     * holding the refresh work, the declared instance keys, or the LicenseStore.
     */
    @JvmField
    var store: Any? = null

    /**
     * Variant 5 builds the dashboard role and computes a first snapshot at once. Every other value
     * builds the URI role with default location, module and empty relative path.
     */
    constructor(context: Context?, variant: Int) {
        when (variant) {
            5 -> {
                // Uses !!, so a null context throws NullPointerException in this branch.
                val applicationContext = context!!.applicationContext
                store = applicationContext
                source = DeviceIdentity(applicationContext)
                pending = ProfileRepository(applicationContext)
                handler = DashboardLogReader(applicationContext, 0.toByte())
                // buildDashboardSnapshot casts store, source, pending and handler. Those four
                // assignments must therefore come before this line, or the casts fail on null.
                val state = MutableStateFlow(buildDashboardSnapshot())
                sink = state
                // Consumers get the read-only view; the mutable flow stays in sink, so only code
                // holding this instance can push new snapshots.
                result = state.asStateFlow()
            }
            else -> {
                source = "files"
                pending = "common"
                handler = se_2.b
                sink = ""
                result = ListBuilder(4)
                // h_2.e receives the null test and its message before the next line dereferences
                // context with !!.
                h_2.e(context != null, "Context cannot be null")
                // The package name later becomes the URI authority in buildUri.
                store = context!!.packageName
            }
        }
    }

    constructor(work: AsyncWork) {
        // High 32 bits hold the generation, low 32 bits count refresh requests.
        val initial = Int.MIN_VALUE.toLong()
        // Worked value: initial is 0xFFFFFFFF80000000 as a Long. Masking gives 0x80000000, and
        // shifting gives 0x8000000000000000, so packed is 0x8000000080000000. Both the generation
        // and the counter start at Int.MIN_VALUE, so no requested generation is below the current
        // one at first.
        source = AtomicLong((initial and 0xffffffffL) or (initial shl 32))
        // Holds the most recent waiting future registered by futureForGeneration; it starts empty.
        pending = AtomicReference<Any?>(null)
        // Holds the most recent refresh chain created by refresh; null means no earlier refresh to
        // chain behind.
        handler = AtomicReference<Any?>(null)
        val direct = DirectRunner.INSTANCE
        // Fallbacks for chained refreshes run on this runner, which wraps the direct executor.
        sink = SerialRunner(direct)
        val settable: ChainedFuture = SettableChainedFuture()
        // refresh hands this future back unchanged once it is done, and futureForGeneration falls
        // back to it when the starter has no work or executor.
        result = settable
        val starter = qd_2()
        starter.b = work
        starter.c = direct
        // futureForGeneration reads the work back from b and the executor from c on this starter.
        store = starter
        // The starter is registered on the settable future with the direct executor, so it runs on
        // whichever thread completes that future.
        settable.addCallback(starter, direct)
    }

    constructor(packageName: String?, className: String?, scopes: Set<Any?>?) {
        // A null scope set becomes the empty set. Otherwise store gets an unmodifiable view, which
        // still reflects later changes the caller makes to its own set.
        val requiredScopes: Set<Any?> = if (scopes == null) {
            Collections.EMPTY_SET
        } else {
            Collections.unmodifiableSet(scopes)
        }
        store = requiredScopes
        val optionalSettings: Map<Any?, Any?> = Collections.EMPTY_MAP
        pending = packageName
        handler = className
        sink = SignInSettings.DEFAULT
        // allScopes is a copy, so source, unlike store, does not follow later edits to the
        // caller's set.
        val allScopes = HashSet<Any?>(requiredScopes)
        val iterator = optionalSettings.values.iterator()
        if (iterator.hasNext()) {
            throw Outlines.unexpectedElement(iterator)
        }
        source = Collections.unmodifiableSet(allScopes)
    }

    constructor(application: ChuteApplication, licenseStore: LicenseStore?, flags: Int) {
        // Bit 2 of flags makes a fresh LicenseStore and ignores the passed one. For example, flags
        // 2 or 3 build a new store, while flags 0 or 1 keep licenseStore, which may be null.
        val resolvedStore = if ((flags and 2) != 0) LicenseStore(application) else licenseStore
        val verifier = LicenseVerifier()
        // resolveCurrentLicense invokes this reader as a no-argument function and expects a String
        // key back.
        val legacyKeyReader = LegacyLicenseTask(application, 0)
        // Invoked after a legacy key has been migrated, or whenever no migration is attempted.
        val legacyKeyCleanup = LegacyLicenseTask(application, 1)
        // verifyAgainstServer invokes this as a two-argument function with a LicenseEvent and the
        // certificate.
        val eventCallback = ApplicationCallback(15, application)
        // Invoked as a no-argument function returning epoch milliseconds, for the expiry
        // comparison in verifyAgainstServer.
        val clock = SystemTimeSource.INSTANCE
        store = resolvedStore
        source = legacyKeyReader
        pending = legacyKeyCleanup
        handler = verifier
        sink = eventCallback
        result = clock
    }

    /**
     * Leaves every field null; the caller must assign the fields a method casts before calling it.
     */
    constructor()

    /**
     * The key must be declared in store. The delegate in result supplies the instance. An
     * EventPublisher request returns a RestrictedEventPublisher after casting the delegate's
     * object, so a non-publisher from the delegate throws ClassCastException.
     */
    override fun getInstance(type: Class<*>): Any? {
        if (!(store as Set<*>).contains(DependencyKey.of(type))) {
            throw ChuteException("Attempting to request an undeclared dependency $type.", 1)
        }
        val instance = (result as DependencyContainer).getInstance(type)
        if (type != EventPublisher::class.java) {
            return instance
        }
        instance as EventPublisher
        return RestrictedEventPublisher()
    }

    /**
     * Deferred keys are checked against pending, not store, so each accessor kind has its own
     * declared set.
     */
    override fun getDeferred(key: DependencyKey): DeferredDependency? {
        if (!(pending as Set<*>).contains(key)) {
            throw ChuteException("Attempting to request an undeclared dependency Deferred<$key>.", 1)
        }
        return (result as DependencyContainer).getDeferred(key)
    }

    /**
     * Set requests are checked against the key set in handler.
     */
    override fun getSet(key: DependencyKey): Set<*>? {
        if (!(handler as Set<*>).contains(key)) {
            throw ChuteException("Attempting to request an undeclared dependency Set<$key>.", 1)
        }
        return (result as DependencyContainer).getSet(key)
    }

    /**
     * Provider requests are checked against the key set in source.
     */
    override fun getProvider(key: DependencyKey): DependencyProvider? {
        if (!(source as Set<*>).contains(key)) {
            throw ChuteException("Attempting to request an undeclared dependency Provider<$key>.", 1)
        }
        return (result as DependencyContainer).getProvider(key)
    }

    /**
     * Converts the class to a key and goes through getProvider, so the same source check applies.
     */
    override fun getClassProvider(type: Class<*>): DependencyProvider? {
        return getProvider(DependencyKey.of(type))
    }

    /**
     * Qualified instances share the store set with getInstance, but skip its EventPublisher
     * substitution.
     */
    override fun getQualifiedInstance(key: DependencyKey): Any? {
        if (!(store as Set<*>).contains(key)) {
            throw ChuteException("Attempting to request an undeclared dependency $key.", 1)
        }
        return (result as DependencyContainer).getQualifiedInstance(key)
    }

    /**
     * Provider<Set> requests are checked against the key set in sink.
     */
    override fun getSetProvider(key: DependencyKey): DependencyProvider? {
        if (!(sink as Set<*>).contains(key)) {
            throw ChuteException("Attempting to request an undeclared dependency Provider<Set<$key>>.", 1)
        }
        return (result as DependencyContainer).getSetProvider(key)
    }

    fun buildDashboardSnapshot(): DashboardSnapshot {
        val appContext = store as Context
        val deviceIdentity = source as DeviceIdentity
        // Each global state is read once, so every field of the snapshot comes from the same
        // reading even if the tunnel changes mid-build.
        val tunnel = TunnelMonitor.snapshot.value
        val connection = ConnectionState.state.value
        val statistics = tunnel.statistics
        val traffic = tunnel.traffic
        val profile = (pending as ProfileRepository).selectedProfile()
        // With no selected profile, the name shows "--" and configuration stays null, which skips
        // all configured DNS entries below.
        val profileName = if (profile != null) profile.name else "--"
        val configuration = profile?.configuration
        val tunnelStatus = tunnel.tunnelStatus
        val connectionStatus = connection.connectionStatus
        val trafficTotals = tunnel.traffic
        var nodeName = ConnectionState.currentNodeName()
        // Fallback only fires when currentNodeName is null. A blank but non-null name is used
        // as-is. Otherwise the order is primary name, then fallback name, then "--".
        if (nodeName == null) {
            nodeName = deviceIdentity.primaryName()
            if (nodeName.isBlank()) {
                nodeName = deviceIdentity.fallbackName()
            }
            if (nodeName.isBlank()) {
                nodeName = "--"
            }
        }
        val network = deviceIdentity.networkInfo()
        val sessionLabel = tunnel.sessionLabel
        // Each record is shown as a row with the localized active label; the false flag marks it
        // as not closed.
        val activeRows = KLRecordManager.currentRecords().map { record ->
            val status = appContext.getString(R.string.dash_tunnel_status_active)
            TunnelRecordMapper.toRow(record, status, false)
        }
        // Closed records are limited to 100 and flagged true.
        val closedRows = KLRecordManager.closedRecords(limit = 100).map { record ->
            val status = appContext.getString(R.string.dash_tunnel_status_closed)
            TunnelRecordMapper.toRow(record, status, true)
        }
        // Counter slots are 0 sent total, 1 sent bytes, 2 received total, 3 received bytes, and a
        // missing slot reads 0. For example, counters [5, 1000] give sentTotal 5, sentBytes 1000
        // and zeros for the received side. With no statistics, the totals are 0 and the bytes come
        // from traffic.
        val sentTotal = statistics?.counters?.getOrNull(0) ?: 0L
        val receivedTotal = statistics?.counters?.getOrNull(2) ?: 0L
        val sentBytes = if (statistics != null) {
            statistics.counters.getOrNull(1) ?: 0L
        } else {
            traffic.sentBytes
        }
        val receivedBytes = if (statistics != null) {
            statistics.counters.getOrNull(3) ?: 0L
        } else {
            traffic.receivedBytes
        }
        val recentEvents = connection.recentEvents
        val hostsEntries = runCatching {
            File("/etc/hosts").readLines().asSequence()
                .map { line -> line.substringBefore('#').trim() }
                .filter { line -> line.isNotEmpty() }
                .flatMap { line ->
                    val parts = line.split(Regex("\\s+"))
                    // A line holding only an address contributes nothing, because drop(1) leaves
                    // no names.
                    parts.drop(1).map { hostName -> "$hostName ${parts[0]}" }
                }
                .take(200)
                .toList()
        }.getOrDefault(emptyList())
        var configuredEntries: List<DnsEntry> = emptyList()
        if (configuration != null) {
            val localEntries = configuration.hosts.map { host ->
                val domain = host.domain
                val type = host.type.name
                var function = host.function
                if (function.isBlank()) {
                    // A blank function takes the first non-blank of DNSHost and doHService, or ""
                    // when both are blank.
                    function = listOf(host.DNSHost, host.doHService).firstOrNull { !it.isBlank() } ?: ""
                }
                var dnsHost = host.DNSHost
                // The server column prefers DNSHost, then doHService, then "--".
                if (dnsHost.isBlank()) {
                    dnsHost = host.doHService
                    if (dnsHost.isBlank()) {
                        dnsHost = "--"
                    }
                }
                DnsEntry(
                    domain = domain,
                    type = type,
                    value = function,
                    source = "Local DNS Mapping",
                    sourceLabelRes = R.string.dash_dns_source_local_mapping,
                    server = dnsHost
                )
            }
            val dnsServerEntries = configuration.dnsServers.map { server ->
                DnsEntry(
                    domain = "default",
                    type = "DNS",
                    value = server,
                    source = "[General] dns-server",
                    sourceLabelRes = R.string.dash_dns_source_general_dns,
                    server = server
                )
            }
            val dohServiceEntries = configuration.dohServices.map { service ->
                DnsEntry(
                    domain = "default",
                    type = "DoH",
                    value = service,
                    source = "[General] doh-service",
                    sourceLabelRes = R.string.dash_dns_source_general_doh,
                    server = service
                )
            }
            val dotServiceEntries = configuration.dotServices.map { service ->
                DnsEntry(
                    domain = "default",
                    type = "DoT",
                    value = service,
                    source = "[General] dot",
                    sourceLabelRes = R.string.dash_dns_source_general_dot,
                    server = service
                )
            }
            // The groups are concatenated in a fixed order before the 300 cap, so when the cap
            // applies, DoT entries are cut first and local mappings last.
            configuredEntries = (localEntries + dnsServerEntries + dohServiceEntries + dotServiceEntries).take(300)
        }
        // Entries with a blank domain are skipped. Addresses come from the "ips" list joined with
        // ", ", or from "last_ip" when that join is blank. Type is DoH only when "is_doh" is the
        // Boolean true. Blank server, ttl and update values show "--". The cap of 300 counts only
        // kept entries.
        val runtimeEntries = KLDNSManager.recordsSnapshot().values.mapNotNull { record ->
            val domain = record["domain"]?.toString() ?: ""
            if (domain.isBlank()) {
                null
            } else {
                var addresses = (record["ips"] as? List<*>)?.joinToString(", ") { it.toString() } ?: ""
                val type = if (record["is_doh"] as? Boolean == true) "DoH" else "DNS"
                if (addresses.isBlank()) {
                    addresses = record["last_ip"]?.toString() ?: ""
                }
                val dnsServer = record["dns_server"]?.toString() ?: ""
                val serverLabel = if (dnsServer.isBlank()) "--" else dnsServer
                val ttl = record["ttl"]?.toString() ?: ""
                val ttlLabel = if (ttl.isBlank()) "--" else ttl
                val updateDate = record["update_date"]?.toString() ?: ""
                val updateLabel = if (updateDate.isBlank()) "--" else updateDate
                DnsEntry(
                    domain = domain,
                    type = type,
                    value = addresses,
                    source = "Runtime DNS cache",
                    sourceLabelRes = R.string.dash_dns_source_runtime_cache,
                    server = serverLabel,
                    ttl = ttlLabel,
                    updatedAt = updateLabel
                )
            }
        }.take(300)
        val fakeIpEntries = KLFakeDNSManager.recordsSnapshot().values.mapNotNull { record ->
            val domain = record["domain"]?.toString() ?: ""
            val fakeIp = record["fake_ip"]?.toString() ?: ""
            // An entry needs both a domain and a fake IP; otherwise it is dropped.
            if (!domain.isBlank() && !fakeIp.isBlank()) {
                val queryType = record["qtype"]?.toString() ?: ""
                val queryTypeLabel = if (queryType.isBlank()) "--" else queryType
                DnsEntry(
                    domain,
                    "Fake IP",
                    fakeIp,
                    "Runtime Fake IP",
                    R.string.dash_dns_source_runtime_fake_ip,
                    R.string.dash_dns_type_fake_ip,
                    "Fake IP",
                    queryTypeLabel,
                    "--"
                )
            } else {
                null
            }
        }
        // take binds to fakeIpEntries only, so the combined list can hold up to 300 runtime cache
        // entries plus 300 fake IP entries.
        val runtimeAll = runtimeEntries + fakeIpEntries.take(300)
        val logEntries = DashboardLogReader.readEntries(handler as DashboardLogReader)
        // The tunnel's profile name wins; the connection's name is used only when the tunnel has
        // none.
        val activeProfileName = tunnel.profileName ?: connection.profileName
        return DashboardSnapshot(
            tunnelStatus,
            connectionStatus,
            trafficTotals,
            profileName,
            nodeName,
            network,
            sessionLabel,
            activeRows,
            closedRows,
            sentTotal,
            receivedTotal,
            sentBytes,
            receivedBytes,
            recentEvents,
            hostsEntries,
            configuredEntries,
            runtimeAll,
            logEntries,
            activeProfileName
        )
    }

    /**
     * Goes through getDeferred, so the key must be declared in pending.
     */
    fun getClassDeferred(type: Class<*>): DeferredDependency? {
        return getDeferred(DependencyKey.of(type))
    }

    /**
     * Drawable ids are matched in a fixed order. An id found in more than one array gets the first
     * match: source before sink before result. Those three fields must be IntArrays, but they are
     * only cast for ids not handled above them. Returns null for an id not handled here.
     */
    fun tintListFor(context: Context, drawableId: Int): ColorStateList? {
        if (drawableId == R.drawable.abc_edit_text_material) {
            return TintResources.colorStateList(context, R.color.abc_tint_edittext)
        }
        if (drawableId == R.drawable.abc_switch_track_mtrl_alpha) {
            return TintResources.colorStateList(context, R.color.abc_tint_switch_track)
        }
        if (drawableId == R.drawable.abc_switch_thumb_material) {
            // The states are ordered disabled, checked, then empty. ColorStateList uses the first
            // matching state set, so the empty catch-all must stay last.
            val states = arrayOfNulls<IntArray>(3)
            val colors = IntArray(3)
            val thumbColors = ThemeColors.themeAttrColorStateList(context, R.attr.colorSwitchThumbNormal)
            // A stateful thumb list supplies its own disabled and default colors. Otherwise the
            // disabled and normal colors come from the colorSwitchThumbNormal theme attribute,
            // while the checked color always comes from colorControlActivated.
            if (thumbColors != null && thumbColors.isStateful) {
                states[0] = ThemeColors.DISABLED_STATE
                colors[0] = thumbColors.getColorForState(states[0], 0)
                states[1] = ThemeColors.CHECKED_STATE
                colors[1] = ThemeColors.themeAttrColor(context, R.attr.colorControlActivated)
                states[2] = ThemeColors.EMPTY_STATE
                colors[2] = thumbColors.defaultColor
            } else {
                states[0] = ThemeColors.DISABLED_STATE
                colors[0] = ThemeColors.disabledThemeAttrColor(context, R.attr.colorSwitchThumbNormal)
                states[1] = ThemeColors.CHECKED_STATE
                colors[1] = ThemeColors.themeAttrColor(context, R.attr.colorControlActivated)
                states[2] = ThemeColors.EMPTY_STATE
                colors[2] = ThemeColors.themeAttrColor(context, R.attr.colorSwitchThumbNormal)
            }
            return ColorStateList(states, colors)
        }
        if (drawableId == R.drawable.abc_btn_default_mtrl_shape) {
            return createButtonColorStateList(context, ThemeColors.themeAttrColor(context, R.attr.colorButtonNormal))
        }
        if (drawableId == R.drawable.abc_btn_borderless_material) {
            // A base color of 0 gives a transparent resting state, while the pressed and focused
            // colors still carry the highlight.
            return createButtonColorStateList(context, 0)
        }
        if (drawableId == R.drawable.abc_btn_colored_material) {
            return createButtonColorStateList(context, ThemeColors.themeAttrColor(context, R.attr.colorAccent))
        }
        // The two spinner ids skip the array lookups and go straight to the spinner tint at the
        // end of the method.
        if (drawableId != R.drawable.abc_spinner_mtrl_am_alpha &&
            drawableId != R.drawable.abc_spinner_textfield_background_material
        ) {
            if (containsId(drawableId, source as IntArray)) {
                return ThemeColors.themeAttrColorStateList(context, R.attr.colorControlNormal)
            }
            if (containsId(drawableId, sink as IntArray)) {
                return TintResources.colorStateList(context, R.color.abc_tint_default)
            }
            if (containsId(drawableId, result as IntArray)) {
                return TintResources.colorStateList(context, R.color.abc_tint_btn_checkable)
            }
            if (drawableId == R.drawable.abc_seekbar_thumb_material) {
                return TintResources.colorStateList(context, R.color.abc_tint_seek_thumb)
            }
            return null
        }
        return TintResources.colorStateList(context, R.color.abc_tint_spinner)
    }

    fun resolveCurrentLicense(): ChuteLicense {
        val legacyKeyCleanup = pending as Function0<*>
        // storage.records is cast to LicenseRecords, so the store must be backed by that record
        // type.
        val licenseStore = store as LicenseStore
        val records = licenseStore.storage.records as LicenseRecords
        // A failure while listing certificates counts as having certificates, so migration is not
        // attempted on an unreadable store.
        val hasCertificates = runCatching { !records.certificates.list().isEmpty() }.getOrDefault(true)
        if (!hasCertificates) {
            // Any failure, including a non-String result, yields "", which skips migration.
            val legacyKey = runCatching { ((source as Function0<*>).invoke() as String).trim() }.getOrDefault("")
            if (!legacyKey.isBlank()) {
                var migrated: ChuteLicense? = null
                // If verification or storing fails, this returns a fresh ChuteLicense without
                // running cleanup, so the legacy key stays and the next call tries again. Cleanup
                // runs only after a successful store.
                run migration@{
                    val verification: VerificationResult
                    try {
                        val verifier = handler as CertificateVerifier
                        verification = verifier.verify(VerificationRequest(14, legacyKey, 0L))
                    } catch (error: Exception) {
                        runCatching { Log.w("ChuteLicense", "The legacy licence could not be verified", error) }
                        return@migration
                    }
                    try {
                        migrated = licenseStore.activateLegacy(legacyKey, verification)
                    } catch (error: Exception) {
                        runCatching { Log.w("ChuteLicense", "The legacy licence could not be stored", error) }
                        return@migration
                    }
                    runCatching { legacyKeyCleanup.invoke() }
                }
                return migrated ?: ChuteLicense()
            }
        }
        // This point is reached when certificates exist or the legacy key is blank, and cleanup
        // runs in both cases.
        runCatching { legacyKeyCleanup.invoke() }
        val current = licenseStore.current()
        if (current.certificate.isBlank()) {
            // A PRO status without a certificate is cleared through the store. Any other status
            // without a certificate is returned unchecked.
            return if (current.status == ChuteLicenseStatus.PRO) licenseStore.clearProWithoutCertificate() else current
        }
        return verifyAgainstServer(current)
    }

    @Suppress("UNCHECKED_CAST")
    fun verifyAgainstServer(localLicense: ChuteLicense): ChuteLicense {
        if (localLicense.certificate.isBlank()) {
            return localLicense
        }
        val verification: VerificationResult
        try {
            val verifier = handler as CertificateVerifier
            verification = verifier.verify(
                VerificationRequest(6, localLicense.certificate, localLicense.referenceTimeMs())
            )
        } catch (error: Exception) {
            runCatching { Log.w("ChuteLicense", "The stored licence could not be verified", error) }
            val licenseStore = store as LicenseStore
            // When verification throws, the store's snapshot is marked UNKNOWN, written and
            // published; the return value of publish is returned. A StoredLicense keeps its
            // fields. With NoStoredLicense, current() is returned without writing. Any other
            // snapshot kind writes a fresh ChuteLicense as UNKNOWN.
            return synchronized(LicenseStore.LOCK) {
                val stored = when (val snapshot = licenseStore.storage.readSnapshot()) {
                    is StoredLicense -> snapshot.license
                    is NoStoredLicense -> null
                    else -> ChuteLicense()
                }
                if (stored == null) {
                    licenseStore.current()
                } else {
                    val unknown = stored.copy(status = ChuteLicenseStatus.UNKNOWN)
                    licenseStore.storage.write(unknown, true)
                    licenseStore.publish(unknown)
                }
            }
        }
        val eventCallback = sink as (Any?, Any?) -> Any?
        val token = verification.token
        if (token != null && token.expires) {
            val now = ((result as Function0<*>).invoke() as Number).toLong()
            val expiresAtMs = token.expiresAtMs
            // The token counts as expired only when expiresAtMs is between 1 and now inclusive, so
            // 0 or negative never expires. For example, now 10000 and expiresAtMs 9000 is expired.
            if (expiresAtMs in 1L..now) {
                val status = verification.status
                // Only EXPIRED and NEEDS_UPGRADE remove the certificate early. Removal must report
                // true for the EXPIRED event to fire; either way, the store's current licence is
                // returned without the update below.
                if (status == VerificationStatus.EXPIRED || status == VerificationStatus.NEEDS_UPGRADE) {
                    if ((store as LicenseStore).removeCertificate(localLicense.certificate)) {
                        eventCallback.invoke(LicenseEvent.EXPIRED, localLicense.certificate)
                        return (store as LicenseStore).current()
                    }
                    return (store as LicenseStore).current()
                }
            }
        }
        val licenseStore = store as LicenseStore
        val certificate = localLicense.certificate
        val verified = synchronized(LicenseStore.LOCK) {
            var current = licenseStore.current()
            // If the stored certificate changed while verification ran, nothing is written or
            // published and the current licence is returned.
            if (current.certificate == certificate) {
                val status: ChuteLicenseStatus = run resolved@{
                    if (verification.status == VerificationStatus.VALID) {
                        val trimmed = certificate.trim()
                        // A VALID result for the blocked certificate still becomes EXPIRED. An
                        // empty trimmed certificate is never treated as blocked.
                        if (trimmed.length > 0 && LicenseConstants.BLOCKED_CERTIFICATE == trimmed) {
                            return@resolved ChuteLicenseStatus.EXPIRED
                        }
                    }
                    // The mapping follows the declaration order of VerificationStatus, so
                    // reordering that enum changes both these statuses and the events raised after
                    // the lock.
                    when (verification.status.ordinal) {
                        0 -> ChuteLicenseStatus.PRO
                        1, 2 -> ChuteLicenseStatus.EXPIRED
                        3 -> ChuteLicenseStatus.CLOCK_ANOMALY
                        4 -> ChuteLicenseStatus.DEVICE_MISMATCH
                        5 -> ChuteLicenseStatus.UNKNOWN
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                val currentToken = verification.token
                var serverTimeMs = current.serverTimeMs
                // Server time only advances when it is already positive: server seconds times
                // 1000, with negatives clamped to 0, and max keeps it from going back. For
                // example, 5000000 ms and 6000 s give 6000000.
                if (serverTimeMs > 0L) {
                    val serverTimeSec = verification.serverTimeSec
                    serverTimeMs = maxOf(serverTimeMs, 1000L * (if (serverTimeSec >= 0L) serverTimeSec else 0L))
                }
                var verifiedAtMs = (licenseStore.clock.invoke() as Number).toLong()
                val next: ChuteLicense
                if (currentToken != null) {
                    // With a token, the verification time advances only for PRO. Without a token,
                    // the copy keeps the current verifiedAtMs.
                    if (status != ChuteLicenseStatus.PRO) {
                        verifiedAtMs = current.verifiedAtMs
                    }
                    next = current.copy(
                        status = status,
                        plan = currentToken.plan,
                        expiresAtMs = currentToken.expiresAtMs,
                        edition = currentToken.edition,
                        seats = currentToken.seats,
                        licensee = currentToken.licensee,
                        licenseeContact = currentToken.licenseeContact,
                        serverTimeMs = serverTimeMs,
                        verifiedAtMs = verifiedAtMs,
                        tokenId = currentToken.tokenId,
                        expires = currentToken.expires,
                        needsUpgrade = verification.status == VerificationStatus.NEEDS_UPGRADE
                    )
                } else {
                    next = current.copy(
                        status = status,
                        serverTimeMs = serverTimeMs,
                        needsUpgrade = verification.status == VerificationStatus.NEEDS_UPGRADE
                    )
                }
                // Skip the write when only the timestamps moved, by less than an hour each.
                current = if (next.copy(serverTimeMs = current.serverTimeMs, verifiedAtMs = current.verifiedAtMs) == current &&
                    next.serverTimeMs - current.serverTimeMs < 3600000L &&
                    next.verifiedAtMs - current.verifiedAtMs < 3600000L
                ) {
                    // publish's return value becomes the result of the locked block.
                    licenseStore.publish(current)
                } else {
                    licenseStore.storage.write(next, true)
                    licenseStore.publish(next)
                }
            }
            current
        }
        // Events fire after the lock is released, and also when the certificate changed meanwhile
        // and nothing was updated.
        when (verification.status.ordinal) {
            4 -> eventCallback.invoke(LicenseEvent.OTHER_DEVICE, localLicense.certificate)
            5 -> eventCallback.invoke(LicenseEvent.INVALID, localLicense.certificate)
        }
        return verified
    }

    /**
     * Once the settable future in result is done, it is returned and nothing else happens.
     * Otherwise each call bumps the request count, replaces the pending chain and returns an rf_2
     * built for the current generation.
     */
    fun refresh(): ChainedFuture {
        val direct = DirectRunner.INSTANCE
        var current: ChainedFuture = result as SettableChainedFuture
        if (!current.isDone) {
            var versions: AtomicLong
            var packed: Long
            var generation: Int
            // The compare-and-set loop adds 1 to the low 32 bits and keeps the generation. Masking
            // stops overflow carrying upward: a count of 0x7FFFFFFF wraps to 0x80000000 and the
            // high half stays the same. For example, 0x8000000080000000 becomes
            // 0x8000000080000001.
            do {
                versions = source as AtomicLong
                packed = versions.get()
                generation = (packed ushr 32).toInt()
            } while (!versions.compareAndSet(
                    packed,
                    (generation.toLong() shl 32) or ((packed.toInt() + 1).toLong() and 0xffffffffL)
                )
            )
            @Suppress("UNCHECKED_CAST")
            val pendingRef = handler as AtomicReference<Any?>
            val next: ChainedFuture = SettableChainedFuture()
            // getAndSet installs next before any work starts, so a concurrent refresh chains
            // behind this one instead of starting its own first step.
            val previous = pendingRef.getAndSet(next) as ListenableFuture<*>?
            val task: PendingFuture
            // With no earlier chain, the first step runs at once on the calling thread through the
            // direct executor.
            if (previous == null) {
                val callable = qg_2.a(ChainStep(generation, this, 2))
                val runTask = CallableTask()
                task = runTask
                runTask.runner = CallableRunner(runTask, callable)
                direct.execute(runTask)
            } else {
                val fallback = qf_2(this, generation)
                val errorType = Throwable::class.java
                val wrapped = zf_2.a()
                // With an earlier chain, the fallback is attached to it for Throwable and runs on
                // the serial runner, so refresh steps follow each other in order.
                task = FutureFallbacks.catchingAsync(previous, errorType, wd_2(wrapped, 4, fallback), sink as SerialRunner)
            }
            next.setSource(task)
            current = rf_2(this, generation)
            // The completion is registered on the new chain with the direct executor, so it runs
            // on the thread that finishes that chain.
            next.addCallback(ChainCompletion(this, next, current, 1), direct)
        }
        return current
    }

    fun setModule(module: String) {
        // The module and the check results are passed to h_2.e with the messages shown, before
        // pending is replaced.
        h_2.e(se_2.a.matcher(module).matches(), "Module must match [a-z]+(_[a-z]+)*: %s", module)
        h_2.e(!se_2.c.contains(module), "Module name is reserved and cannot be used: %s", module)
        pending = module
    }

    fun setRelativePath(path: String) {
        // Only one leading slash is removed, because buildUri already puts "/" before the path.
        // For example, "/a/b" becomes "a/b", while "//a" becomes "/a".
        val relativePath = if (path.startsWith("/")) path.substring(1) else path
        sink = relativePath
    }

    fun buildUri(): Uri {
        val location = source as String
        val module = pending as String
        val account = handler as Account
        // These checks keep ':' and '/' out of the account parts, so the "type:name" segment
        // cannot add path levels or an ambiguous split.
        h_2.e(account.type.indexOf(':') == -1, "Account type contains ':'.")
        h_2.e(account.type.indexOf('/') == -1, "Account type contains '/'.")
        h_2.e(account.name.indexOf('/') == -1, "Account name contains '/'.")
        // For example, type "t", name "n" and relative path "data/x" give
        // "/files/common/t:n/data/x". An account equal to pe_2.a uses "shared" instead.
        val accountSegment = if (pe_2.a == account) {
            "shared"
        } else {
            "${account.type}:${account.name}"
        }
        val relativePath = sink as String?
        val fullPath = "/$location/$module/$accountSegment/$relativePath"
        val fragment = af_2.a((result as ListBuilder).build())
        return Uri.Builder()
            .scheme("android")
            .authority(store as String?)
            .path(fullPath)
            .encodedFragment(fragment)
            .build()
    }

    /**
     * Returns a cancelled future when the requested generation is already older than the current
     * one, or older than the waiting entry already registered. Otherwise it registers a new
     * waiting future and starts it from the starter's work or from the settable future.
     */
    fun futureForGeneration(generation: Int): ChainedFuture {
        val versions = source as AtomicLong
        if ((versions.get() ushr 32).toInt() > generation) {
            val cancelled = CancelledFuture.INSTANCE
            if (cancelled != null) {
                return cancelled
            }
            return CancelledFuture()
        }
        val waiting: ChainedFuture = sf_2(generation)
        // The outer loop re-reads the reference after another thread replaced it. The inner loop
        // retries the compare-and-set only while the value read is still in place.
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val latest = pending as AtomicReference<Any?>
            val existing = latest.get() as sf_2?
            if (existing != null && existing.h > generation) {
                val cancelled = CancelledFuture.INSTANCE
                if (cancelled != null) {
                    return cancelled
                }
                return CancelledFuture()
            }
            do {
                if (latest.compareAndSet(existing, waiting)) {
                    // The generation may have moved on between the first check and the
                    // compare-and-set. In that case, the new entry is cancelled and removed, but
                    // only if the reference still points to it, and the cancelled entry is
                    // returned.
                    if ((versions.get() ushr 32).toInt() > generation) {
                        waiting.cancel(true)
                        while (!latest.compareAndSet(waiting, null) && latest.get() === waiting) {
                        }
                        return waiting
                    }
                    val starter = store as qd_2
                    val work = starter.b as AsyncWork?
                    if (work != null) {
                        val executor = starter.c as DirectRunner?
                        if (executor != null) {
                            val callable = qg_2.a(work)
                            val runTask = CallableTask()
                            runTask.runner = CallableRunner(runTask, callable)
                            executor.execute(runTask)
                            waiting.setSource(runTask)
                            return waiting
                        }
                    }
                    waiting.setSource(result as SettableChainedFuture)
                    return waiting
                }
            } while (latest.get() === existing)
        }
    }

    companion object {
        @JvmStatic
        fun containsId(id: Int, ids: IntArray): Boolean {
            for (candidate in ids) {
                if (candidate == id) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun createButtonColorStateList(context: Context, baseColor: Int): ColorStateList {
            val colors = IntArray(4)
            val highlight = ThemeColors.themeAttrColor(context, R.attr.colorControlHighlight)
            colors[0] = ThemeColors.disabledThemeAttrColor(context, R.attr.colorButtonNormal)
            val states = arrayOfNulls<IntArray>(4)
            states[0] = ThemeColors.DISABLED_STATE
            states[1] = ThemeColors.PRESSED_STATE
            val pressedColor = ColorBlend.composite(highlight, baseColor)
            states[2] = ThemeColors.FOCUSED_STATE
            val focusedColor = ColorBlend.composite(highlight, baseColor)
            states[3] = ThemeColors.EMPTY_STATE
            colors[1] = pressedColor
            colors[2] = focusedColor
            colors[3] = baseColor
            return ColorStateList(states, colors)
        }

        @JvmStatic
        fun createRatingBarLayers(lookup: DrawableLookup, context: Context, dimenId: Int): LayerDrawable {
            val size = context.resources.getDimensionPixelSize(dimenId)
            val star = lookup.drawable(context, R.drawable.abc_star_black_48dp)
            val halfStar = lookup.drawable(context, R.drawable.abc_star_half_black_48dp)
            val background: BitmapDrawable
            val progress: BitmapDrawable
            // A bitmap star already at the target size is reused, and the progress layer wraps the
            // same bitmap. Otherwise the star is drawn into a new size-by-size ARGB bitmap that
            // background and progress share.
            if (star is BitmapDrawable && star.intrinsicWidth == size && star.intrinsicHeight == size) {
                background = star
                progress = BitmapDrawable(background.bitmap)
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                star!!.setBounds(0, 0, size, size)
                star.draw(canvas)
                background = BitmapDrawable(bitmap)
                progress = BitmapDrawable(bitmap)
            }
            // Repeating on X tiles one star across the progress width. Background and secondary
            // layers are not tiled.
            progress.setTileModeX(Shader.TileMode.REPEAT)
            val secondary: BitmapDrawable
            if (halfStar is BitmapDrawable && halfStar.intrinsicWidth == size && halfStar.intrinsicHeight == size) {
                secondary = halfStar
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                halfStar!!.setBounds(0, 0, size, size)
                halfStar.draw(canvas)
                secondary = BitmapDrawable(bitmap)
            }
            val layers = LayerDrawable(arrayOf<Drawable>(background, secondary, progress))
            // The standard layer ids let a rating bar find its background, secondary progress and
            // progress layers.
            layers.setId(0, android.R.id.background)
            layers.setId(1, android.R.id.secondaryProgress)
            layers.setId(2, android.R.id.progress)
            return layers
        }

        @JvmStatic
        fun applyTintFilter(drawable: Drawable, color: Int, mode: PorterDuff.Mode?) {
            // mutate lets the filter apply to this drawable alone and not to others sharing its
            // constant state. A null mode falls back to the default mode.
            drawable.mutate().colorFilter = TintFilters.colorFilter(color, mode ?: TintFilters.DEFAULT_MODE)
        }
    }
}
