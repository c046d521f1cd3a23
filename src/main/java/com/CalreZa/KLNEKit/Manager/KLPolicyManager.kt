/*
 * Builds adapter factories from parsed policies, policy groups and proxy providers, keeps them in
 * a registry keyed by policy-name match key, and resolves names to factories for routing. A reload
 * clears the registry, installs the Tailscale section, then registers plain policies and provider
 * policies with bulkRegistering set, registers groups in dependency order, and only then resolves
 * every underlying-proxy chain and hands out the global front. Registry state is guarded by
 * stateLock, while provider refresh state is guarded by proxyProviderLock; cleanPolicies takes
 * them in that order. Each reload bumps a generation counter, so a provider download started
 * earlier is discarded. HTTP providers are served from an on-disk cache while background downloads
 * refresh it and fire a debounced proxyProvidersDidRefresh callback.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAnyTLSAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLBuiltinProxyAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLFallbackAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLHTTPSAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLHysteria2AdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLLoadBalanceAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLMASQUEAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLMonoAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLMonoLiteAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRandomAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectFamilyAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRelayAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSSAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSSHAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSSIDAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSSIDFactoryEntry
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSSRAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSelectAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLShadowTLSAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSocks5AdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTUICAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTrojanAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLURLTestAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLUnsupportedAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLVLESSAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLVMessAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLWireGuardAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEMode
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022KeySet
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Method
import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessProcessor
import com.CalreZa.KLNEKit.Configurations.Import.KLProviderPayloadConverter
import com.CalreZa.KLNEKit.Configurations.Import.KLYAMLLimits
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.isTailscaleSectionAuthKeyUsable
import com.CalreZa.KLNEKit.Configurations.tailscaleSectionBoolean
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.Network.KLDownloadChain
import com.CalreZa.KLNEKit.Network.KLH2ConnectPool
import com.CalreZa.KLNEKit.Network.KLPolicyHTTPRequest
import com.CalreZa.KLNEKit.Shadowsocks.KLSSEncrypt
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Creates adapter factories from parsed policies and routes policy-name lookups. */
object KLPolicyManager : KLNotificationDelegate {
    /**
     * Subscribes to the same key that announceGlobalSelectionChange posts, so a change of the
     * global selection also reaches receiveNotification, which prewarms the new selection while
     * the tunnel runs.
     */
    init {
        KLNotificationCenter.register("kFactoryPrimaryAdapterChange", this)
    }

    /**
     * Posts a global primary-adapter change only when both names are non-empty and differ, so
     * ("HK", "JP") posts and ("HK", "HK") or ("", "JP") post nothing. The "name" entry is "PROXY"
     * only when that name still resolves to the built-in proxy, meaning no registered policy
     * spells PROXY; otherwise it is empty.
     */
    private fun announceGlobalSelectionChange(
        before: String,
        after: String,
    ) {
        if (before.isEmpty() || after.isEmpty() || before == after) {
            return
        }
        // Identity comparison against the built-in singleton; a user policy whose match key spells
        // PROXY makes definedFactory return that policy instead, and the check fails.
        val resolvesToBuiltinProxy = definedFactory("PROXY") === KLBuiltinProxyAdapterFactory
        KLNotificationCenter.post(
            "kFactoryPrimaryAdapterChange",
            mapOf(
                "name" to if (resolvesToBuiltinProxy) "PROXY" else "",
                "from" to before,
                "to" to after,
                "type" to "global",
                "global" to true,
            ),
        )
    }

    /**
     * Returns the factories that received the global front as an identity set;
     * resolveUnderlyingProxyChains releases every held factory missing from it. No front, a blank
     * name or DIRECT (in any case, after trimming) means nobody receives it. Unlike the test
     * helper, this passes an empty reaching set, so only the front's own reachable factories are
     * excluded.
     */
    private fun applyGlobalUnderlyingProxy(
        factories: List<KLAdapterFactory>,
    ): Set<KLAdapterFactory> {
        val frontName = this.globalUnderlyingProxy?.trim().orEmpty()
        if (frontName.isEmpty() || frontName.equals("DIRECT", ignoreCase = true)) {
            // An identity-based set, matching the identity set built by handOutGlobalFront, so
            // membership tests compare factory objects and not equals().
            return Collections.newSetFromMap(IdentityHashMap())
        }
        return handOutGlobalFront(factories, frontName, definedFactory(frontName), emptySet())
    }

    /** Registered Tailscale factory, if one exists and Tailscale routing is enabled. */
    fun activeTailscaleFactory(): KLTailscaleAdapterFactory? = tailscaleFactory?.takeIf { tailscaleRoutingEnabled }

    /** Control server of the registered Tailscale endpoint ("" when none). */
    fun activeTailscaleControlServer(): String = tailscaleFactory?.controlServer.orEmpty()

    /**
     * Reports acceptRoutes of the registered endpoint even while Tailscale routing is switched
     * off, unlike activeTailscaleFactory.
     */
    fun anyTailscaleAcceptsRoutes(): Boolean = tailscaleFactory?.acceptRoutes == true

    /**
     * True whenever an endpoint object exists, whether it came from a policy or from the Tailscale
     * section, and regardless of the routing switch.
     */
    val tailscaleRegistered: Boolean
        get() = tailscaleFactory != null

    // Internal backing store — all lists guarded by stateLock
    private val stateLock = Any()
    // Derived-policy registrations made while building a group are not added to
    // _selectablePolicyFactories
    private var registeringDerived = false
    /**
     * Match keys of every relay hop after the first, computed from the group list before any
     * policy is registered so registerBuilt can mark those factories as reached only through a
     * relay; derived "(via …)" copies of such hops are added by membersChainedThroughUpstream.
     */
    private var relayLaterHopKeys: Set<String> = emptySet()
    /**
     * Original policy objects in registration order, including provider policies and derived
     * copies; used to recompute include-* expansions, to copy members for group upstreams and by
     * isPolicyServerHost.
     */
    private val _oriPolicies = mutableListOf<KLPolicy>()
    /**
     * Original groups in registration order; a group is appended before its members are resolved,
     * so on-demand expansion sees it.
     */
    private val _oriPolicyGroups = mutableListOf<KLPolicyGroup>()

    /** Master switch for Tailscale routing. False: the factory stays registered but no
     * lookup hands it out for routing. */
    @Volatile
    private var tailscaleRoutingEnabled = true

    /**
     * Acts only on an actual change. Switching off stops the endpoint through stopForRuntimeSwitch
     * and makes getFactory and definedFactory stop returning it; switching on only flips the flag,
     * so lookups hand the endpoint out again.
     */
    fun setTailscaleRoutingEnabled(tailscaleRoutingEnabled: Boolean) {
        if (this.tailscaleRoutingEnabled != tailscaleRoutingEnabled) {
            this.tailscaleRoutingEnabled = tailscaleRoutingEnabled
            if (!tailscaleRoutingEnabled) {
                tailscaleFactory?.stopForRuntimeSwitch()
            }
        }
    }

    /** Current outbound traffic mode. */
    @Volatile
    var outboundMode: KLOutboundMode = KLOutboundMode.Rule
        /**
         * Writable only inside the module; cleanAll resets it to Rule, while a reload keeps the
         * current mode.
         */
        internal set

    /** QUIC block switch. */
    @Volatile
    var blockQUIC: KLBlockQUICMode = KLBlockQUICMode.Off

    @Volatile
    var udpUnsupportedPolicyFallsBackToDirect: Boolean = false

    /**
     * User policies that are neither DIRECT nor REJECT nor derived copies, plus every non-Select
     * group; guarded by stateLock.
     */
    private val _selectablePolicyFactories = mutableListOf<KLAdapterFactory>()

    /** All manually selectable policy factories, as a snapshot copy */
    val selectablePolicyFactories: List<KLAdapterFactory> get() = synchronized(stateLock) { _selectablePolicyFactories.toList() }

    /**
     * Backing field of selectPolicyFactory; reloadPoliciesLocked writes it directly to restore a
     * selection without posting a change.
     */
    @Volatile
    private var globalSelection: KLAdapterFactory? = null

    /**
     * The setter announces only when both the old and new factory are non-null and differ by
     * identity, so the first assignment from null in registerBuilt and clearing to null post
     * nothing.
     */
    var selectPolicyFactory: KLAdapterFactory?
        get() = globalSelection
        set(value) {
            val previous = globalSelection
            globalSelection = value
            if (previous != null && value != null && previous !== value) {
                announceGlobalSelectionChange(previous.name, value.name)
            }
        }

    /** All user-defined select-group factories, as a snapshot copy */
    val selectablePolicyGroupFactories: List<KLAdapterFactory> get() = synchronized(stateLock) { _selectablePolicyGroupFactories.toList() }
    /**
     * Select groups only, kept apart so prewarming always follows them; a reload reorders this
     * list to configuration order when every group is found by name.
     */
    private val _selectablePolicyGroupFactories = mutableListOf<KLAdapterFactory>()

    /**
     * One factory per match key, covering policies, provider policies, derived copies and groups
     * alike; the first registration under a key wins and later duplicates are dropped. Built-in
     * DIRECT, REJECT and PROXY are answered before or after this map by the lookups.
     */
    private val policies: MutableMap<String, KLAdapterFactory> = mutableMapOf()
    // Match keys that spell PROXY, collected at registration time so lookups of PROXY
    // find a user policy with that spelling without scanning every policy
    @Volatile
    private var proxySpellingKeys: List<String> = emptyList()
    /** Tailscale endpoint factory, if one is registered */
    @Volatile
    private var tailscaleFactory: KLTailscaleAdapterFactory? = null
    /**
     * Policies materialized for each proxy provider, keyed by the provider's match key; filled
     * during reload before those policies are registered.
     */
    private val proxyProviderPolicies: MutableMap<String, List<KLPolicy>> = mutableMapOf()
    /** Expanded members of groups using include-*; set only while a reload registers its
     * groups, empty otherwise, in which case the members are recomputed on demand. */
    private var groupExpansions: Map<KLPolicyGroup, ExpandedGroupMembers> = emptyMap()

    /**
     * Expanded membership of one group: the group's own names first, then names gathered by
     * include-* rules, each kept once in first-seen order.
     */
    class ExpandedGroupMembers(
        val policyNames: List<String>,
        val providerNames: List<String>,
    )
    /** Whole-list registration in progress: per-item chain resolution is skipped */
    private var bulkRegistering = false

    /**
     * Separate lock so dangling-reference bookkeeping never waits on stateLock or
     * proxyProviderLock.
     */
    private val danglingReferenceLock = Any()
    /**
     * Keys of the form referrer, NUL, policy name; a key is added once, so the warning and
     * notification for that pair happen once per configuration, and cleanPolicies clears the set
     * so a reload reports again.
     */
    private val danglingReferences = mutableSetOf<String>()

