package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.net.URI
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * Tests a single [KLPolicy] by sending one HTTPS request through the factory
 * stack built for the policy and its underlying-proxy chain.
 *
 * WireGuard / AmneziaWG policies that take their settings from a section, and
 * Tailscale policies, are refused; [untestableReasonForPolicy] tells why a
 * policy cannot be tested.
 *
 * Each [Run] reports through the supplied completion and tears its built stack
 * down once it finishes.
 */
public object KLPolicyTester {
    /**
     * The probe URL a test uses when neither the caller nor the policy supplies
     * an https one.
     */
    public const val DEFAULT_TEST_URL: String = "https://www.gstatic.com/generate_204"

    public const val DURATION_KEY: String = "duration_ms"

    public const val ERROR_KEY: String = "error"

    public const val STATUS_CODE_KEY: String = "status_code"

    public const val SUCCESS_KEY: String = "success"

    public const val URL_KEY: String = "url"

    private const val DEFAULT_TIMEOUT_SECONDS: Double = 10.0

    // Slack on the backstop: it fires this long after the tunnel's own timeout.
    private const val BACKSTOP_GRACE_SECONDS: Double = 5.0

    // Ceiling on the depth of an underlying-proxy chain.
    private const val MAX_CHAIN: Int = 16

    // Serial queue the caller's completion runs on.
    private val completionQueue = KLSerialQueue("KLNEKit.PolicyTester")

    // Shared backstop scheduler for all runs, created on first use. The idle
    // timeout lets its worker thread exit when no backstops are pending.
    private val backstopSchedulerDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createBackstopScheduler()
    }
    private val backstopScheduler: ScheduledThreadPoolExecutor
        get() = backstopSchedulerDelegate.value

    private fun createBackstopScheduler(): ScheduledThreadPoolExecutor {
        return ScheduledThreadPoolExecutor(1) { runnable ->
            createBackstopThread(runnable)
        }.apply {
            // Cancelled backstops leave the queue at once, so armedBackstopsForTesting counts only
            // pending ones.
            removeOnCancelPolicy = true
            setKeepAliveTime(10L, TimeUnit.SECONDS)
            allowCoreThreadTimeOut(true)
        }
    }

    private fun createBackstopThread(runnable: Runnable): Thread {
        return Thread(runnable, "KLNEKit.PolicyTester.backstop").apply {
            // A daemon thread, so pending backstops never keep the process alive.
            isDaemon = true
        }
    }

    // All in-flight runs, from registration until their completion has been
    // delivered.
    private val running = Collections.newSetFromMap(IdentityHashMap<Run, Boolean>())

    /**
     * Tests one `policy` through its `upstreams` and reports to `completion`.
     * A non-positive timeout falls back to the default one.
     */
    @JvmStatic
    public fun testPolicy(
        policy: KLPolicy,
        upstreams: List<KLPolicy>?,
        testURL: String?,
        timeout: Double,
        completion: KLPolicyTestCompletion,
    ) {
        // A timeout of zero, a negative timeout or NaN uses the 10 s default.
        Run(completion).start(policy, upstreams ?: emptyList(), testURL, if (timeout > 0) timeout else DEFAULT_TIMEOUT_SECONDS)
    }

    /**
     * Why `policy` can't be tested here, walking the chain the probe would
     * build. `null` means it can be tested.
     */
    @JvmStatic
    public fun untestableReasonForPolicy(policy: KLPolicy, upstreams: List<KLPolicy>?): String? {
        val chain = listOf(policy) + (upstreams ?: emptyList())
        // a section-configured WireGuard / AmneziaWG policy, tested directly or
        // reached as an upstream
        for (stop in chain) {
            // The article is capitalised only when the tested policy heads the sentence.
            val phrase = sectionPolicyPhrase(stop, topLevel = stop === policy)
                ?: continue
            return if (stop === policy) {
                "$phrase cannot be tested here."
            } else {
                "Its chain goes through “${stop.name}”, $phrase, which cannot be " +
                    "tested here."
            }
        }

        // such a policy reached by the chain's front through the
        // configuration-wide underlying proxy
        val front = sectionPolicyOnTheRunningFrontOfChain(chain)
        // The phrase is never null here, because the front was picked for having one.
        if (front != null) {
            return "Its chain goes through “${front.name}”, " +
                "${sectionPolicyPhrase(front, topLevel = false)}, which cannot be tested here."
        }
        return null
    }

    internal fun armedBackstopsForTesting(): Int = backstopScheduler.queue.size

    /**
     * The identity set is not synchronized, so every access locks on it.
     */
    internal fun runningCountForTesting(): Int = synchronized(running) { running.size }

    /**
     * Walks the policy's `tran-option.underlying-proxy` chain without building it,
     * returning the stop policies in order plus why the walk could not complete
     * (null on success).
     */
    public fun upstreamChainOfPolicy(
        policy: KLPolicy,
        allPolicies: Iterable<KLPolicy>?,
    ): KLPolicyUpstreamChain {
        val byName = HashMap<String, KLPolicy>()
        allPolicies?.forEach { candidate ->
            if (candidate.name.isNotEmpty()) {
                // Nameless policies are skipped. When two names share a match key, the later
                // policy wins.
                byName[candidate.name.kLPolicyNameMatchKey()] = candidate
            }
        }

        val stops = ArrayList<KLPolicy>()
        // The starting policy counts as visited, so a chain that leads back to it is reported as a
        // loop.
        val visited = mutableSetOf(policy.name.kLPolicyNameMatchKey())
        var current = policy
        while (current.type != KLPolicyType.Direct &&
            current.type != KLPolicyType.Reject
        ) {
            val target = current.tranOptions.underlyingProxy.trim()
            // DIRECT in any case ends the walk with the stops found so far.
            if (target.isEmpty() || target.uppercase() == "DIRECT") break
            val targetKey = target.kLPolicyNameMatchKey()
            // A chain longer than MAX_CHAIN stops is reported with the same loop message.
            if (targetKey in visited || stops.size >= MAX_CHAIN) {
                return KLPolicyUpstreamChain(
                    null,
                    "The underlying-proxy chain loops at “$target”.",
                )
            }
            visited += targetKey
            // A group or built-in name is not among the policies, so the walk fails here.
            val upstream = byName[targetKey] ?: return KLPolicyUpstreamChain(
                null,
                "The underlying proxy “$target” is not a proxy in this configuration; " +
                    "a policy group or a built-in policy cannot be tested from here.",
            )
            stops += upstream
            current = upstream
        }
        // The stops leave out `policy` itself.
        return KLPolicyUpstreamChain(stops, null)
    }

    // whether the URL parses with an https scheme
    private fun isHttps(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true)
    }

    // the section-configured policy the chain's front reaches through the
    // configuration-wide underlying proxy, when the front names no underlying
    // proxy of its own and is not itself reached that way.
    private fun sectionPolicyOnTheRunningFrontOfChain(chain: List<KLPolicy>): KLPolicy? {
        val front = chain.firstOrNull() ?: return null
        if (front.type == KLPolicyType.Direct) return null
        if (front.type == KLPolicyType.Reject) return null
        // A front that names its own underlying proxy does not use the configuration-wide one.
        if (!front.tranOptions.underlyingProxy.isBlank()) return null
        val reached =
            if (KLPolicyManager.oriPolicies.isNotEmpty()) {
                KLPolicyManager.namesReachedThroughGlobalUnderlyingProxy()
            } else {
                null
            }
        // No global reach, or a front reached that way itself, means nothing to refuse.
        if (reached.isNullOrEmpty() || front.name.kLPolicyNameMatchKey() in
            reached
        ) {
            return null
        }
        // The first matching policy in configuration order is reported.
        return KLPolicyManager.oriPolicies.firstOrNull { candidate ->
            val phrase = sectionPolicyPhrase(candidate, topLevel = false)
            phrase != null &&
                candidate.name.kLPolicyNameMatchKey() in reached
        }
    }

    private fun sectionPolicyPhrase(policy: KLPolicy, topLevel: Boolean): String? {
        val family = when {
            policy.type == KLPolicyType.AmneziaWG -> "AmneziaWG"
            policy.type == KLPolicyType.WireGuard -> "WireGuard"
            else -> return null
        }
        // A WireGuard or AmneziaWG policy with an empty method is not refused.
        if (policy.method.isEmpty()) return null
        val article = if (family == "AmneziaWG") "an" else "a"
        val phrase = if (topLevel && article.isNotEmpty()) {
            article.replaceFirstChar(Char::uppercaseChar)
        } else {
            article
        }
        // For example: "An AmneziaWG policy that takes its settings from an [AmneziaWG ...]
        // section".
        return "$phrase $family policy that takes its settings from $article [$family ...] section"
    }

    /** Result of building a policy chain's [KLAdapterFactory] stack. */
    class BuiltChain(
        val factories: List<KLAdapterFactory>?,
        val unbuilt: KLPolicy?,
    )

    // Builds every stop's factory back to front, tearing the already built ones
    // down if a stop fails, then links each stop to its underlying proxy by name.
    private fun buildChain(chain: List<KLPolicy>): BuiltChain {
        val factories = arrayOfNulls<KLAdapterFactory>(chain.size)
        /**
         * Built from the last upstream to the front. On failure, only the stops after `index` have
         * been built and are torn down.
         */
        for (index in chain.indices.reversed()) {
            val result = runCatching {
                val buildFactory = buildFactoryForTesting ?: KLPolicyManager::buildFactory
                buildFactory(chain[index])
            }
            // A thrown exception and a null factory both count as a failed build.
            val factory = result.getOrNull()
            if (factory == null) {
                // The policy sublist and the factory slice start at the same index, so tearDown
                // pairs each factory with its own policy.
                tearDown(chain.subList(index + 1, chain.size), factories.sliceArray(index + 1 until chain.size).filterNotNull())
                return BuiltChain(factories = null, unbuilt = chain[index])
            }
            factories[index] = factory
        }
        /**
         * Every slot was filled by the loop above, so this never throws.
         */
        val built = factories.map { factory -> requireNotNull(factory) }

        // resolve every `underlying-proxy` name to a factory of this chain; a
        // name that is not in the chain, or a stop whose transport cannot be
        // carried, gets a refusing stop instead
        val byName = HashMap<String, KLAdapterFactory>()
        chain.forEachIndexed { index, policy ->
            byName.putIfAbsent(policy.name.kLPolicyNameMatchKey(), built[index])
        }
        chain.forEachIndexed { index, policy ->
            if (policy.type == KLPolicyType.Direct || policy.type == KLPolicyType.Reject) return@forEachIndexed
            val factory = built[index]
            val upstream = policy.tranOptions.underlyingProxy.trim()
            if (upstream.isEmpty()) return@forEachIndexed
            // This is also set when the stop names DIRECT.
            factory.declaresOwnUpstream = true
            if (upstream.uppercase() == "DIRECT") {
                // named direct: no underlying proxy
                factory.setUnderlyingProxyResolution("", null, null)
            } else {
                val reached = byName[upstream.kLPolicyNameMatchKey()]
                if (reached == null) {
                    factory.setUnderlyingProxyResolution(
                        upstream,
                        KLRejectAdapterFactory.INSTANCE,
                        "target '$upstream' is not defined",
                    )
                } else if (!factory.supportsUnderlyingProxy) {
                    factory.setUnderlyingProxyResolution(
                        upstream,
                        KLRejectAdapterFactory.INSTANCE,
                        "${factory.name}'s transport cannot be carried by another policy",
                    )
                } else {
                    factory.setUnderlyingProxyResolution(upstream, reached, null)
                }
            }
        }

        // stops without an underlying proxy of their own may take the
        // configuration-wide one
        KLPolicyManager.handOutGlobalUnderlyingProxyForTest(built)

        // a stop whose chain is cyclic or deeper than MAX_CHAIN is refused
        for (factory in built) {
            if (factory.underlyingFactory == null) continue
            if (factory.underlyingProxyError != null) continue
            // Each factory is checked with a fresh scratch array.
            if (KLAdapterFactory.chainIsBounded(factory, MAX_CHAIN, BooleanArray(1))) continue
            factory.setUnderlyingProxyResolution(
                factory.underlyingProxyName,
                KLRejectAdapterFactory.INSTANCE,
                "cyclic or too-deep chain",
            )
        }
        // with the chain known to be bounded, let each factory finish its own
        // resolution; failures are ignored
        for (factory in built) {
            // Runs only after every stop has been bounded or refused.
            runCatching { factory.underlyingProxyResolved() }
        }
        return BuiltChain(factories = built, unbuilt = null)
    }

    /** Tears the given factories down, skipping Direct and Reject stops. */
    private fun tearDown(chain: List<KLPolicy>, factories: List<KLAdapterFactory>) {
        // factories[index] is paired with chain[index]. A factory with no matching policy is torn
        // down.
        factories.forEachIndexed { index, factory ->
            val policyType = chain.getOrNull(index)?.type
            if (policyType == KLPolicyType.Direct || policyType == KLPolicyType.Reject) return@forEachIndexed
            runCatching { factory.teardown() }
        }
    }

    internal class Run(private val completion: KLPolicyTestCompletion) {
        private val lock = Any()
        private var finished = false
        private var tunnel: KLAdapterTestTunnel? = null
        private var backstop: ScheduledFuture<*>? = null

        // the chain and the stack built for it, torn down when the run finishes
        private var chain: List<KLPolicy> = emptyList()
        private var built: List<KLAdapterFactory> = emptyList()
        private var url = ""

        fun start(policy: KLPolicy, upstreams: List<KLPolicy>, testURL: String?, timeout: Double) {
            // A non-empty caller URL is used as given and checked below. The policy's own URL is
            // used only if it is https.
            url = if (!testURL.isNullOrEmpty()) testURL else {
                policy.tranOptions.testURL.takeIf(::isHttps) ?: DEFAULT_TEST_URL
            }

            val probeURL = runCatching { URI(url) }.getOrNull()
            val host = probeURL?.host
            if (host.isNullOrEmpty() ||
                !probeURL?.scheme.equals("https", ignoreCase = true)
            ) {
                finishWithError("The test URL must be an https:// address.")
                return
            }

            untestableReasonForPolicy(policy = policy, upstreams = upstreams)?.let { reason ->
                finishWithError(reason)
                return
            }

            val chain = listOf(policy) + upstreams
            // Checked after untestableReasonForPolicy, so a section-configured stop is reported
            // first.
            if (chain.any { it.type == KLPolicyType.Tailscale }) {
                finishWithError("A Tailscale policy cannot be tested from here.")
                return
            }

            val builtChain = buildChain(chain)
            val stacks = builtChain.factories
            if (stacks == null) {
                val unbuilt = builtChain.unbuilt
                finishWithError(
                    if (unbuilt != null && unbuilt !== policy) {
                        "The underlying proxy “${unbuilt.name}” could not be built."
                    } else {
                        "This policy could not be built."
                    },
                )
                return
            }
            // Stored before the backstop is armed, so a finish fired by the backstop tears this
            // stack down.
            synchronized(lock) {
                this.chain = chain
                built = stacks
            }

            // register, arm the backstop, then create the tunnel; if the run
            // finished meanwhile, both are disarmed below
            synchronized(running) {
                // From here on the run must reach finish(), or it stays in `running`. The backstop
                // armed next ensures it does even if the tunnel never answers.
                running.add(this)
            }
            // Fires the grace period after the tunnel's own timeout. With a 10 s timeout it fires
            // after (10 + 5) * 1000 = 15000 ms.
            val backstop = backstopScheduler.schedule(
                Runnable { finishWithError("The test did not answer in time.") },
                ((timeout + BACKSTOP_GRACE_SECONDS) * 1000).toLong(),
                TimeUnit.MILLISECONDS,
            )
            // The callback may run before this call returns, which is why the result is checked
            // under the lock below.
            val tunnel = stacks.first().testTunnelWithHTTPSURL(url, timeout) { result ->
                finishWithResult(result)
            }
            // The tunnel callback or the backstop can finish the run before the backstop and
            // tunnel are stored. In that case finish() found neither stored, so they are cancelled
            // here instead.
            val finishedDuringStart = synchronized(lock) {
                val alreadyFinished = finished
                if (!alreadyFinished) {
                    this.backstop = backstop
                    this.tunnel = tunnel
                }
                alreadyFinished
            }
            if (finishedDuringStart) {
                backstop.cancel(false)
                tunnel?.cancel()
                return
            }
            // The backstop is already stored, so this finish also disarms it and tears the stack
            // down.
            if (tunnel == null) {
                finishWithError("The test URL must be an https:// address.")
                return
            }
            tunnel.start()
        }

        private fun finishWithError(message: String) {
            // Error results carry no duration and status 0.
            finish(KLPolicyTestResult(false, null, 0, url, message))
        }

        private fun finishWithResult(result: KLAdapterTestTunnelResult) {
            val actorResult = KLPolicyTestResult(
                result.success,
                if (result.success) {
                    // the tunnel's duration is in seconds; the result carries
                    // whole milliseconds
                    (result.duration * 1000).roundToLong()
                } else {
                    null
                },
                result.statusCode,
                url,
                if (result.success) {
                    null
                } else {
                    // A missing or empty error message falls back to the generic text.
                    result.error?.message?.takeIf(String::isNotEmpty)
                        ?: "The request through this policy failed."
                },
            )
            finish(actorResult)
        }

        // settles the run once: disarms the backstop, cancels the tunnel, tears
        // the stack down, logs, and delivers the result on the completion queue.
        private fun finish(result: KLPolicyTestResult) {
            val chain: List<KLPolicy>
            val factories: List<KLAdapterFactory>
            val tunnel: KLAdapterTestTunnel?
            val backstop: ScheduledFuture<*>?
            synchronized(lock) {
                // The backstop and the tunnel callback can both arrive. Only the first call
                // settles the run, and later results are dropped.
                if (finished) return
                finished = true
                // take the live references and clear them together
                chain = this.chain
                factories = this.built
                tunnel = this.tunnel
                backstop = this.backstop
                this.chain = emptyList()
                this.built = emptyList()
                this.tunnel = null
                this.backstop = null
            }
            // Passing false does not interrupt, so a backstop that is itself running this finish
            // is left alone.
            backstop?.cancel(false)
            tunnel?.cancel()
            tearDown(chain, factories)
            val level = KLLogLevel.Info
            // The message is built only when Info passes the file log level and some log section
            // is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    val outcome = if (result.success) "succeeded" else "failed"
                    // Failed runs show "-" in place of a duration.
                    val duration = result.durationMillis ?: "-"
                    "Policy test $outcome ($duration ms, status ${result.statusCode})"
                }, level)
            }
            // The run leaves `running` only after the completion has run, and the finally block
            // removes it even when the completion throws.
            completionQueue.dispatch {
                try {
                    completion.complete(result)
                } finally {
                    synchronized(running) {
                        running.remove(this@Run)
                    }
                }
            }
        }
    }

    /**
     * Read once per stop while a chain is built. Null uses KLPolicyManager.buildFactory.
     */
    @Volatile
    internal var buildFactoryForTesting: ((KLPolicy) -> KLAdapterFactory?)? = null
}