    /** Guards the proxy-provider generation, reapply token and cache writes. */
    private val proxyProviderLock = Any()
    /**
     * Incremented by every cleanPolicies; each download captures the value at start and drops its
     * result when the value has moved on.
     */
    private var proxyProviderGeneration: Long = 0
    /**
     * Incremented on every scheduled reapply; only the run whose token is still current invokes
     * the callback, which debounces bursts.
     */
    private var proxyProviderReapplyToken: Long = 0
    /**
     * Pending debounced reapply; cancelled without interrupting when a newer one is scheduled or
     * the policies are cleaned.
     */
    private var proxyProviderReapplyFuture: ScheduledFuture<*>? = null
    /**
     * Cache directory under the JVM temporary directory; files are named by a SHA-1 of the
     * provider URL or name.
     */
    private val proxyProviderCacheDir = File(System.getProperty("java.io.tmpdir"), "kl_proxy_providers")
    /**
     * A single daemon thread runs the debounced reapply tasks, so they never overlap and never
     * keep the JVM alive.
     */
    private val proxyProviderRefreshExecutor =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.ProxyProvider.Refresh").apply { isDaemon = true }
        }

    /**
     * The shared DIRECT singleton; buildFactory returns it for DIRECT policies and skips
     * per-policy settings so the shared instance is not rewritten.
     */
    private val direct = KLDirectAdapterFactory
    /**
     * The shared REJECT instance, also used as the upstream of every broken or undefined chain.
     */
    private val reject = KLRejectAdapterFactory.INSTANCE

    /**
     * Hook run after a downloaded payload has been converted but before the commit lock is taken,
     * letting a test reload in between.
     */
    @Volatile
    internal var beforeProxyProviderCommitForTesting: (() -> Unit)? = null

    /**
     * Invoked on the refresh scheduler thread once the debounce delay has passed without a newer
     * refresh or a reload.
     */
    @Volatile
    var proxyProvidersDidRefresh: (() -> Unit)? = null

    /**
     * Overrides DOWNLOAD_TIMEOUT_MILLIS for downloadTextThroughPolicy when set.
     */
    @Volatile
    internal var downloadTimeoutMillisForTesting: Long? = null

    /** Direct proxy-provider download. */
    @Volatile
    internal var proxyProviderDownloader: (String, (Boolean, String?) -> Unit) -> Unit =
        { url, complete ->
            KLUtils.downloadContent(url, complete)
        }

    /** Proxy-provider download through a named policy. */
    @Volatile
    internal var policyDownloader: (String, String, Int, (Boolean, String?) -> Unit) -> Unit =
        { url, policy, maxBytes, complete ->
            Thread {
                // Any exception thrown by the policy download becomes a failed completion with
                // null content, so callers see success only when text came back.
                val content = runCatching { downloadTextThroughPolicy(url, policy, maxBytes) }.getOrNull()
                complete(content != null, content)
            }.apply {
                // One daemon thread per download, so a slow transfer neither blocks the caller nor
                // holds the JVM open.
                name = "KL.PolicyDownload"
                isDaemon = true
            }.start()
        }

    /**
     * Restores the direct downloader and clears both hooks; policyDownloader and
     * downloadTimeoutMillisForTesting keep whatever value they hold.
     */
    internal fun resetProxyProviderTestingState() {
        proxyProviderDownloader = { url, complete ->
            KLUtils.downloadContent(url, complete)
        }
        beforeProxyProviderCommitForTesting = null
        proxyProvidersDidRefresh = null
    }

    /** Whether a provider download should go through the named policy. */
    fun downloadGoesThroughPolicy(preferredPolicy: String?): Boolean {
        // Trims before comparing, so null, "", "  " and " direct " all mean a direct download,
        // while "Proxy-A" goes through the named policy.
        val name = preferredPolicy?.trim().orEmpty()
        return name.isNotEmpty() && !name.equals("DIRECT", ignoreCase = true)
    }

    /** GET through the named policy, following redirects; non-2xx answers throw. */
    @Throws(IOException::class)
    fun downloadTextThroughPolicy(url: String, policyName: String, maxBytes: Int): String {
        // The name is trimmed here, and definedFactory trims again, so surrounding spaces in the
        // configuration do not matter.
        val name = policyName.trim()
        // An undefined policy falls back to REJECT, so the download fails instead of silently
        // leaving directly.
        val factory = definedFactory(name) ?: run {
            KLLogWarning {
                "download policy '$name' is not defined; using REJECT"
            }
            KLRejectAdapterFactory.INSTANCE
        }
        // The chain carries the current request, the remaining time and the remaining byte budget
        // across redirect hops, seeded with the 30-second default and the caller's byte limit.
        val chain = KLDownloadChain(
            URL(url),
            downloadTimeoutMillisForTesting ?: DOWNLOAD_TIMEOUT_MILLIS,
            maxBytes.toLong(),
        )
        // Declared outside the loop so the status of the last hop is available to the exception
        // after the loop ends.
        var response: KLPolicyHTTPRequest.Response
        do {
            val request = chain.request
            // Each hop is a separate request through the same factory. The fixed Accept header
            // comes first in the map sum, so a header of the same name from the chain replaces it.
            // The remaining byte budget is clamped to Int.MAX_VALUE before conversion, so a budget
            // above 2,147,483,647 does not wrap negative.
            response = KLPolicyHTTPRequest(
                factory,
                "GET",
                request.url,
                mapOf("Accept" to "*/*") + request.headers,
                null,
                chain.remainingBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            ).execute(chain.remainingMillis())
            // Any 2xx answer ends the loop at once; the body goes through the rule-set payload
            // decoder before being returned as text.
            if (response.status in 200..299) {
                return KLRuleSetManager.decodeProviderPayload(response.body)
            }
            // The Location header is matched case-insensitively, since servers differ in header
            // spelling; it is null when absent, which the chain receives as is.
            val location = response.headers.entries.firstOrNull { it.key.equals("Location", ignoreCase = true) }?.value
        } while (chain.follow(response.status, location, response.body.size.toLong()) != null)
        // Reached when chain.follow returns null for a non-2xx answer; the message carries only
        // the last status code, such as "HTTP 404".
        throw IOException("HTTP ${response.status}")
    }

    /** Generic policy-name lookup; undefined names yield an unsupported placeholder factory. */
    fun getFactory(policyName: String, referrer: String? = null): KLAdapterFactory {
        if (policyName.equals("DIRECT", ignoreCase = true)) {
            return direct
        }
        if (KLRejectFamilyAdapterFactory.isRejectPolicyName(policyName)) {
            return KLRejectFamilyAdapterFactory.forPolicyName(policyName) ?: reject
        }
        if (policyName.equals("TAILSCALE", ignoreCase = true)) {
            // The TAILSCALE name is answered before the registry, so it reaches the section
            // endpoint, which is never put into the registry map.
            val tailscale = this.tailscaleFactory
            if (tailscale == null || !this.tailscaleRoutingEnabled) {
                return danglingFactory(policyName, referrer)
            }
            return tailscale
        }
        // Names are normalized through kLPolicyNameMatchKey both here and at registration, so
        // lookups match however the registration normalized them.
        if ((this.policies.containsKey(kLPolicyNameMatchKey(policyName)))) {
            val factory = this.policies.getValue(kLPolicyNameMatchKey(policyName))
            // Nothing may route through a stopped Tailscale endpoint.
            if (factory is KLTailscaleAdapterFactory && !this.tailscaleRoutingEnabled) {
                return danglingFactory(policyName, referrer)
            }
            return factory
        }
        if (policyName.equals("PROXY", ignoreCase = true)) {
            // Reached only when no registry entry holds this exact key; a registered policy with
            // another PROXY spelling wins over the built-in proxy.
            return proxySpellingVariant() ?: KLBuiltinProxyAdapterFactory
        }
        return danglingFactory(policyName, referrer)
    }

    /**
     * Every call builds a fresh placeholder, while the warning and notification are limited to the
     * first occurrence of each referrer and name pair.
     */
    private fun danglingFactory(policyName: String, referrer: String?): KLAdapterFactory {
        noteDanglingReference(policyName, referrer)
        return unknownFactory(policyName)
    }

    /**
     * The protocol label carries "Unknown:" plus the name, and the factory name is the requested
     * name, so the placeholder appears under the name the configuration used.
     */
    private fun unknownFactory(policyName: String): KLUnsupportedAdapterFactory {
        val factory = KLUnsupportedAdapterFactory("Unknown:$policyName")
        factory.name = policyName
        return factory
    }

    /**
     * Keeps host and port on the placeholder so a dropped policy still shows where it pointed.
     */
    private fun unsupportedFactory(policy: KLPolicy, protocol: String): KLUnsupportedAdapterFactory {
        val factory = KLUnsupportedAdapterFactory(protocol, policy.host, policy.port)
        factory.name = policy.name
        return factory
    }

    // MARK: - Global underlying proxy

    /** Global front policy name; DIRECT or empty disables it. */
    @Volatile
    var globalUnderlyingProxy: String? = null

    /**
     * Same trimming and DIRECT test as applyGlobalUnderlyingProxy, so registration and the resolve
     * pass agree on whether a front exists.
     */
    private fun globalFrontConfigured(): Boolean {
        val name = globalUnderlyingProxy?.trim().orEmpty()
        return name.isNotEmpty() && !name.equals("DIRECT", ignoreCase = true)
    }

    /** Whether a policy factory may be carried through the global front. */
    private fun globalFrontMayChain(factory: KLAdapterFactory): Boolean {
        // Used while policies are still being registered, so it only looks at the factory itself;
        // reachability from the front and explicit chains are decided later by handOutGlobalFront.
        if (factory is KLDirectAdapterFactory) {
            return false
        }
        if (factory is KLRejectFamilyAdapterFactory) {
            return false
        }
        if (factory is KLBuiltinProxyAdapterFactory) {
            return false
        }
        if (factory is KLRelayAdapterFactory) {
            return false
        }
        if (factory is KLUnsupportedAdapterFactory) {
            return false
        }
        // A non-empty member list marks a group, and only single leaf policies can be carried by
        // the front.
        return factory.memberFactories().isEmpty() &&
            // A policy with its own upstream keeps it
            !factory.declaresOwnUpstream &&
            factory.supportsUnderlyingProxy
    }

    /** Reserve a factory for the global front until the resolve pass decides. */
    private fun holdForGlobalFront(factory: KLAdapterFactory) {
        // Records no target and the hold reason as the error, so a held factory is not treated as
        // chained to anything until the resolve pass either hands it the front or releases it; the
        // flag lets that pass recognise it.
        factory.setUnderlyingProxyResolution("", null, GLOBAL_FRONT_HELD)
        factory.chainedByGlobalFront = true
    }

    /** Hand the global front to policies that did not set their own upstream.
     *
     * The configured front itself and anything it reaches are excluded, as are the
     * names in [reaching]. */
    private fun handOutGlobalFront(
        factories: List<KLAdapterFactory>,
        frontName: String,
        front: KLAdapterFactory?,
        reaching: Set<String>,
    ): Set<KLAdapterFactory> {
        // Identity-based, so two distinct factories that compare equal are still tracked
        // separately.
        val applied: MutableSet<KLAdapterFactory> = Collections.newSetFromMap(IdentityHashMap())
        // An undefined front is still handed out, with REJECT as the carrier, so the affected
        // policies reject traffic instead of falling back to direct connections.
        if (front == null) {
            KLLogWarning {
                "global-underlying-proxy '$frontName' is not defined; policies using it reject traffic"
            }
        }
        // The front and everything it reaches keep their own paths; otherwise the front would
        // carry itself. With a front group G of members A and B, neither A nor B receives the
        // front.
        val reached: Set<KLAdapterFactory> = front?.let { factoriesReachableFrom(it) } ?: emptySet()
        val skippedUnchainable = mutableListOf<String>()
        for (factory in factories) {
            // Leaf policies only, and a factory already chained is skipped unless that chain is
            // the global-front hold, so an explicit underlying-proxy is never overridden. The last
            // clause also skips names in the reaching set, which the test helper fills.
            if (factory !is KLDirectAdapterFactory &&
                factory !is KLRejectFamilyAdapterFactory &&
                factory !is KLBuiltinProxyAdapterFactory &&
                factory !is KLRelayAdapterFactory &&
                factory !is KLUnsupportedAdapterFactory &&
                factory.memberFactories().isEmpty() &&
                (!factory.isChained || factory.chainedByGlobalFront) &&
                !factory.declaresOwnUpstream &&
                factory !in reached &&
                (factory.name.isEmpty() || kLPolicyNameMatchKey(factory.name) !in reaching)
            ) {
                // Such factories are neither chained nor added to applied, so the resolve pass
                // releases them; their names are gathered into one warning.
                if (!factory.supportsUnderlyingProxy) {
                    skippedUnchainable.add(factory.name)
                    continue
                }
                factory.setUnderlyingProxyResolution(
                    frontName,
                    front ?: KLRejectAdapterFactory.INSTANCE,
                    if (front == null) "global-underlying-proxy '$frontName' is not defined" else null,
                )
                factory.chainedByGlobalFront = true
                applied.add(factory)
                // A chain leading back to this policy would drop every stream
                val pathological = BooleanArray(1)
                // A chain that is definitely unbounded within 16 hops loops back through the
                // front, so that policy alone is switched to REJECT; an undecidable result keeps
                // the front in place.
                if (front != null && !KLAdapterFactory.chainIsBounded(factory, 16, pathological) && !pathological[0]) {
                    KLLogWarning {
                        "global-underlying-proxy '$frontName' leads back to '${factory.name}'; that policy rejects traffic"
                    }
                    factory.underlyingProxyError = "global-underlying-proxy leads back to the policy"
                    factory.underlyingFactory = KLRejectAdapterFactory.INSTANCE
                }
            }
        }
        // One warning listing every policy the front could not carry, such as "'A', 'B'", instead
        // of one line per policy.
        if (skippedUnchainable.isNotEmpty()) {
            KLLogWarning {
                "global-underlying-proxy '$frontName' cannot carry ${skippedUnchainable.joinToString(", ") { "'$it'" }}"
            }
        }
        return applied
    }

    /**
     * Test entry point taking stateLock. It passes the names reachable from the front, or from
     * REJECT when the front is undefined, as the reaching set.
     */
    internal fun handOutGlobalUnderlyingProxyForTest(factories: List<KLAdapterFactory>): Set<KLAdapterFactory> =
        synchronized(stateLock) {
            if (!globalFrontConfigured() || policies.isEmpty()) {
                return Collections.newSetFromMap(IdentityHashMap())
            }
            val frontName = globalUnderlyingProxy?.trim().orEmpty()
            val front = definedFactory(frontName)
            handOutGlobalFront(factories, frontName, front, namesReachedFrom(front ?: reject))
        }

    /** Match keys of every policy reached from the global front, or null when no front is configured. */
    internal fun namesReachedThroughGlobalUnderlyingProxy(): Set<String>? =
        synchronized(stateLock) {
            // Null means there is nothing to compute: no front is configured or the registry is
            // empty.
            if (!globalFrontConfigured() || policies.isEmpty()) {
                return null
            }
            val frontName = globalUnderlyingProxy?.trim().orEmpty()
            val front = definedFactory(frontName)
            // An undefined front is measured from REJECT, which reaches only itself, so the result
            // then holds at most REJECT's own key.
            namesReachedFrom(front ?: reject)
        }

    /** Every factory reachable through members, relay hops and underlying factories (at most 4096). */
    private fun factoriesReachableFrom(factory: KLAdapterFactory): Set<KLAdapterFactory> {
        // Depth-first walk using the deque as a stack; add() on the identity set returns false for
        // an already-seen factory, which stops cycles from looping.
        val result = Collections.newSetFromMap<KLAdapterFactory>(IdentityHashMap())
        val pending = ArrayDeque<KLAdapterFactory>()
        pending.addLast(factory)
        // The 4096 cap bounds the walk on very large graphs, so the set may be incomplete past
        // that size.
        while (pending.isNotEmpty() && result.size < 4096) {
            val current = pending.removeLast()
            if (result.add(current)) {
                for (member in current.memberFactories()) {
                    pending.addLast(member)
                }
                for (member in current.relayMembersForWalk) {
                    pending.addLast(member)
                }
                // The resolved underlying factory is followed as well, so a front that is itself
                // chained includes its carriers.
                current.underlyingFactory?.let(pending::addLast)
            }
        }
        return result
    }

    /**
     * Factories with an empty name, such as some built-ins, contribute no key.
     */
    private fun namesReachedFrom(factory: KLAdapterFactory): Set<String> =
        factoriesReachableFrom(factory)
            .mapNotNull { it.name.takeIf(String::isNotEmpty)?.let(::kLPolicyNameMatchKey) }
            .toSet()

    /** Warn once per (policy, referrer) about policy names that resolved to no factory and
     * post a notification about it. */
    private fun noteDanglingReference(policyName: String, referrer: String?) {
        val origin = referrer.orEmpty()
        // The NUL separator keeps pairs like ("a", "bc") and ("ab", "c") apart, provided no name
        // contains NUL.
        val key = "$origin\u0000$policyName"
        // add() is true only the first time, and the check runs under the lock, so concurrent
        // lookups warn once.
        val isNew = synchronized(danglingReferenceLock) { danglingReferences.add(key) }
        if (!isNew) {
            return
        }
        KLLogWarning {
            if (referrer == null) {
                "policy '$policyName' is not defined"
            } else {
                "$referrer references undefined policy '$policyName'"
            }
        }
        // The notification carries an empty referrer string when the lookup had none.
        KLNotificationCenter.post("KLPolicyDanglingReferenceNotification", mapOf("policy" to policyName, "referrer" to origin))
    }

    /**
     * Called with stateLock held from register. The policy's own upstream is recorded before the
     * duplicate check, chains are resolved immediately unless a whole list is being registered,
     * and the first non-built-in, non-derived policy becomes the global selection.
     */
    private fun registerBuilt(policy: KLPolicy, built: KLAdapterFactory?) {
        if (built == null) {
            KLLogWarning {
                "factory construction returned nil for policy '${policy.name}'; dropping"
            }
            return
        }
        // Record the declared upstream now; chains are resolved once all policies exist.
        if (policy.type !== KLPolicyType.Direct && policy.type !== KLPolicyType.Reject) {
            if (policy.tranOptions.underlyingProxy.isNotEmpty()) {
                // Marks the factory as owning its upstream, which keeps both globalFrontMayChain
                // and handOutGlobalFront away from it.
                built.declaresOwnUpstream = true
                built.setUnderlyingProxyResolution(policy.tranOptions.underlyingProxy.trim(), null, null)
                // During bulk registration the upstream may be registered later in the list, so
                // the undefined warning is left to the single resolve pass.
                if (!bulkRegistering && definedFactory(policy.tranOptions.underlyingProxy) == null) {
                    KLLogWarning {
                        "'${policy.name}' references undefined policy '${policy.tranOptions.underlyingProxy}'; its traffic will be rejected"
                    }
                }
            } else if (globalFrontConfigured() && globalFrontMayChain(built)) {
                // Held for the global front; its ping waits until the resolve pass decides
                holdForGlobalFront(built)
                built.pingDeferred = true
            }
        }
        // First registration wins; a later policy with the same match key is dropped after its
        // factory was built, and its original still stays in _oriPolicies.
        if (policies.keys.contains(kLPolicyNameMatchKey(policy.name))) {
            KLLogWarning { "duplicate policy name; dropping" }
            return
        }
        this.policies[kLPolicyNameMatchKey(policy.name)] = built
        // Outside bulk registration every new name may complete some pending chain, so the full
        // resolve pass runs after each registration.
        if (!bulkRegistering) {
            resolveUnderlyingProxyChains()
        }
        // A later hop of a relay group is only reached through that relay
        if (policy.type !== KLPolicyType.Direct &&
            policy.type !== KLPolicyType.Reject &&
            kLPolicyNameMatchKey(policy.name) in relayLaterHopKeys
        ) {
            built.reachedThroughRelay = true
        }
        // Runs after the registry entry and the upstream decision, so the factory starts with its
        // final settings.
        built.afterInit()
        // Built-ins and derived registrations are not user-selectable entries
        if (policy.type !== KLPolicyType.Direct &&
            policy.type !== KLPolicyType.Reject &&
            !registeringDerived
        ) {
            // Only the first selectable policy becomes the global selection; the setter posts
            // nothing because the previous selection is null.
            _selectablePolicyFactories.add(built)
            if (selectPolicyFactory == null) {
                selectPolicyFactory = built
            }
        }
    }

    /**
     * Maps each policy type to its factory. Settings the runtime cannot honour become a named
     * placeholder carrying host and port instead of null, so every branch shown yields a factory.
     * It then logs option problems and copies the common transport settings onto every
     * non-built-in factory.
     */
    internal fun buildFactory(policy: KLPolicy): KLAdapterFactory? {
        // Registers the policy's server details with the redactor before any log line below can
        // mention them.
        if (KLConfiguration.redactServerInfo) {
            policy.registerServerInfo()
        }

        val factory: KLAdapterFactory = when (policy.type) {
            KLPolicyType.Direct -> direct

            KLPolicyType.Reject -> reject

            KLPolicyType.SOCKS, KLPolicyType.SOCKSTLS -> {
                // Sets tls on the policy's own options object, so the flag stays on the policy
                // after this call, not only in the factory.
                if (policy.type == KLPolicyType.SOCKSTLS) {
                    // SOCKSTLS is SOCKS with TLS enabled
                    policy.tranOptions.tls = true
                }
                KLSocks5AdapterFactory(
                    policy.host,
                    policy.port,
                    policy.username,
                    policy.password,
                    policy.tranOptions,
                ).apply { name = policy.name }
            }

            KLPolicyType.HTTP, KLPolicyType.HTTPS -> {
                // Like SOCKSTLS, this writes tls into the policy's options object before the
                // factory reads it.
                if (policy.type == KLPolicyType.HTTPS) {
                    // HTTPS is HTTP with TLS enabled
                    policy.tranOptions.tls = true
                }
                KLHTTPSAdapterFactory(
                    policy.host,
                    policy.port,
                    policy.username,
                    policy.password,
                    policy.tranOptions,
                ).apply { name = policy.name }
            }

            KLPolicyType.SS -> {
                // Only http and tls obfs modes are handled
                if (!policy.tranOptions.wsEnable &&
                    policy.obfs.isNotEmpty() && policy.obfs != "http" && policy.obfs != "tls"
                ) {
                    KLLogWarning { "ss policy '${policy.name}' obfs mode '${policy.obfs}' is not supported" }
                }
                // The check is case-insensitive on the prefix, so "2022-BLAKE3-AES-128-GCM" counts
                // as a 2022 method and skips the legacy cipher table.
                val isSS2022 = policy.method.lowercase().startsWith("2022-blake3-")
                // Legacy methods must exist in the cipher table; an unknown one turns the policy
                // into a placeholder, not a dropped entry.
                if (!isSS2022 && !KLSSEncrypt.isCipherExisted(policy.method)) {
                    KLLogWarning { "ss policy '${policy.name}' uses unsupported cipher '${policy.method}'; dropping" }
                    unsupportedFactory(policy, "SS")
                } else if (isSS2022 &&
                    KLSS2022KeySet.keySetWithPassword(
                        policy.password,
                        KLSS2022Method.methodWithName(policy.method),
                    ) == null
                ) {
                    // 2022 methods need a valid base64 key, checked at config load
                    KLLogWarning { "ss policy '${policy.name}' method '${policy.method}' requires a base64 key of the method length; dropping" }
                    unsupportedFactory(policy, "SS")
                } else {
                    KLSSAdapterFactory(
                        policy.host,
                        policy.port,
                        policy.method,
                        policy.password,
                        policy.obfs,
                        policy.obfs_param,
                        policy.tranOptions,
                    ).apply { name = policy.name }
                }
            }

            KLPolicyType.SSR -> {
                // Method, protocol and obfs are checked together; any unsupported combination
                // yields a placeholder.
                if (!KLSSRAdapterFactory.isSupported(policy.method, policy.protocol, policy.obfs)) {
                    KLLogWarning {
                        "ssr policy '${policy.name}' uses an unsupported cipher/protocol/obfs profile; dropping"
                    }
                    unsupportedFactory(policy, "SSR")
                } else {
                    KLSSRAdapterFactory(
                        policy.host,
                        policy.port,
                        policy.method,
                        policy.password,
                        policy.protocol,
                        policy.protocol_param,
                        policy.obfs,
                        policy.obfs_param,
                        policy.tranOptions,
                    ).apply { name = policy.name }
                }
            }

            KLPolicyType.Trojan -> {
                // Only warns: a Trojan policy without TLS, gRPC or REALITY is still built.
                if (!policy.tranOptions.tls &&
                    !policy.tranOptions.grpcEnable &&
                    !policy.tranOptions.reality
                ) {
                    KLLogWarning { "trojan policy '${policy.name}' does not enable TLS" }
                }
                KLTrojanAdapterFactory(
                    policy.host,
                    policy.port,
                    policy.password,
                    policy.tranOptions,
                ).apply { name = policy.name }
            }

            KLPolicyType.VMess -> {
                // Only names accepted by isSupportedMethod reach the non-null assertion on
                // methodWithName below.
                if (!KLVMessProcessor.isSupportedMethod(policy.method)) {
                    KLLogWarning { "vmess policy '${policy.name}' uses unsupported method '${policy.method}'; dropping" }
                    unsupportedFactory(policy, "VMess")
                } else {
                    KLVMessAdapterFactory(
                        policy.host,
                        policy.port,
                        policy.password,
                        KLVMessProcessor.methodWithName(policy.method)!!,
                        policy.tranOptions,
                    ).apply { name = policy.name }
                }
            }

            KLPolicyType.VLESS -> {
                KLVLESSAdapterFactory(
                    policy.host,
                    policy.port,
                    policy.password,
                    policy.tranOptions,
                ).apply { name = policy.name }
            }

            KLPolicyType.SSH -> {
                KLSSHAdapterFactory(
                    policy.host,
                    policy.port,
                    policy.username,
                    policy.password,
                    policy.tranOptions,
                ).apply { name = policy.name }
            }

            KLPolicyType.AnyTLS -> {
                KLAnyTLSAdapterFactory(
                    policy.host,
                    policy.port,
                    policy.password,
                    policy.tranOptions,
                ).apply { name = policy.name }
            }
            KLPolicyType.TUIC -> {
                KLTUICAdapterFactory(policy.host, policy.port, policy.username, policy.password, policy.tranOptions)
                    .apply { name = policy.name }
            }
            KLPolicyType.Hysteria2 -> {
                KLHysteria2AdapterFactory(policy.host, policy.port, policy.password, policy.tranOptions)
                    .apply { name = policy.name }
            }
            KLPolicyType.WireGuard, KLPolicyType.AmneziaWG -> {
                KLWireGuardAdapterFactory(
                    policy.host,
                    policy.port,
                    policy.password,
                    policy.tranOptions.peerPublicKey,
                    policy.tranOptions.presharedKey,
                    policy.tranOptions.selfIP.ifBlank { "10.0.0.2" },
                    policy.tranOptions.selfIPv6.ifBlank { null },
                    policy.tranOptions,
                ).apply { name = policy.name }
            }
            KLPolicyType.ShadowTLS -> {
                KLShadowTLSAdapterFactory(policy.host, policy.port, policy.password, policy.tranOptions)
                    .apply { name = policy.name }
            }
            KLPolicyType.MASQUE -> {
                // An empty token becomes null; only the exact lowercase mode "tcp" selects TCP,
                // and any other value, including "TCP", selects CONNECT-UDP.
                KLMASQUEAdapterFactory(
                    policy.host,
                    policy.port,
                    policy.tranOptions.masqueToken.ifEmpty { null },
                    if (policy.tranOptions.masqueMode == "tcp") KLMASQUEMode.TCP else KLMASQUEMode.ConnectUDP,
                    policy.tranOptions,
                ).apply { name = policy.name }
            }
            KLPolicyType.Mono -> {
                // The password must hold exactly one colon: "abc:def" gives two parts and is used,
                // while "abc" or "abc:d:e" give one or three parts and yield a placeholder.
                val credentials = policy.password.split(":")
                val created = if (credentials.size == 2) {
                    KLMonoAdapterFactory.create(
                        policy.host,
                        policy.port,
                        policy.method,
                        credentials[0],
                        credentials[1],
                        policy.tranOptions,
                    )
                } else {
                    KLLogWarning { "mono policy '${policy.name}' missing UUID:password; dropping" }
                    null
                }
                // A null from create and a malformed password both end in the same placeholder,
                // keeping the policy name.
                created?.apply { name = policy.name } ?: unsupportedFactory(policy, "mono")
            }
            KLPolicyType.MonoLite -> {
                // Same colon-split rule as Mono; the separate UDP port is taken from the transfer
                // options.
                val credentials = policy.password.split(":")
                val created = if (credentials.size == 2) {
                    KLMonoLiteAdapterFactory.create(
                        policy.host,
                        policy.port,
                        policy.tranOptions.monoUDPPort,
                        policy.method,
                        credentials[0],
                        credentials[1],
                        policy.tranOptions,
                    )
                } else {
                    KLLogWarning { "monolite policy '${policy.name}' missing UUID:password; dropping" }
                    null
                }
                created?.apply { name = policy.name } ?: unsupportedFactory(policy, "monolite")
            }
            // The endpoint is also stored as the Tailscale factory, which is why register refuses
            // a second Tailscale policy.
            KLPolicyType.Tailscale -> {
                val adapter =
                    KLTailscaleAdapterFactory(
                        policy.tranOptions.tailscaleControlServer,
                        policy.tranOptions.tailscaleAuthKey,
                        policy.tranOptions,
                    )
                adapter.name = policy.name
                this.tailscaleFactory = adapter
                adapter
            }
        }

        // Record options this policy type does not honour so they show up in the log
        policy.tranOptions.recordOptionsNotHonouredByPolicyType(policy.type)
        // Info only: the HTTP/2 TLS profile applies when the options use HTTP/2 CONNECT.
        if (policy.tranOptions.monoHTTP2TLSProfile && policy.tranOptions.usesHTTP2Connect()) {
            KLLogInfo { "mono policy '${policy.name}' uses the HTTP/2 TLS profile" }
        }
        val tranOptions = policy.tranOptions
        // ECH needs a fingerprint and is not carried over gRPC or XHTTP. When the fingerprint is
        // missing, that reason is reported even if gRPC or XHTTP is also on.
        if (tranOptions.ech &&
            (tranOptions.effectiveFingerprint.isEmpty() || tranOptions.grpcEnable || tranOptions.xhttpEnable)
        ) {
            val suffix = if (tranOptions.effectiveFingerprint.isEmpty()) {
                "it needs a fingerprint (set fingerprint= or global-client-fingerprint)"
            } else {
                "gRPC and XHTTP do not carry it"
            }
            KLLogNotify { "policy '${policy.name}': ech requested but $suffix" }
        }
        // One notice lists every option key the parser could not apply for this policy.
        val unsupported = policy.tranOptions.unsupportedOptionKeys
        if (unsupported.isNotEmpty()) {
            KLLogNotify { "policy '${policy.name}' uses unsupported options: ${unsupported.joinToString(", ")}" }
        }

        val testURL = policy.tranOptions.testURL
        // A blank test URL becomes null, leaving the latency URL to whatever the factory uses by
        // default.
        factory.latencyTestURL = if (testURL.isBlank()) null else testURL
        // Skipped for DIRECT and REJECT, since those are shared instances and one policy's
        // settings would leak into every use.
        if (policy.type !== KLPolicyType.Direct && policy.type !== KLPolicyType.Reject) {
            factory.udpRelayDisabled = policy.tranOptions.udpRelayDisabled
            // Only factories without a connection pool report why generic mux is not applied, and
            // only when mux was asked for.
            if (policy.tranOptions.mux && !factory.usesConnectionPool) {
                factory.rawGenericMuxOptOutReason?.let { reason ->
                    KLLogNotify { "policy '${policy.name}' mux: $reason" }
                }
            }
            val egressInterfaceName = policy.tranOptions.egressInterfaceName
            // A blank interface name becomes null, which means no bound egress interface.
            factory.egressInterfaceName = if (!egressInterfaceName.isBlank()) egressInterfaceName else null
            factory.allowOtherInterface = policy.tranOptions.allowOtherInterface
            factory.fastOpen = policy.tranOptions.fastOpen
            // MD5 hex of the policy's string form, so two policies with the same string form get
            // the same digest and any change to that form changes it.
            factory.connectionPoolConfigDigest =
                KLUtils.bytesToHex(
                    KLUtils.md5Digest(
                        policy.toString().toByteArray(Charsets.UTF_8),
                    ),
                )
            // Decided per policy by the configuration rules for client fingerprints.
            factory.clientFingerprintRefused = KLConfiguration.refusesOwnClientFingerprint(policy)
            factory.skipCertVerify = policy.tranOptions.skipVerify
        }

        return factory
    }

    /**
     * Both -1 and 0 mean unset: an interval of 0 becomes 600, 300 stays 300, and a negative value
     * other than -1, such as -5, is kept as given.
     */
    private fun groupSetting(value: Long, defaultValue: Long): Long {
        return if (value == -1L || value == 0L) {
            defaultValue
        } else {
            value
        }
    }

    /** Member and provider names of every group using include-all-proxies or include-other-group. */
    internal fun expandedGroupMembers(
        groups: List<KLPolicyGroup>,
        proxyPolicies: List<KLPolicy>,
    ): Map<KLPolicyGroup, ExpandedGroupMembers> {
        // Keyed by group identity, so two groups that compare equal still get separate entries.
        val result = IdentityHashMap<KLPolicyGroup, ExpandedGroupMembers>()
        // Fast path: without any include-* group the map stays empty.
        if (groups.none { it.includeAllProxies || it.includeOtherGroupNames.isNotEmpty() }) {
            return result
        }
        // Candidates for include-all-proxies: every named standalone policy except DIRECT and
        // REJECT, in configuration order.
        val all = proxyPolicies.filter { it.name.isNotEmpty() && it.type !== KLPolicyType.Direct && it.type !== KLPolicyType.Reject }.map { it.name }
        // A later group whose name has the same match key replaces an earlier one in this lookup.
        val byName = mutableMapOf<String, KLPolicyGroup>()
        for (group in groups) {
            if (group.name.isNotEmpty()) {
                byName[kLPolicyNameMatchKey(group.name)] = group
            }
        }

        // Keeps the first occurrence and ignores empty names, so order follows the first mention.
        fun addMember(result: MutableList<String>, name: String) {
            if (name.isNotEmpty() && name !in result) {
                result.add(name)
            }
        }

        // Same de-duplication as addMember, applied to provider names.
        fun addProvider(result: MutableList<String>, name: String) {
            if (name.isNotEmpty() && name !in result) {
                result.add(name)
            }
        }

        // visited is shared across the whole expansion of one top-level group and never shrinks,
        // so a group reached a second time through another path is also skipped with the cycle
        // warning.
        fun collect(
            group: KLPolicyGroup,
            memberNames: MutableList<String>,
            providerNames: MutableList<String>,
            visited: MutableSet<String>,
        ) {
            if (group.includeAllProxies) {
                for (name in all) {
                    addMember(memberNames, name)
                }
            }
            for (other in group.includeOtherGroupNames) {
                // Names that match no group are ignored without a warning.
                val child = byName[kLPolicyNameMatchKey(other)] ?: continue
                val childKey = kLPolicyNameMatchKey(child.name)
                if (childKey in visited) {
                    KLLogWarning {
                        "Policy group ${KLLogManager.redactedString(group.name, 64)} include-other-group=${KLLogManager.redactedString(other, 64)} forms a cycle; skipped"
                    }
                    continue
                }
                visited.add(childKey)
                // A child contributes its own members and providers before its nested includes.
                for (name in child.policyNames) {
                    addMember(memberNames, name)
                }
                for (name in child.policyProviderNames) {
                    addProvider(providerNames, name)
                }
                collect(child, memberNames, providerNames, visited)
            }
        }

        for (group in groups) {
            if (!group.includeAllProxies && group.includeOtherGroupNames.isEmpty()) {
                continue
            }
            // Starts from the group's own lists, so explicit members precede included ones.
            // Example: A has [y, z] and includes B with [x, y]; A expands to [y, z, x].
            val memberNames = group.policyNames.toMutableList()
            val providerNames = group.policyProviderNames.toMutableList()
            // The group's own key is seeded into visited, so a group including itself, directly or
            // through a chain, is reported as a cycle.
            collect(group, memberNames, providerNames, mutableSetOf(kLPolicyNameMatchKey(group.name)))
            result[group] = ExpandedGroupMembers(memberNames, providerNames)
        }
        return result
    }

    /** Members of [group] with include-* applied: policy names and provider names. */
    private fun memberNamesOf(group: KLPolicyGroup): Pair<List<String>, List<String>> {
        // Without include-* rules the group's own lists are used as is.
        if (!group.includeAllProxies && group.includeOtherGroupNames.isEmpty()) {
            return Pair(group.policyNames, group.policyProviderNames)
        }
        // During a reload the expansions computed once for the whole group list are reused;
        // otherwise they are recomputed from the stored originals.
        val expanded = groupExpansions[group] ?: run {
            val providerPolicies = Collections.newSetFromMap<KLPolicy>(IdentityHashMap())
            for (list in proxyProviderPolicies.values) {
                providerPolicies.addAll(list)
            }
            // The group is appended when it is not yet stored, so an unregistered group can still
            // include others.
            val allGroups = if (_oriPolicyGroups.any { it === group }) _oriPolicyGroups.toList() else _oriPolicyGroups + group
            // Provider policies are left out so include-all-proxies matches the reload path, which
            // expands over the configuration's standalone policies only.
            val standalone = _oriPolicies.filter { it !in providerPolicies }
            // Falls back to the group's own lists when the recomputation has no entry for this
            // group.
            expandedGroupMembers(allGroups, standalone)[group] ?: return Pair(group.policyNames, group.policyProviderNames)
        }
        return Pair(expanded.policyNames, expanded.providerNames)
    }

    /**
     * Members are resolved through getFactory, so an undefined name becomes a placeholder and a
     * dangling reference attributed to this group. Provider policies are then filtered per
     * provider and added in provider order.
     */
    private fun factoriesForPolicyGroup(group: KLPolicyGroup, referrer: String): List<KLAdapterFactory> {
        fun passesFilter(include: Regex?, exclude: Regex?, name: String): Boolean {
            // containsMatchIn finds a match anywhere in the name, so the filter "HK" accepts
            // "HK-01"; the exclude pattern must match nowhere.
            if (include != null && !include.containsMatchIn(name)) {
                return false
            }
            return exclude == null || !exclude.containsMatchIn(name)
        }

        // The excluded type tokens are compared with the policy's type string without regard to
        // case.
        fun passesType(excludedTypes: List<String>, policy: KLPolicy): Boolean {
            if (excludedTypes.isEmpty()) {
                return true
            }
            val type = policy.typeString()
            return excludedTypes.none { it.equals(type, ignoreCase = true) }
        }

        val factories = mutableListOf<KLAdapterFactory>()
        val (memberNames, providerNames) = memberNamesOf(group)
        for (name in memberNames) {
            factories.add(getFactory(name, referrer))
        }
        // An invalid pattern turns into null, which disables that filter instead of failing the
        // group.
        val include = group.providerFilterRegex.takeIf { it.isNotEmpty() }?.let { toRegexOrNull(it) }
        val exclude = group.providerExcludeFilterRegex.takeIf { it.isNotEmpty() }?.let { toRegexOrNull(it) }
        val excludedTypes = group.excludedProviderTypeTokens
        for (providerName in providerNames) {
            // A provider unknown to the registry and a provider that produced no policies both
            // read as an empty list.
            val providerPolicies = proxyProviderPolicies[kLPolicyNameMatchKey(providerName)].orEmpty()
            if (providerPolicies.isEmpty()) {
                KLLogWarning { "policy group '${group.name}' references proxy provider '$providerName' without policies" }
                continue
            }
            var matched = 0
            for (policy in providerPolicies) {
                if (passesFilter(include, exclude, policy.name) && passesType(excludedTypes, policy)) {
                    // Looked up by name, so the member is whichever factory holds that match key,
                    // the first registration under it.
                    factories.add(getFactory(policy.name, referrer))
                    matched++
                }
            }
            // Warns only when filters are configured; a provider whose list is simply empty was
            // already reported above.
            if (matched == 0 && (include != null || exclude != null || excludedTypes.isNotEmpty())) {
                KLLogWarning {
                    "policy group '${group.name}': none of the ${providerPolicies.size} policies of proxy provider '$providerName' passed the filters"
                }
            }
        }
        return factories
    }

    /** Replace members whose policy is registered by a copy chained through the group's
     * underlying proxy. */
    private fun membersChainedThroughUpstream(group: KLPolicyGroup, members: List<KLAdapterFactory>): List<KLAdapterFactory> {
        // Each member registered from a plain policy is replaced by a derived copy named "<policy>
        // (via <upstream>)" that carries the group's upstream. Groups, placeholders, DIRECT,
        // REJECT and members the registry maps to another object are kept as they are.
        val upstream = group.underlyingProxy
        val byName = mutableMapOf<String, KLPolicy>()
        for (policy in _oriPolicies) {
            if (policy.name.isNotEmpty()) {
                // putIfAbsent keeps the first policy for each key, matching the first-wins rule of
                // registerBuilt.
                byName.putIfAbsent(kLPolicyNameMatchKey(policy.name), policy)
            }
        }
        return members.map { member ->
            val key = kLPolicyNameMatchKey(member.name)
            val policy = byName[key]
            if (policy == null ||
                policy.type === KLPolicyType.Direct ||
                policy.type === KLPolicyType.Reject ||
                policies[key] !== member
            ) {
                return@map member
            }
            // Example: member "HK" in a group with upstream "Edge" becomes "HK (via Edge)".
            val chainedName = "${policy.name} (via $upstream)"
            val chainedKey = kLPolicyNameMatchKey(chainedName)
            // Reuses a copy already registered by another group with the same upstream, so each
            // pair is built once.
            var chained = policies[chainedKey]
            if (chained == null) {
                // The copy is made by reparsing the policy's string form; a parse exception or a
                // parse error leaves no copy and leads to REJECT below.
                val copy = runCatching { KLPolicy(policy.toString()) }.getOrNull()
                if (copy != null && copy.error == null) {
                    copy.name = chainedName
                    copy.tranOptions.underlyingProxy = upstream
                    // A copy of a later relay hop inherits that role, so registerBuilt marks it as
                    // reached through the relay.
                    if (key in relayLaterHopKeys) {
                        relayLaterHopKeys = relayLaterHopKeys + chainedKey
                    }
                    // Keeps the copy out of the selectable list; the finally block resets the flag
                    // even if register throws. register takes stateLock again, which JVM monitors
                    // allow on the same thread.
                    registeringDerived = true
                    try {
                        register(copy)
                    } finally {
                        registeringDerived = false
                    }
                    chained = policies[chainedKey]
                }
            }
            // A member that could not be chained rejects traffic instead of bypassing the group's
            // upstream.
            chained ?: run {
                KLLogWarning {
                    "policy group '${group.name}': member '${policy.name}' could not be chained through upstream '$upstream'; rejecting it"
                }
                reject
            }
        }
    }

    /** Register a policy; a second Tailscale policy is refused. */
    fun register(policy: KLPolicy?) {
        // Both the original and its factory are recorded under stateLock, so snapshot readers
        // never see one without the other.
        synchronized(stateLock) {
            if (policy == null) {
                KLLogWarning { "KLPolicyManager.register was given a nil policy; ignoring" }
            } else {
                // Only one Tailscale endpoint is registered
                if (policy.type === KLPolicyType.Tailscale &&
                    (tailscaleFactory != null ||
                        (policies.containsKey(kLPolicyNameMatchKey(policy.name)))
                    )
                ) {
                    KLLogWarning { "tailscale policy '${policy.name}' ignored; a Tailscale endpoint is already registered" }
                } else {
                    // The original is stored even if its factory later turns out to be a
                    // placeholder or a duplicate.
                    _oriPolicies.add(policy)
                    registerBuilt(policy, buildFactory(policy))
                }
            }
        }
    }

    /** Register a policy group. */
    fun registerGroup(group: KLPolicyGroup?) {
        // Resolves members, applies the group's upstream, builds the factory for the group type
        // and registers it under the group name. A group may be dropped for having no members, for
        // too many relay hops, for an unsupported type or for a duplicate name.
        synchronized(stateLock) {
            if (group == null) {
                KLLogWarning { "KLPolicyManager.registerGroup was given a nil group; ignoring" }
                return
            }
            // Stored before members are resolved, so on-demand include-* expansion can find this
            // group.
            _oriPolicyGroups.add(group)
            // This referrer text is what dangling-reference warnings print, e.g. "policy group
            // 'Auto'".
            val referrer = "policy group '" + group.name + "'"
            var members = factoriesForPolicyGroup(group, referrer)
            // SSID groups route per network to whole policies and do not get their members chained
            // through an upstream.
            if (group.underlyingProxy.isNotEmpty() && group.type !== KLPolicyGroupType.SSID) {
                members = membersChainedThroughUpstream(group, members)
            }
            when (group.type) {
                // These types cannot work without members. SSID groups fall through, as they use
                // entry and default policies instead of a member list.
                KLPolicyGroupType.Select,
                KLPolicyGroupType.URLTest,
                KLPolicyGroupType.Fallback,
                KLPolicyGroupType.LoadBalance,
                KLPolicyGroupType.Relay,
                -> if (members.isEmpty()) {
                    KLLogWarning { "policy group '${group.name}' has no members; dropping" }
                    return
                }
                else -> Unit
            }
            val factory: KLAdapterFactory? = when (group.type) {
                KLPolicyGroupType.Select -> {
                    if (group.randomSelection) {
                        KLRandomAdapterFactory(members)
                    } else {
                        // A negative default index falls back to the first member.
                        KLSelectAdapterFactory(members, group.defaultPolicyIndex.takeIf { it >= 0 } ?: 0)
                    }
                }
                // Tolerance is given in milliseconds and passed in seconds: unset gives 100 and
                // then 0.1, and 150 gives 0.15. Interval and timeout default to 600 and 5.
                KLPolicyGroupType.URLTest -> KLURLTestAdapterFactory(
                    members,
                    group.url,
                    groupSetting(group.interval, 600L),
                    groupSetting(group.tolerance, 100L).toDouble() / 1000,
                    groupSetting(group.timeout, 5L),
                    group.lazy,
                    group.maxFailedTimes,
                    group.expectedStatus,
                    group.idleTimeout,
                )
                KLPolicyGroupType.Fallback -> KLFallbackAdapterFactory(
                    members,
                    group.url,
                    groupSetting(group.interval, 600L),
                    groupSetting(group.timeout, 5L),
                    group.lazy,
                    group.maxFailedTimes,
                    group.expectedStatus,
                )
                KLPolicyGroupType.LoadBalance -> KLLoadBalanceAdapterFactory(
                    members,
                    group.url,
                    groupSetting(group.interval, 600L),
                    groupSetting(group.timeout, 5L),
                    group.strategy,
                    group.lazy,
                    group.maxFailedTimes,
                    group.expectedStatus,
                )
                KLPolicyGroupType.Relay -> {
                    // Nested relays contribute their own hops
                    val hops = mutableListOf<KLAdapterFactory>()
                    for (member in members) {
                        // One level of flattening: relay [A, R] with R made of [B, C] gives the
                        // hops [A, B, C].
                        hops.addAll((member as? KLRelayAdapterFactory)?.members ?: listOf(member))
                    }
                    // More than 8 flattened hops drops the whole group.
                    if (hops.size > 8) {
                        KLLogWarning { "relay group '${group.name}' has ${hops.size} hops; at most 8 are supported" }
                        return
                    }
                    KLRelayAdapterFactory(hops)
                }
                KLPolicyGroupType.SSID -> {
                    // Each subnet entry keeps its order and resolves its policy through
                    // getFactory, so undefined names become placeholders.
                    val entries = group.orderedSubnetEntries().map { entry ->
                        KLSSIDFactoryEntry(entry.selector, getFactory(entry.policyName, referrer))
                    }
                    val defaultFactory = getFactory(group.defaultPolicyName, referrer)
                    // A blank cellular policy means none, passed as null.
                    val cellularFactory = group.cellularPolicyName.takeUnless { it.isBlank() }?.let { getFactory(it, referrer) }
                    KLSSIDAdapterFactory(entries, defaultFactory, cellularFactory)
                }
                KLPolicyGroupType.External -> {
                    KLLogWarning { "policy group '${group.name}' of type external is not supported" }
                    null
                }
                KLPolicyGroupType.Unknown -> null
            }
            if (factory == null) {
                KLLogWarning { "policy group '${group.name}' could not be built; dropping" }
                return
            }
            // A policy or group already registered under the same key wins; this group's factory
            // is discarded.
            if (policies.keys.contains(kLPolicyNameMatchKey(group.name))) {
                KLLogWarning { "duplicate policy group name; dropping" }
                return
            }
            // Named only after building, since the group factory does not receive the name from
            // its constructor.
            factory.name = group.name
            policies[kLPolicyNameMatchKey(group.name)] = factory
            if (!bulkRegistering) {
                resolveUnderlyingProxyChains()
            }
            factory.afterInit()
            // Select groups go to their own list and never become the global selection here; every
            // other group type joins the selectable policies.
            if (group.type === KLPolicyGroupType.Select) {
                _selectablePolicyGroupFactories.add(factory)
            } else {
                _selectablePolicyFactories.add(factory)
            }
        }
    }

    /** Load the runtime registry for a generated profile. */
    fun reloadWithPolicies(policies: List<KLPolicy>, policyGroups: List<KLPolicyGroup>, proxyProviders: List<KLProxyProvider> = emptyList(), tailscale: Map<String, String>? = null) {
        // The registry is rebuilt under the lock, while the change notification is posted after
        // the lock is released.
        val selectionChange = reloadPoliciesLocked(policies, policyGroups, proxyProviders, tailscale)
        if (selectionChange != null) {
            announceGlobalSelectionChange(selectionChange.first, selectionChange.second)
        }
        // Lets the HTTP/2 CONNECT pool react to the new configuration, whatever it keeps.
        KLH2ConnectPool.configurationDidReload()
        // Connections are warmed only while the tunnel is running.
        if (KLRunManager.running) {
            prewarmSelectedPolicies()
        }
    }

    private fun reloadPoliciesLocked(
        policies: List<KLPolicy>,
        policyGroups: List<KLPolicyGroup>,
        proxyProviders: List<KLProxyProvider>,
        tailscale: Map<String, String>?,
    ): Pair<String, String>? {
        synchronized(stateLock) {
            // The selection is remembered by name, since every factory object is replaced by the
            // reload.
            val previousSelectionName = selectPolicyFactory?.name
            // Per Select group, maps the group name to the name of its chosen member; groups with
            // a blank name or an out-of-range index are skipped.
            val previousPerGroupSelection = _selectablePolicyGroupFactories.mapNotNull { factory ->
                val sel = factory as? KLSelectAdapterFactory ?: return@mapNotNull null
                val chosen = sel.selectableFactories().getOrNull(sel.selectedIndex) ?: return@mapNotNull null
                val groupName = sel.name.takeUnless { it.isBlank() } ?: return@mapNotNull null
                groupName to chosen.name
            }.toMap()
            // Keeps the outbound mode and QUIC setting across reloads, unlike cleanAll.
            cleanPolicies(resetStickyConfigState = false)
            // The section endpoint is installed before any policy, so Tailscale policies in the
            // list can be skipped when a section exists.
            registerTailscaleSection(tailscale)
            // Relay roles must be known before registration, because registerBuilt reads them.
            relayLaterHopKeys = relayLaterHopKeysOf(policyGroups)
            val spellings = mutableListOf<String>()
            // Records, in first-seen order, each match key that equals PROXY ignoring case;
            // proxySpellingVariant tries them in this order.
            fun noteSpelling(policyName: String) {
                val key = kLPolicyNameMatchKey(policyName)
                if (key.equals("PROXY", ignoreCase = true) && key !in spellings) spellings.add(key)
            }
            // Whole-list registration: chains are resolved once after everything is registered
            bulkRegistering = true
            try {
                for (policy in policies) {
                    noteSpelling(policy.name)
                    if (policy.type === KLPolicyType.Tailscale && tailscale != null) {
                        KLLogWarning { "tailscale policy '${policy.name}' is ignored because a Tailscale section is configured" }
                        continue
                    }
                    register(policy)
                }
                for (provider in proxyProviders) {
                    // Tailscale policies from providers are filtered out before they are stored or
                    // counted.
                    val materialized = policiesForProxyProvider(provider).filter { candidate ->
                        if (candidate.type !== KLPolicyType.Tailscale) return@filter true
                        KLLogWarning { "proxy provider '${provider.name}' policy '${candidate.name}' is ignored; Tailscale policies are not supported in proxy providers" }
                        false
                    }
                    // Stored before the provider's policies are registered, so groups registered
                    // later can find them by provider name.
                    proxyProviderPolicies[kLPolicyNameMatchKey(provider.name)] = materialized
                    // Counts the policies after the Tailscale filter, not the raw payload.
                    provider.policyCount = materialized.size
                    for (policy in materialized) {
                        noteSpelling(policy.name)
                        register(policy)
                    }
                }
                for (group in policyGroups) {
                    noteSpelling(group.name)
                }
                // Published before groups are registered, so member lookups of PROXY already find
                // a user policy with that spelling.
                proxySpellingKeys = spellings.toList()
                // Expanded over the configuration's standalone policies; provider policies only
                // reach groups through provider names. The finally block clears the map so later
                // lookups recompute from the stored originals.
                groupExpansions = expandedGroupMembers(policyGroups, policies)
                try {
                    registerPolicyGroupsInDependencyOrder(policyGroups)
                } finally {
                    groupExpansions = emptyMap()
                }
            } finally {
                bulkRegistering = false
            }
            // Runs once over the complete registry, now that every upstream name that will exist
            // has been registered.
            resolveUnderlyingProxyChains()
            registerServerInfo(policyGroups, proxyProviders, tailscale)
            // Puts Select groups back in configuration order, but only when every registered
            // Select group is found by name; otherwise the registration order stays.
            val byGroupName = _selectablePolicyGroupFactories.associateBy { it.name }
            val groupFactories = policyGroups.mapNotNull { byGroupName[it.name] }
            if (groupFactories.size == _selectablePolicyGroupFactories.size) {
                _selectablePolicyGroupFactories.clear()
                _selectablePolicyGroupFactories.addAll(groupFactories)
            }
            // The old selection is searched by name, first among policies and then among Select
            // groups. Restoring it writes the backing field, so nothing is announced.
            val selectionChange = previousSelectionName?.takeUnless { it.isBlank() }?.let { previousName ->
                val restored = _selectablePolicyFactories.firstOrNull { it.name == previousName }
                    ?: _selectablePolicyGroupFactories.firstOrNull { it.name == previousName }
                if (restored != null) {
                    // Restored silently: the selection did not change
                    globalSelection = restored
                    return@let null
                }
                // When the old name is gone, the selection registerBuilt picked, the first
                // selectable policy, stays in place. Example: "JP" was selected and "HK"
                // registered first, so ("JP", "HK") is returned. No pair is returned when nothing
                // was picked.
                KLLogInfo { "previously selected policy '$previousName' is no longer available" }
                val fallback = globalSelection?.name
                return@let fallback?.takeIf { it.isNotEmpty() && it != previousName }?.let { previousName to it }
            }
            // Per-group choices are restored by member name; a member that no longer exists leaves
            // the group's default index.
            for (factory in this._selectablePolicyGroupFactories) {
                val sel = factory as? KLSelectAdapterFactory ?: continue
                val remembered = previousPerGroupSelection[sel.name] ?: continue
                val index = sel.selectableFactories().indexOfFirst { it.name == remembered }
                if (index >= 0) sel.selectedIndex = index
            }
            return selectionChange
        }
    }

    /**
     * Repeatedly registers every group whose members name no still-pending group, so a group's
     * members exist before it does. Example: G1 has [G2, A] and G2 has [B]; the first pass
     * registers G2, the second G1. Whatever is left in a cycle is registered last.
     */
    private fun registerPolicyGroupsInDependencyOrder(policyGroups: List<KLPolicyGroup>) {
        // Blank names are left out, so they never block another group.
        val groupNames = policyGroups.mapNotNull { group -> group.name.takeUnless { it.isBlank() }?.let(::kLPolicyNameMatchKey) }.toMutableSet()
        val pending = policyGroups.toMutableList()
        var progress = true
        while (pending.isNotEmpty() && progress) {
            progress = false
            val iterator = pending.iterator()
            while (iterator.hasNext()) {
                val group = iterator.next()
                val key = kLPolicyNameMatchKey(group.name)
                val members = memberNamesOf(group).first
                // A group that lists itself does not wait for itself.
                if (members.any { kLPolicyNameMatchKey(it) != key && kLPolicyNameMatchKey(it) in groupNames }) {
                    continue
                }
                registerGroup(group)
                // Removing the key lets groups that wait on this one go in the next pass.
                groupNames.remove(key)
                iterator.remove()
                progress = true
            }
        }
        // Groups left in a reference cycle are registered in their original order
        pending.forEach(::registerGroup)
    }

    /** Register the configured server hosts with the redactor when server info redaction is on. */
    private fun registerServerInfo(policyGroups: List<KLPolicyGroup>, proxyProviders: List<KLProxyProvider>, tailscale: Map<String, String>?) {
        // Nothing is registered when redaction is off.
        if (!KLConfiguration.redactServerInfo) return
        for (provider in proxyProviders) {
            KLServerInfoRedactor.registerURLHost(provider.url)
        }
        for (group in policyGroups) {
            KLServerInfoRedactor.registerURLHost(group.policyPath)
            KLServerInfoRedactor.registerProfileURLs(group.url)
        }
        // Read with the exact key "control-server", unlike registerTailscaleSection, which trims
        // and lowercases keys.
        KLServerInfoRedactor.registerURLHost(tailscale?.get("control-server"))
    }

    /** Match keys of relay hops after the first one in every relay group. */
    private fun relayLaterHopKeysOf(policyGroups: List<KLPolicyGroup>): Set<String> {
        // Relay groups with a blank name are skipped entirely.
        val relayGroups = policyGroups.filter { it.type === KLPolicyGroupType.Relay && !it.name.isBlank() }
        // A later relay group whose name has the same match key replaces an earlier one.
        val byName = relayGroups.associateBy { kLPolicyNameMatchKey(it.name) }
        val keys = mutableSetOf<String>()
        for (relay in byName.values) {
            val members = mutableListOf<String>()

            // Nested relay groups are flattened up to depth 8
            fun appendHops(group: KLPolicyGroup, depth: Int) {
                for (member in group.policyNames) {
                    val nested = byName[kLPolicyNameMatchKey(member)]
                    if (nested != null && nested !== group && depth < 8) {
                        appendHops(nested, depth + 1)
                    } else {
                        members.add(member)
                    }
                }
            }

            appendHops(relay, 0)
            // Example: R1 is [A, R2] and R2 is [B, C]; R1 flattens to [A, B, C] and gives B and C,
            // R2 gives C, so the set is {B, C}.
            for (member in members.drop(1)) {
                keys.add(kLPolicyNameMatchKey(member))
            }
        }
        return keys
    }

    /** Attach each factory's declared upstream and check the chains: every upstream must be
     * defined, no chain may cycle or exceed 16 hops, and every carried transport must
     * support being carried. Broken chains are marked and reject traffic. The global
     * front is handed out afterwards. */
    private fun resolveUnderlyingProxyChains() {
        // One entry per factory object, since the same factory can sit under several keys.
        val allFactories = policies.values.distinctBy { System.identityHashCode(it) }

        fun resolve(name: String): KLAdapterFactory? = definedFactory(name.trim())

        // Factories that received the front before are held again, so the front is decided afresh
        // on every pass.
        for (factory in allFactories) {
            if (factory.chainedByGlobalFront) {
                holdForGlobalFront(factory)
            }
        }
        // Clears earlier targets and errors while keeping the declared name, so each pass starts
        // from the configuration alone.
        for (factory in allFactories) {
            if (!factory.underlyingProxyName.isBlank()) {
                factory.setUnderlyingProxyResolution(factory.underlyingProxyName, null, null)
            }
        }
        // Follows each declared upstream hop by hop, linking every hop to its target. The walk
        // stops at DIRECT, an uncarriable transport, 16 hops, a cycle or an undefined target; any
        // error rejects every hop walked.
        for (factory in allFactories) {
            if (factory.underlyingProxyName.isBlank()) {
                continue
            }
            val chain = mutableListOf<KLAdapterFactory>()
            var error: String? = null
            var current = factory
            var depth = 0
            while (!current.underlyingProxyName.isBlank()) {
                // An upstream of DIRECT means no chain: the hop's resolution is cleared and it
                // connects on its own.
                if (resolve(current.underlyingProxyName) === direct) {
                    current.setUnderlyingProxyResolution("", null, null)
                    break
                }
                if (!current.supportsUnderlyingProxy) {
                    error = "${current.name}'s transport cannot be carried by another policy"
                    break
                }
                // Sixteen links is the limit, so the seventeenth upstream of one chain is refused.
                if (depth >= 16) {
                    error = "chain depth exceeds 16"
                    break
                }
                // Example: A to B to A reports "cycle detected (A -> B -> A)". Every chain member
                // is switched to REJECT, and an earlier error message is kept.
                if (current in chain) {
                    val cycle = chain.dropWhile { it !== current } + current
                    val cycleError = "cycle detected (${cycle.joinToString(" -> ") { it.name }})"
                    error = cycleError
                    for (looped in chain) {
                        if (looped.underlyingProxyError == null) {
                            looped.underlyingProxyError = cycleError
                        }
                        looped.underlyingFactory = KLRejectAdapterFactory.INSTANCE
                    }
                    break
                }
                chain.add(current)
                val target = current.underlyingProxyName
                val next = resolve(target)
                // Comma or '>' syntax tried to list several hops in one value; each hop must name
                // one policy.
                if (next == null && (target.contains(',') || target.contains('>'))) {
                    error = "invalid multi-value underlying-proxy; use one upstream policy per hop"
                    break
                }
                if (next == null) {
                    error = "target '$target' is not defined"
                    break
                }
                // The hop is linked to its resolved target before the walk moves on to it.
                current.setUnderlyingProxyResolution(target, next, null)
                depth++
                current = next
            }
            // Chains without an error keep their links.
            val reason = error ?: continue
            for (broken in chain) {
                broken.underlyingProxyError = reason
                broken.underlyingFactory = KLRejectAdapterFactory.INSTANCE
            }
            // The starting factory is missing from the chain when the walk stopped before
            // recording it, for example because its own transport cannot be carried.
            if (factory !in chain) {
                factory.underlyingProxyError = reason
                factory.underlyingFactory = KLRejectAdapterFactory.INSTANCE
            }
            KLLogWarning { "'${factory.name}' has an invalid underlying proxy chain: $reason" }
        }
        // A second check over members, relays and underlying links catches loops that do not run
        // only through declared upstream names. An undecidable result is logged but kept.
        for (factory in allFactories) {
            if (factory.underlyingFactory != null && factory.underlyingProxyError == null) {
                val pathological = BooleanArray(1)
                val safe = KLAdapterFactory.chainIsBounded(factory, 16, pathological)
                if (!safe && !pathological[0]) {
                    factory.underlyingProxyError = "cyclic or too-deep chain"
                    factory.underlyingFactory = KLRejectAdapterFactory.INSTANCE
                    KLLogWarning {
                        "'${factory.name}' has an invalid underlying proxy chain: cyclic or too-deep chain"
                    }
                    continue
                }
                if (!safe) {
                    KLLogWarning {
                        "'${factory.name}' underlying proxy chain could not be fully verified"
                    }
                    continue
                }
                // UDP flows through the entry policy's transport; a carrier without UDP relays none
                if (factory.transportNeedsUpstreamUDP) {
                    val underlying = factory.underlyingFactory
                    if (underlying != null && !underlying.effectiveUDPAvailable) {
                        KLLogWarning {
                            "'${factory.name}' needs UDP but its underlying proxy has none; UDP flows will not be relayed"
                        }
                    }
                }
            }
        }
        // Global front: runs after explicit chains so it never overrides one. Held
        // policies that did not receive it are released and pay their deferred ping.
        val applied = applyGlobalUnderlyingProxy(allFactories)
        // Held factories that did not get the front return to a direct path and run the latency
        // test they had postponed.
        for (factory in allFactories) {
            if (factory.chainedByGlobalFront && factory !in applied) {
                factory.chainedByGlobalFront = false
                factory.setUnderlyingProxyResolution("", null, null)
                factory.resumeDeferredPing()
            }
        }
        // Every factory is told its final upstream; an exception in one does not skip the others.
        for (factory in allFactories) {
            runCatching { factory.underlyingProxyResolved() }
        }
    }

    /** Replace the Tailscale endpoint built from the config's Tailscale section. Any previous
     * endpoint is removed and torn down; a section with an unusable auth key registers nothing. */
    fun registerTailscaleSection(section: Map<String, String>?) {
        // reloadPoliciesLocked calls this while holding stateLock. The previous endpoint is
        // removed from the registry, both selectable lists and the selection, its Tailscale
        // originals are dropped, and it is torn down with errors ignored.
        val previous = tailscaleFactory
        if (previous != null) {
            policies.entries.removeAll { it.value === previous }
            _selectablePolicyFactories.removeAll { it === previous }
            _selectablePolicyGroupFactories.removeAll { it === previous }
            // The setter with null announces nothing.
            if (selectPolicyFactory === previous) {
                selectPolicyFactory = null
            }
            synchronized(stateLock) { _oriPolicies.removeAll { it.type === KLPolicyType.Tailscale } }
            runCatching { previous.teardown() }
        }
        // Cleared even when nothing was registered, so a section without a usable key leaves no
        // endpoint.
        tailscaleFactory = null
        if (section.isNullOrEmpty()) return
        // Keys compare case-insensitively
        val dict = section.entries.associate { it.key.trim().lowercase() to it.value }
        val authKey = dict["auth-key"] ?: ""
        val controlServer = dict["control-server"] ?: ""
        // An unusable key makes the whole section ignored, with nothing registered.
        if (!isTailscaleSectionAuthKeyUsable(authKey, controlServer)) {
            KLLogWarning {
                "tailscale section auth-key is not usable; section ignored"
            }
            return
        }
        val options = KLPolicyTransferOptions()
        options.tailscaleAuthKey = authKey
        // An empty control server falls back to the default public control server.
        options.tailscaleControlServer = controlServer.ifEmpty { "https://controlplane.tailscale.com" }
        options.tailscaleExitNode = dict["exit-node"] ?: ""
        options.tailscaleHostname = dict["hostname"] ?: ""
        // A missing key passes null to tailscaleSectionBoolean, which decides the default.
        options.tailscaleAcceptRoutes = tailscaleSectionBoolean(dict["accept-routes"])
        options.tailscaleForceDERP = tailscaleSectionBoolean(dict["force-derp"])
        options.tailscaleDirectQualityGuard = tailscaleSectionBoolean(dict["direct-quality-guard"])
        options.tailscalePeerRelay = tailscaleSectionBoolean(dict["peer-relay"])
        options.tailscaleExitDNS = dict["exit-dns"] ?: ""
        val factory = KLTailscaleAdapterFactory(options.tailscaleControlServer, authKey, options)
        factory.name = "TAILSCALE"
        // Stored only as the Tailscale factory and not in the registry map; lookups reach it
        // through the TAILSCALE name branch.
        tailscaleFactory = factory
    }

    /**
     * Also resets the outbound mode and the QUIC setting, which a reload keeps.
     */
    fun cleanAll() {
        cleanPolicies(resetStickyConfigState = true)
    }

    private fun cleanPolicies(resetStickyConfigState: Boolean) {
        // Takes stateLock, then proxyProviderLock; any other path taking both must use the same
        // order to avoid deadlock.
        synchronized(stateLock) {
            synchronized(proxyProviderLock) {
                // The new generation makes every in-flight download discard its result; the token
                // bump and cancel drop a pending reapply.
                proxyProviderGeneration += 1
                proxyProviderReapplyToken += 1
                proxyProviderReapplyFuture?.cancel(false)
                proxyProviderReapplyFuture = null
            }
            if (resetStickyConfigState) {
                outboundMode = KLOutboundMode.Rule
                blockQUIC = KLBlockQUICMode.Off
            }
            // Tear down every factory once; a throwing teardown must not skip the rest.
            val factories = Collections.newSetFromMap<KLAdapterFactory>(IdentityHashMap())
            factories.addAll(policies.values)
            factories.addAll(_selectablePolicyFactories)
            factories.addAll(_selectablePolicyGroupFactories)
            // The section endpoint and the current selection are added explicitly, since either
            // may be absent from the registry map.
            tailscaleFactory?.let(factories::add)
            selectPolicyFactory?.let(factories::add)
            for (factory in factories) {
                runCatching { factory.teardown() }
            }
            this.policies.clear()
            proxySpellingKeys = emptyList()
            this.tailscaleFactory = null
            proxyProviderPolicies.clear()
            _oriPolicies.clear()
            _oriPolicyGroups.clear()
            _selectablePolicyFactories.clear()
            // The setter with null posts no change.
            this.selectPolicyFactory = null
            _selectablePolicyGroupFactories.clear()
            bulkRegistering = false
            relayLaterHopKeys = emptySet()
            // The count is taken and cleared in one locked step, so reports recorded concurrently
            // are not lost between the two.
            val dangling =
                synchronized(danglingReferenceLock) {
                    danglingReferences.size.also { danglingReferences.clear() }
                }
            if (dangling > 0) {
                KLLogInfo { "policy set cleared with $dangling dangling reference(s) recorded" }
            }
        }
    }

    /** Resolve a policy name through builtin or runtime registrations; null when undefined. */
    fun definedFactory(policyName: String): KLAdapterFactory? {
        // Same resolution order as getFactory but without side effects: an empty or unknown name
        // yields null and no dangling reference is recorded.
        val name = policyName.trim()
        if (name.isEmpty()) {
            return null
        }
        if (name.equals("DIRECT", ignoreCase = true)) {
            return direct
        }
        if (KLRejectFamilyAdapterFactory.isRejectPolicyName(name)) {
            return KLRejectFamilyAdapterFactory.forPolicyName(name) ?: reject
        }
        if (name.equals("TAILSCALE", ignoreCase = true)) {
            // A disabled endpoint reads as undefined, so chains naming it are reported as
            // undefined and reject traffic.
            return this.tailscaleFactory?.takeIf { tailscaleRoutingEnabled }
        }
        if ((policies.containsKey(kLPolicyNameMatchKey(name)))) {
            val factory = policies.getValue(kLPolicyNameMatchKey(name))
            // A Tailscale factory registered from a policy is hidden the same way while routing is
            // off.
            return if (factory is KLTailscaleAdapterFactory && !tailscaleRoutingEnabled) null else factory
        }
        if (name.equals("PROXY", ignoreCase = true)) {
            return proxySpellingVariant() ?: KLBuiltinProxyAdapterFactory
        }
        return null
    }

    /** A registered policy whose match key spells PROXY; the smallest key wins when the
     * recorded spellings are not registered. */
    private fun proxySpellingVariant(): KLAdapterFactory? {
        // Spellings recorded during the reload are tried first, in registration order.
        for (key in proxySpellingKeys) {
            policies[key]?.let { return it }
        }
        // Otherwise the lexically smallest registered key that equals PROXY ignoring case wins:
        // "Proxy" sorts before "pROXY", since uppercase letters sort first.
        return policies.entries
            .filter { it.key.equals("PROXY", ignoreCase = true) }
            .minByOrNull { it.key }
            ?.value
    }

    /**
     * Snapshot copy taken under the lock, so callers may iterate while a reload runs.
     */
    val oriPolicies: List<KLPolicy> get() = synchronized(stateLock) { _oriPolicies.toList() }

    val oriPolicyGroups: List<KLPolicyGroup> get() = synchronized(stateLock) { _oriPolicyGroups.toList() }

    internal fun addSelectablePolicyFactoryForTesting(factory: KLAdapterFactory) {
        synchronized(stateLock) {
            _selectablePolicyFactories.add(factory)
        }
    }

    /**
     * Matches hosts without regard to case against every stored original, including provider
     * policies and derived copies; an empty host never matches.
     */
    fun isPolicyServerHost(host: String): Boolean {
        if (host.isEmpty()) return false
        return synchronized(stateLock) {
            _oriPolicies.any { it.host.isNotEmpty() && it.host.equals(host, ignoreCase = true) }
        }
    }

    /** Open connections for the selected policies, following each selection up to 16 levels. */
    fun prewarmSelectedPolicies() {
        val selected = mutableListOf<KLAdapterFactory>()
        synchronized(stateLock) {
            // The global selection is warmed only in Proxy mode; Select groups are warmed in every
            // mode.
            if (outboundMode === KLOutboundMode.Proxy) {
                selectPolicyFactory?.let { selected.add(it) }
            }
            selected.addAll(_selectablePolicyGroupFactories)
        }
        val prewarmed = IdentityHashMap<KLAdapterFactory, Unit>()
        for (start in selected) {
            var factory = start
            var hops = 0
            // Follows what each factory currently applies, up to 16 hops; a null result, a result
            // equal to the current factory, or an exception ends the walk there.
            while (hops < 16) {
                val next = runCatching { factory.applyFactory() }.getOrNull()
                if (next == null || next === factory) break
                hops++
                factory = next
            }
            // Identity de-duplication, so a leaf reached from several groups opens a connection
            // once.
            if (prewarmed.put(factory, Unit) == null) {
                runCatching { factory.prewarmConnection() }
            }
        }
    }

    /**
     * Reacts only to the primary-adapter key and only while running. The prewarm runs on the
     * background queue after a 100 ms pause, so the notifying thread is not blocked.
     */
    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if (key == "kFactoryPrimaryAdapterChange" && KLRunManager.running) {
            KLBackgroundQueue.dispatch {
                // Brief pause before prewarming the new selection
                Thread.sleep(100L)
                prewarmSelectedPolicies()
            }
        }
    }

    internal fun proxyProviderPoliciesForTesting(providerName: String): List<KLPolicy> =
        synchronized(stateLock) {
            proxyProviderPolicies[kLPolicyNameMatchKey(providerName)] ?: emptyList()
        }

    // MARK: - Proxy providers

    private fun policiesForProxyProvider(provider: KLProxyProvider): List<KLPolicy> {
        // Provider types are compared in lowercase; inline providers use their own policy list as
        // is. Policies then go through the name filters, the client fingerprint, the modifiers and
        // the provider upstream, in that order.
        val raw = when (provider.type.lowercase()) {
            "http" -> httpPoliciesForProxyProvider(provider)
            "file" -> filePoliciesForProxyProvider(provider)
            "inline" -> provider.policies
            else -> {
                KLLogWarning { "proxy provider '${provider.name}' has unsupported type '${provider.type}'" }
                emptyList()
            }
        }
        val filtered = filteredPolicies(raw, provider)
        KLConfiguration.applyClientFingerprint(provider.globalClientFingerprint, filtered)
        KLConfiguration.warnRefusedClientFingerprints(filtered)
        for (modifier in provider.policyModifiers) {
            // Each modifier is split at the first '=' only, so "a=b=c" gives the key "a" and the
            // value "b=c"; entries without '=' are ignored.
            val parts = modifier.split("=", limit = 2)
            if (parts.size == 2) {
                val config = listOf(parts[0].trim(), parts[1].trim())
                for (policy in filtered) {
                    if (policy.type !== KLPolicyType.Direct && policy.type !== KLPolicyType.Reject) {
                        policy.tranOptions.setWithConfig(config)
                    }
                }
            }
        }
        // A provider upstream replaces any underlying-proxy a policy declared itself.
        if (!provider.underlyingProxy.isBlank()) {
            for (policy in filtered) {
                if (policy.type !== KLPolicyType.Direct && policy.type !== KLPolicyType.Reject) {
                    policy.tranOptions.underlyingProxy = provider.underlyingProxy
                }
            }
        }
        return filtered
    }

    /**
     * A name must match the include pattern somewhere and must not match the exclude pattern; a
     * blank or invalid pattern disables that side.
     */
    private fun filteredPolicies(policies: List<KLPolicy>, provider: KLProxyProvider): List<KLPolicy> {
        val include = provider.filter.takeUnless { it.isBlank() }?.let { toRegexOrNull(it) }
        val exclude = provider.excludeFilter.takeUnless { it.isBlank() }?.let { toRegexOrNull(it) }
        return policies.filter { policy ->
            val name = policy.name
            // && binds tighter than ||, so a policy is dropped when it fails the include filter or
            // hits the exclude filter.
            !(include != null && !include.containsMatchIn(name) || exclude != null && exclude.containsMatchIn(name))
        }
    }

    /**
     * Catches any exception from compiling the pattern and returns null instead of failing the
     * caller.
     */
    private fun toRegexOrNull(pattern: String): Regex? {
        return try {
            Regex(pattern)
        } catch (e: Exception) {
            null
        }
    }

    private fun httpPoliciesForProxyProvider(provider: KLProxyProvider): List<KLPolicy> {
        // Without a URL only the cache can supply policies; the error is recorded either way.
        if (provider.url.isBlank()) {
            provider.lastError = "http proxy provider requires url"
            KLLogWarning { "http proxy provider '${provider.name}' has no url" }
            return cachedPoliciesForProxyProvider(provider)
        }
        // Read first: the cache supplies this reload's policies and sets lastUpdated and
        // conversion results.
        val cached = cachedPoliciesForProxyProvider(provider)
        // The cache is served without a download when no refresh is due and there is a cache or
        // refresh is disabled by a negative interval. Example: interval 0 with no cache falls
        // through to a one-off download; interval -1 with no cache records an error instead.
        if (!shouldRefreshProxyProvider(provider) && (cached.isNotEmpty() || provider.interval < 0)) {
            if (cached.isEmpty() && provider.interval < 0) {
                provider.lastError = "proxy provider auto-refresh disabled and no last-good cache exists"
                KLLogWarning { "proxy provider '${provider.name}' has auto-refresh disabled and no cached policies" }
            }
            return cached
        }
        // This reload still uses the cache, possibly empty; fresh policies arrive later through
        // the debounced callback.
        refreshProxyProviderAsync(provider, proxyProviderGeneration)
        return cached
    }

    private fun filePoliciesForProxyProvider(provider: KLProxyProvider): List<KLPolicy> {
        // A missing, unreadable or failing file all give null content.
        val content = try {
            File(provider.path).takeIf { it.isFile && it.canRead() }?.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
        if (!content.isNullOrEmpty()) {
            val converted = convertedPoliciesForProviderContent(content, provider)
            // lastUpdated follows the file's modification time in seconds, set only when
            // conversion reported no errors.
            if (provider.lastError.isEmpty()) {
                provider.lastUpdated = runCatching { File(provider.path).lastModified() / 1000 }.getOrDefault(0L)
            }
            return converted
        }
        provider.lastError = "file proxy provider cannot be read"
        KLLogWarning { "file proxy provider '${provider.name}' cannot be read" }
        return emptyList()
    }

    private fun cacheFileForProxyProvider(provider: KLProxyProvider): File {
        val url = provider.url
        // A blank URL falls back to the provider name, so two providers with the same URL share
        // one cache file.
        val key = if (url.isBlank()) provider.name else url
        return File(proxyProviderCacheDir, sha1Hex(key) + ".yaml")
    }

    private fun cachedPoliciesForProxyProvider(provider: KLProxyProvider): List<KLPolicy> {
        val content = try {
            // A missing or unreadable cache reads as null and yields no policies.
            cacheFileForProxyProvider(provider).takeIf { it.isFile && it.canRead() }?.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
        if (content != null) {
            val payload = convertProxyProviderPayload(content, provider)
            provider.conversionWarnings = payload.warnings
            provider.conversionErrors = payload.errors
            // A cache that fails conversion yields no policies and its errors become lastError;
            // lastUpdated then stays untouched.
            if (payload.errors.isEmpty()) {
                provider.lastUpdated = runCatching { cacheFileForProxyProvider(provider).lastModified() / 1000 }.getOrDefault(0L)
                return payload.convertedObjects
            }
            provider.lastError = payload.errors.joinToString("; ")
            KLLogWarning { "proxy provider '${provider.name}' cache could not be converted: ${provider.lastError}" }
        }
        return emptyList()
    }

    private fun convertProxyProviderPayload(
        content: String,
        provider: KLProxyProvider,
    ): KLProviderPayloadConverter.ProxyProviderPayload {
        val format = provider.format.lowercase()
        // An explicit "native" or "surge" format skips detection.
        if (format == "native" || format == "surge") {
            return KLProviderPayloadConverter.convertNativeProxyProviderText(content, provider.name)
        }
        val looksNative = KLProviderPayloadConverter.payloadLooksLikeNativePolicyList(content)
        // In auto mode, or with no format, content that looks native goes straight to the native
        // converter.
        if (looksNative && (format == "auto" || format.isEmpty())) {
            return KLProviderPayloadConverter.convertNativeProxyProviderText(content, provider.name)
        }
        // Everything else goes through the provider YAML converter with provider payload limits.
        val payload = KLProviderPayloadConverter.convertMihomoProxyProviderYAML(content, provider.name, KLYAMLLimits.ProviderPayload)
        // A YAML attempt that failed is retried as native when the content looked native, which
        // covers a mislabelled format.
        return if (payload.errors.isNotEmpty() && looksNative) {
            KLProviderPayloadConverter.convertNativeProxyProviderText(content, provider.name)
        } else {
            payload
        }
    }

    private fun convertedPoliciesForProviderContent(content: String, provider: KLProxyProvider): List<KLPolicy> {
        val payload = convertProxyProviderPayload(content, provider)
        provider.conversionWarnings = payload.warnings
        provider.conversionErrors = payload.errors
        // lastError is set on every call: the joined errors, or an empty string when conversion
        // succeeded.
        provider.lastError = payload.errors.joinToString("; ")
        if (payload.errors.isEmpty()) {
            return payload.convertedObjects
        }
        return emptyList()
    }

    /**
     * The interval is in seconds. Zero or below never refreshes and a missing cache always does;
     * otherwise the cache age decides, so a cache two hours old under interval 3600 is due (7200 >
     * 3600).
     */
    private fun shouldRefreshProxyProvider(provider: KLProxyProvider): Boolean {
        if (provider.interval <= 0) {
            return false
        }
        val file = cacheFileForProxyProvider(provider)
        if (!file.isFile) {
            return true
        }
        return (System.currentTimeMillis() - file.lastModified()) / 1000 > provider.interval
    }

    /**
     * Returns true when a refresh was started. HTTP providers with a URL download asynchronously.
     * File providers are re-read synchronously, which updates the provider's status fields, and
     * then a reapply is scheduled. Other types, or a missing URL or path, return false.
     */
    fun refreshProxyProviderNow(provider: KLProxyProvider): Boolean {
        val type = provider.type.lowercase()
        when (type) {
            "http" -> if (provider.url.isNotEmpty()) {
                synchronized(proxyProviderLock) { refreshProxyProviderAsync(provider, proxyProviderGeneration) }
                return true
            }
            "file" -> if (provider.path.isNotEmpty()) {
                filePoliciesForProxyProvider(provider)
                // Called with proxyProviderLock held, as scheduleProxyProviderReapply requires, so
                // the token and future are updated consistently.
                synchronized(proxyProviderLock) { scheduleProxyProviderReapply(proxyProviderGeneration) }
                return true
            }
        }
        return false
    }

    /** Download a provider and, when the configuration generation is unchanged, cache it
     * and schedule a reapply. */
    private fun refreshProxyProviderAsync(provider: KLProxyProvider, generation: Long) {
        // Downloads through the provider's named policy, with the 16 MiB cap, unless that name is
        // empty or DIRECT.
        val fetch: ((Boolean, String?) -> Unit) -> Unit =
            if (downloadGoesThroughPolicy(provider.downloadPolicy)) {
                { complete -> policyDownloader(provider.url, provider.downloadPolicy, MAX_PROVIDER_DOWNLOAD_BYTES, complete) }
            } else {
                { complete -> proxyProviderDownloader(provider.url, complete) }
            }
        // The completion may run on any downloader thread; every shared-state step below takes
        // proxyProviderLock.
        fetch onComplete@{ success, content ->
            synchronized(proxyProviderLock) {
                // An early generation check skips conversion work when a reload already happened.
                if (generation != proxyProviderGeneration) {
                    KLLogInfo { "proxy provider '${provider.name}' refresh discarded; configuration was reloaded" }
                    return@onComplete
                }
            }
            if (success && !content.isNullOrEmpty()) {
                val payload = convertProxyProviderPayload(content, provider)
                provider.conversionWarnings = payload.warnings
                provider.conversionErrors = payload.errors
                // Only a payload without errors and with at least one policy replaces the cache;
                // otherwise the last good cache stays.
                if (payload.errors.isEmpty() && payload.convertedObjects.isNotEmpty()) {
                    // Runs outside the lock, which is why the generation is checked again inside
                    // it.
                    beforeProxyProviderCommitForTesting?.invoke()
                    synchronized(proxyProviderLock) {
                        if (generation != proxyProviderGeneration) {
                            KLLogInfo { "proxy provider '${provider.name}' refresh discarded; configuration was reloaded" }
                            return@onComplete
                        }
                        // Status, cache write and reapply happen under one lock, so a reload
                        // cannot interleave between them.
                        provider.lastUpdated = System.currentTimeMillis() / 1000
                        provider.lastError = ""
                        writeProxyProviderCacheContent(content, provider)
                        KLLogInfo { "proxy provider '${provider.name}' refreshed with ${payload.convertedObjects.size} policies" }
                        scheduleProxyProviderReapply(generation)
                    }
                    return@onComplete
                }
                val errors = payload.errors.joinToString("; ")
                // An empty but error-free conversion still counts as a failure, with its own
                // message.
                provider.lastError = errors.ifEmpty { "proxy provider conversion produced no policies" }
                KLLogWarning { "proxy provider '${provider.name}' conversion failed: ${provider.lastError}" }
                return@onComplete
            }
            // A failed download leaves the cache and the provider's policies as they were.
            provider.lastError = "proxy provider download failed"
            KLLogWarning { "proxy provider '${provider.name}' download failed" }
        }
    }

    /** Debounced notification that provider policies changed; stale tokens or generations are dropped. */
    private fun scheduleProxyProviderReapply(generation: Long) {
        // Callers must hold proxyProviderLock. Each call takes a new token and cancels the
        // previous task, and only the task whose token and generation still match runs the
        // callback. Example: three refreshes within 400 ms give one callback.
        val token = ++proxyProviderReapplyToken
        proxyProviderReapplyFuture?.cancel(false)
        proxyProviderReapplyFuture = proxyProviderRefreshExecutor.schedule(
            Runnable {
                val callback = synchronized(proxyProviderLock) {
                    // The callback is read under the lock but invoked outside it, so a callback
                    // that triggers a reload cannot deadlock on proxyProviderLock.
                    if (token == proxyProviderReapplyToken && generation == proxyProviderGeneration) proxyProvidersDidRefresh else null
                }
                callback?.invoke()
            },
            PROXY_PROVIDER_REAPPLY_DELAY_MILLIS,
            TimeUnit.MILLISECONDS,
        )
    }

    /** Write the cache through a temporary file and a move. */
    private fun writeProxyProviderCacheContent(content: String, provider: KLProxyProvider) {
        // Empty content never replaces an existing cache.
        if (content.isEmpty()) {
            return
        }
        var temp: File? = null
        try {
            proxyProviderCacheDir.mkdirs()
            val target = cacheFileForProxyProvider(provider)
            // The temporary file sits in the cache directory itself, so the move stays on one file
            // system.
            val created = File.createTempFile(target.name + ".", ".tmp", proxyProviderCacheDir)
            temp = created
            created.writeText(content)
            try {
                // Readers see either the old or the new file; where atomic moves are unsupported,
                // a plain replacing move is used instead.
                Files.move(created.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(created.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            KLLogWarning { "proxy provider '${provider.name}' cache could not be written" }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failed write.
            temp?.delete()
        }
    }

    /**
     * Java's formatter treats a Byte with %02x as unsigned, so each of the 20 digest bytes becomes
     * two lowercase hex digits, 40 characters in all.
     */
    private fun sha1Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("%02x", it) }
    }

    /**
     * Refreshes completing within 400 ms of each other produce one callback.
     */
    private const val PROXY_PROVIDER_REAPPLY_DELAY_MILLIS = 400L

    /**
     * Overall budget for a policy download, redirects included, unless the test override is set.
     */
    private const val DOWNLOAD_TIMEOUT_MILLIS = 30_000L
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes; applies only to downloads through a policy.
     */
    private const val MAX_PROVIDER_DOWNLOAD_BYTES = 16 * 1024 * 1024
    /**
     * Error text a held factory carries until the resolve pass hands it the front or releases it.
     */
    private const val GLOBAL_FRONT_HELD = "held until global-underlying-proxy is applied"
}
