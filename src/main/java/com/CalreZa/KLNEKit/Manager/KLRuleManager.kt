/*
 * Builds the routing rule tables from configuration, user, module and runtime-injected rules, and
 * answers which rule, policy factory or DNS decision applies to a connection session. Every change
 * to the tables runs under rulesLock inside beginBuild/endBuildAndPublish, which expands each rule
 * into a current table and a pre-matching table and then publishes one immutable MatchState
 * snapshot. Readers pin that snapshot through withMatchState, so matching never sees a half-built
 * table. Matching runs a pre-matching pass, then a generation-checked result cache, then the
 * ordered walk, and falls back to FINAL. A replaced snapshot releases its KLRuleSetManager once no
 * reader and no other snapshot still uses it.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLDirectAdapterFactory
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleNestedMatch
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleNestedMatchResolver
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleVerdict
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Utils.KLRuleCacheKeyPolicy
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Besides holding the tables, the object acts as the nested-match resolver, so AND/OR/NOT
 * sub-rules that name a RULE-SET or a SCRIPT are evaluated against the rule-set manager and script
 * engine held here.
 */
object KLRuleManager : KLRuleNestedMatchResolver {
    // Protects mutable rule tables and ordered injected/provider sections. Matching does not mutate tables.
    private val rulesLock = Any()
    // Protects cache generation plus replacement/retirement of the immutable published match state.
    private val stateLock = Any()
    /**
     * Upper bound on the wait for a semaphore permit. On timeout, matching still runs, but with
     * canWaitForAddress false.
     */
    private const val RULE_SEMAPHORE_TIMEOUT_SECONDS = 5L
    /**
     * Counts, by object identity, how many published and not yet disposed snapshots hold each
     * rule-set manager. A manager is retired only when its count reaches zero. Guarded by
     * stateLock.
     */
    private val managerStateReferences = IdentityHashMap<KLRuleSetManager, Int>()

    /**
     * One entry per configured rule, with its id, in table order. removeRule and the runtime-rule
     * methods rebuild the tables from this list.
     */
    private var oriRules = mutableListOf<KLRule>()
    /**
     * The expanded table that matching walks. One configured rule may add several entries (a
     * built-in RULE-SET) or none (FINAL, or an unknown rule set).
     */
    private var rules = mutableListOf<KLRule>()
    /**
     * The subset of expanded entries whose preMatching flag is set, kept in the same relative
     * order as in rules.
     */
    private var preMatchingRules = mutableListOf<KLRule>()
    /**
     * Rule providers by name, which RULE-SET contents refer to. Replaced on every full reload.
     */
    private var ruleProviders = mutableMapOf<String, KLRuleProvider>()
    /**
     * Base folder for resolving relative local DOMAIN-SET paths. It is also passed to each new
     * rule-set manager.
     */
    @Volatile public var localFileBaseFolder: String? = null
    @Volatile internal var beforeRuleCacheWriteForTesting: (() -> Unit)? = null
    @Volatile internal var beforeDNSCacheWriteForTesting: (() -> Unit)? = null
    @Volatile internal var beforeRuleSetSummaryReadForTesting: (() -> Unit)? = null

    /**
     * Registers this object as the global nested-match resolver as soon as the object is first
     * used.
     */
    init { KLRuleNestedMatch.resolver = this }

    // Runtime-injected, user and module rules occupy contiguous sections at the head of the tables.
    private var frontOriCount = 0
    /**
     * Each section has three counts because sizes differ between tables. For example, a user
     * RULE-SET,LAN adds 1 to userOriCount but 10 to userCurrentCount, one for each LAN template.
     */
    private var frontCurrentCount = 0
    private var frontPreMatchingCount = 0
    private var userOriCount = 0
    private var userCurrentCount = 0
    private var userPreMatchingCount = 0
    private var moduleOriCount = 0
    private var moduleCurrentCount = 0
    private var modulePreMatchingCount = 0
    /**
     * Nesting depth of build blocks. Only the outermost endBuildAndPublish publishes, and
     * ruleSetDidUpdate does not publish while a build is open.
     */
    private var buildDepth = 0

    /**
     * Exists only while ruleSetTmpPath is set. Without it, remote and provider rule sets are
     * neither registered nor matched.
     */
    private var ruleSetManager: KLRuleSetManager? = null
    private var ruleSetTmpPath: String? = null

    /**
     * When set, at most the semaphore's 10 permits' worth of matches run at once. It is read on
     * every match without a lock.
     */
    @Volatile public var enableRuleProcessSemaphore: Boolean = false
    /**
     * A fair semaphore, so waiting matches obtain permits in arrival order.
     */
    private val ruleSemaphore = Semaphore(10, true)

    @Volatile
    private var enableRuleResultCacheBacking: Boolean = true

    public var enableRuleResultCache: Boolean
        get() = enableRuleResultCacheBacking
        set(value) {
            // Changing the flag republishes, so the new snapshot carries the flag and the result
            // cache starts empty.
            synchronized(rulesLock) {
                if (enableRuleResultCacheBacking != value) {
                    enableRuleResultCacheBacking = value
                    publishMatchStateLocked()
                }
            }
        }

    @Volatile
    private var preloadRuleSetRulesBacking: Boolean = defaultPreloadRuleSetRules()

    public var preloadRuleSetRules: Boolean
        get() = preloadRuleSetRulesBacking
        set(value) {
            // A change resizes the result cache limit, forwards the setting to the live rule-set
            // manager and republishes, which also clears both caches.
            synchronized(rulesLock) {
                if (preloadRuleSetRulesBacking != value) {
                    preloadRuleSetRulesBacking = value
                    ruleCacheCapacity = ruleCacheCapacity(value)
                    ruleSetManager?.setPreloadRuleSetRules(value)
                    publishMatchStateLocked()
                }
            }
        }

    /**
     * Read by removeEldestEntry on every insert, so a new limit takes effect from the next cached
     * result onward.
     */
    private var ruleCacheCapacity = ruleCacheCapacity(preloadRuleSetRulesBacking)

    /**
     * Next id to hand out to an added rule. After a full reload it is one past the highest id
     * seen.
     */
    private var number = 1
    /**
     * Set by expandRuleInto whenever a FINAL rule is expanded, so the last FINAL in the input
     * wins. FINAL never enters the tables.
     */
    private var finalRule: KLRule = defaultFinalRule()
    private var finalFactory: KLAdapterFactory = KLDirectAdapterFactory

    /**
     * Normalized user rules without ids. reloadWithRules puts them ahead of the new configuration,
     * so they survive reloads.
     */
    internal var userRuleSource: List<KLRule> = emptyList()
    /**
     * OR of the session-field bits that the expanded rules read. At publish it is combined with
     * the rule-set manager's aggregated mask.
     */
    private var cacheKeyRuleFieldMask = 0
    /**
     * Rules whose rule sets are registered with the manager for host lookups without being placed
     * in any table. They are re-registered whenever the manager or the table is rebuilt.
     */
    private var hostRuleSetRegistrations: List<KLRule> = emptyList()

    /**
     * Access-ordered LRU of match results keyed by session cache key. The eldest entry is evicted
     * once size exceeds ruleCacheCapacity: 200, or 2000 with preload. Guarded by stateLock.
     */
    private val ruleCache =
        object : LinkedHashMap<String, CacheEntry>(ruleCacheCapacity, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CacheEntry>?): Boolean =
                size > ruleCacheCapacity
        }

    /**
     * Access-ordered LRU of domain to "should resolve" decisions, capped at 2000 entries and
     * guarded by stateLock. Unlike ruleCache, it ignores enableRuleResultCache.
     */
    private val domainResolveCache =
        object : LinkedHashMap<String, Boolean>(2000, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
                return size > 2000
            }
        }

    /**
     * Bumped on every publish. Each cache read and write carries the generation of its snapshot
     * and is ignored when that differs, so results from an old table never enter the new caches.
     */
    private var cacheGeneration = 1L

    private var matchState = MatchState(
        currentRules = emptyList(),
        preMatchingRules = emptyList(),
        finalRule = finalRule,
        finalFactory = finalFactory,
        ruleSetManager = null,
        cacheGeneration = cacheGeneration,
        cacheEnabled = true,
        cacheKeyFieldMask = 0,
    )

    /**
     * Snapshot of everything matching needs. The tables are copies taken at publish.
     * activeReaders, retired and disposed are mutated only under stateLock. pureDomainTable means
     * every entry is DOMAIN or DOMAIN-SUFFIX. waitsForAddress means some entry could still need
     * the destination IP.
     */
    public class MatchState(
        public val currentRules: List<KLRule>,
        public val preMatchingRules: List<KLRule>,
        public val finalRule: KLRule,
        public val finalFactory: KLAdapterFactory,
        public val ruleSetManager: KLRuleSetManager?,
        public val cacheGeneration: Long,
        public val cacheEnabled: Boolean,
        public val cacheKeyFieldMask: Int,
        public val pureDomainTable: Boolean = false,
        public val waitsForAddress: Boolean = false,
    ) {
        // Number of withMatchState calls currently using this snapshot. Disposal of a retired
        // snapshot waits until it returns to zero.
        public var activeReaders: Int = 0
        public var retired: Boolean = false
        // Ensures a snapshot gives back its rule-set manager reference at most once.
        public var disposed: Boolean = false
    }

    /**
     * FINAL,DIRECT with its factory set directly, so the default needs no policy lookup.
     */
    private fun defaultFinalRule(): KLRule = KLRule("FINAL, DIRECT").also {
        it.directionFactory = KLDirectAdapterFactory
    }

    /**
     * True when the os.name system property contains "mac" in any case. A missing property yields
     * an empty string and therefore false.
     */
    private fun defaultPreloadRuleSetRules(): Boolean {
        return System.getProperty("os.name").orEmpty().lowercase().contains("mac")
    }

    private fun ruleCacheCapacity(preload: Boolean): Int = if (preload) 2000 else 200

    /**
     * Rule types that match on the destination address. A no-resolve rule set skips them when the
     * session started from a host name.
     */
    private val destinationAddressRuleTypes = setOf(
        KLRuleType.IPCIDR,
        KLRuleType.GEOIP,
        KLRuleType.IPASN,
    )

    /**
     * SYSTEM and LAN expanded once with direction DIRECT, used only to evaluate sub-rules, wait
     * checks and key fields, never for routing decisions.
     */
    private val builtinNestedRuleSets = ConcurrentHashMap<String, List<KLRule>>()

    public fun cleanAll() {
        cleanAll(keepUserRules = false)
    }

    internal fun cleanAllKeepingUserRules() {
        cleanAll(keepUserRules = true)
    }

    /**
     * Empties every table, provider, section count and host registration and resets FINAL to
     * DIRECT. The rule-set manager object stays but is told to clean itself. keepUserRules keeps
     * userRuleSource so a later reloadWithRules re-adds the user rules. The test hooks are cleared
     * too.
     */
    private fun cleanAll(keepUserRules: Boolean) {
        synchronized(rulesLock) {
            beginBuild()
            try {
                oriRules.clear()
                rules.clear()
                preMatchingRules.clear()
                ruleProviders.clear()
                hostRuleSetRegistrations = emptyList()
                ruleSetManager?.cleanAll()
                cacheKeyRuleFieldMask = 0
                frontOriCount = 0
                frontCurrentCount = 0
                frontPreMatchingCount = 0
                userOriCount = 0
                userCurrentCount = 0
                userPreMatchingCount = 0
                moduleOriCount = 0
                moduleCurrentCount = 0
                modulePreMatchingCount = 0
                if (!keepUserRules) {
                    userRuleSource = emptyList()
                }
                finalFactory = KLDirectAdapterFactory
                finalRule = defaultFinalRule()
                number = 1
                beforeRuleCacheWriteForTesting = null
                beforeDNSCacheWriteForTesting = null
            } finally {
                // Runs even if clearing throws, so the build depth is always unwound and a
                // snapshot is published.
                endBuildAndPublish()
            }
        }
    }

    private fun beginBuild() {
        buildDepth++
    }

    private fun endBuildAndPublish() {
        // Clamped at zero so an unmatched end cannot drive the depth negative and block later
        // publishes.
        buildDepth = kotlin.math.max(buildDepth - 1, 0)
        if (buildDepth == 0) publishMatchStateLocked()
    }

    /**
     * The stored user rules go first, ahead of newRules, so they appear before the configuration
     * in the rebuilt table.
     */
    public fun reloadWithRules(newRules: List<KLRule>, providers: List<KLRuleProvider> = emptyList()) {
        synchronized(rulesLock) {
            reloadWithRulesLocked(userRuleSource + newRules, providers, keepFinalRule = false)
        }
    }

    /**
     * Rebuilds all tables from scratch, assigns ids, recounts the runtime, user and module
     * sections from each rule's flags, and publishes once at the end. Callers must hold rulesLock.
     */
    private fun reloadWithRulesLocked(
        newRules: List<KLRule>,
        providers: List<KLRuleProvider>,
        keepFinalRule: Boolean,
    ) {
        beginBuild()
        try {
        // With keepFinalRule, FINAL and its factory are carried over. Otherwise FINAL falls back
        // to DIRECT unless newRules contains its own FINAL.
        val preservedFinalRule = if (keepFinalRule) finalRule.copy() else null
        val preservedFinalFactory = if (keepFinalRule) finalFactory else null
        // The old manager is only told to drop pending work here. It is retired later, when the
        // last snapshot holding it is disposed.
        ruleSetManager?.invalidatePendingOperations()
        // A fresh manager per reload, so only rule sets that the rules below register are loaded.
        ruleSetManager = ruleSetTmpPath?.let(::newRuleSetManager)
        oriRules = mutableListOf()
        rules = mutableListOf()
        preMatchingRules = mutableListOf()
        // Providers with empty names are dropped. For duplicate names, associateBy keeps the last
        // one.
        ruleProviders = providers.filter { it.name.isNotEmpty() }.associateBy { it.name }.toMutableMap()
        cacheKeyRuleFieldMask = 0
        finalFactory = preservedFinalFactory ?: KLDirectAdapterFactory
        preservedFinalRule?.directionFactory = finalFactory
        finalRule = preservedFinalRule ?: defaultFinalRule()

        frontOriCount = 0
        frontCurrentCount = 0
        frontPreMatchingCount = 0
        userOriCount = 0
        userCurrentCount = 0
        userPreMatchingCount = 0
        moduleOriCount = 0
        moduleCurrentCount = 0
        modulePreMatchingCount = 0
        var nextNumber = 1

        for (sourceRule in newRules) {
            val rule = sourceRule.copy()
            // Rules without an id (negative) get the next free number, and existing ids are kept.
            // For ids [-1, 7, -1], the result is 1, 7, 8, and number ends at 9.
            if (rule.id < 0) {
                rule.id = nextNumber
            }
            nextNumber = kotlin.math.max(nextNumber, rule.id + 1)
            oriRules.add(rule)
            val beforeCurrent = rules.size
            val beforePreMatching = preMatchingRules.size
            expandRuleInto(rule, rules, preMatchingRules)
            // Section membership is taken from flags, checked in the order runtime, user, module.
            // Rules with none of the three flags belong to no section. The counts are the growth
            // of each table during this rule's expansion.
            when {
                rule.runtimeInjected -> {
                    frontOriCount++
                    frontCurrentCount += rules.size - beforeCurrent
                    frontPreMatchingCount += preMatchingRules.size - beforePreMatching
                }
                rule.userInjected -> {
                    userOriCount++
                    userCurrentCount += rules.size - beforeCurrent
                    userPreMatchingCount += preMatchingRules.size - beforePreMatching
                    // Entries produced by expansion, such as built-in rule-set leaves, are fresh
                    // objects, so the user flag is copied onto them here.
                    for (i in beforeCurrent until rules.size) {
                        rules[i].userInjected = true
                    }
                }
                rule.moduleInjected -> {
                    moduleOriCount++
                    moduleCurrentCount += rules.size - beforeCurrent
                    modulePreMatchingCount += preMatchingRules.size - beforePreMatching
                }
            }
        }
        number = nextNumber
        // Host registrations are re-applied to the fresh manager created above.
        registerHostRuleSetRulesLocked()
        } finally {
            endBuildAndPublish()
        }
    }

    /**
     * Replaces the whole user section. Returns null when nothing would change, otherwise the
     * snapshots before and after plus the affected table entries.
     */
    public fun setUserRules(rules: List<KLRule>): KLRuleTableChange? {
        return synchronized(rulesLock) {
            changeUserRulesLocked(rules, append = false)
        }
    }

    /**
     * Adds rules after the existing user section, keeping the current user entries.
     */
    public fun appendUserRules(rules: List<KLRule>): KLRuleTableChange? {
        return synchronized(rulesLock) {
            changeUserRulesLocked(rules, append = true)
        }
    }

    public fun userRules(): List<KLRule> {
        return synchronized(rulesLock) { userRuleSource.map { it.copy() } }
    }

    /**
     * Edits only the user section of the three tables in place. The runtime section ahead of it
     * and the module and configuration sections behind it keep their entries.
     */
    private fun changeUserRulesLocked(
        newRules: List<KLRule>,
        append: Boolean,
    ): KLRuleTableChange? {
        // FINAL cannot be set through user rules and is dropped with a warning. Every other rule
        // is stripped of id, injection flags, factory and match metadata, then marked as a user
        // rule.
        val normalized = newRules.mapNotNull { incoming ->
            if (incoming.type == KLRuleType.Final) {
                KLLogWarning { "cannot change FINAL through user rules" }
                return@mapNotNull null
            }
            incoming.copy().apply {
                id = -1
                runtimeInjected = false
                moduleInjected = false
                userInjected = true
                directionFactory = null
                matchSource = null
                ruleSetSource = null
                scriptRuleResult = null
            }
        }
        // In replace mode the previous counts are 0, so the whole old section is removed. In
        // append mode they equal the current counts, so nothing is removed.
        val previousUserOriCount = if (append) userOriCount else 0
        val previousUserCurrentCount = if (append) userCurrentCount else 0
        val previousUserPreMatchingCount = if (append) userPreMatchingCount else 0
        // Returns early when there is nothing to add and nothing to remove: an empty append, or an
        // empty replace while no user rules exist.
        if (normalized.isEmpty() && previousUserOriCount == userOriCount) return null

        // Snapshot before the change, returned to the caller together with the snapshot after.
        val beforeState = synchronized(stateLock) { matchState }
        // Section bounds are clamped to the table sizes, so out-of-step counts cannot make subList
        // throw.
        val frontEnd = kotlin.math.min(frontOriCount, oriRules.size)
        val userOriEnd = kotlin.math.min(frontEnd + userOriCount, oriRules.size)
        val frontCurrent = kotlin.math.min(frontCurrentCount, rules.size)
        val userCurrentEnd = kotlin.math.min(frontCurrent + userCurrentCount, rules.size)
        val frontPreMatching = kotlin.math.min(frontPreMatchingCount, preMatchingRules.size)
        val userPreMatchingEnd = kotlin.math.min(frontPreMatching + userPreMatchingCount, preMatchingRules.size)
        // User entries present before the change. The returned list is these followed by the newly
        // expanded ones.
        val previousUserCurrent = rules.subList(frontCurrent, userCurrentEnd).toList()

        val current = mutableListOf<KLRule>()
        beginBuild()
        try {
            val preMatching = mutableListOf<KLRule>()
            // New ids come from number, so they never collide with ids already handed out.
            val appliedUser = normalized.map { sourceRule ->
                val rule = sourceRule.copy().apply { id = number++ }
                expandRuleInto(rule, current, preMatching)
                rule
            }
            current.forEach { it.userInjected = true }
            // Start of the removed range. For append it equals the section end, so the clear below
            // removes nothing and the new rules land after the old ones.
            val userOriIndex = kotlin.math.min(frontEnd + previousUserOriCount, userOriEnd)
            val currentIndex = kotlin.math.min(frontCurrent + previousUserCurrentCount, userCurrentEnd)
            val preMatchingIndex = kotlin.math.min(frontPreMatching + previousUserPreMatchingCount, userPreMatchingEnd)

            oriRules.subList(userOriIndex, userOriEnd).clear()
            oriRules.addAll(userOriIndex, appliedUser)
            rules = rules.toMutableList().apply {
                subList(currentIndex, userCurrentEnd).clear()
                addAll(currentIndex, current)
            }
            preMatchingRules = preMatchingRules.toMutableList().apply {
                subList(preMatchingIndex, userPreMatchingEnd).clear()
                addAll(preMatchingIndex, preMatching)
            }

            // New section size = kept entries + added entries. For example, front 1, append of 3
            // to 2 existing: userOriIndex 3, so userOriCount = 3 - 1 + 3 = 5.
            userOriCount = userOriIndex - frontEnd + appliedUser.size
            userCurrentCount = currentIndex - frontCurrent + current.size
            userPreMatchingCount = preMatchingIndex - frontPreMatching + preMatching.size
            // Stores the rules without ids, so a later reloadWithRules renumbers them.
            userRuleSource = if (append) userRuleSource + normalized else normalized.toList()
        } finally {
            endBuildAndPublish()
        }
        KLLogVerbose { "user rules set through rule manager" }

        val afterState = synchronized(stateLock) { matchState }
        return KLRuleTableChange(
            beforeState,
            afterState,
            previousUserCurrent + current,
        )
    }

    /**
     * User rules are ignored here and can only be changed through setUserRules. Any other rule
     * triggers a full rebuild without it. Removing FINAL resets FINAL to DIRECT, while removing
     * another rule keeps FINAL.
     */
    public fun removeRule(id: Int) {
        synchronized(rulesLock) {
            val rule = oriRules.firstOrNull { it.id == id }
            when {
                rule == null -> Unit
                rule.userInjected -> Unit
                else -> reloadWithRulesLocked(
                    newRules = oriRules.filter { it.id != id },
                    providers = ruleProviders.values.toList(),
                    keepFinalRule = rule.type != KLRuleType.Final,
                )
            }
        }
    }

    /**
     * Appends a single rule to the end of the rule tables.
     */
    public fun add(rule: KLRule?) {
        // The caller's rule receives the assigned id. The rule goes at the end of every table,
        // outside all sections.
        if (rule == null) return
        synchronized(rulesLock) {
            beginBuild()
            try {
            val localRule = rule.copy().apply {
                id = number++
            }
            rule.id = localRule.id
            oriRules.add(localRule)

            val newRules = rules.toMutableList()
            val newPreMatchingRules = preMatchingRules.toMutableList()
            expandRuleInto(localRule, newRules, newPreMatchingRules)
            rules = newRules
            preMatchingRules = newPreMatchingRules
            } finally {
                endBuildAndPublish()
            }
        }
    }

    /**
     * Prepends runtime-injected rules ahead of every section while keeping the order of the batch.
     * The caller's rules receive their ids.
     */
    public fun insertRulesAtFront(newRules: List<KLRule>) {
        if (newRules.isEmpty()) return
        synchronized(rulesLock) {
            beginBuild()
            try {
            val current = mutableListOf<KLRule>()
            val preMatching = mutableListOf<KLRule>()
            val appliedFront = newRules.map { sourceRule ->
                val rule = sourceRule.copy().apply {
                    id = number++
                    runtimeInjected = true
                }
                sourceRule.id = rule.id
                expandRuleInto(rule, current, preMatching)
                rule
            }
            oriRules.addAll(0, appliedFront)
            rules = (current + rules).toMutableList()
            preMatchingRules = (preMatching + preMatchingRules).toMutableList()
            frontOriCount += appliedFront.size
            frontCurrentCount += current.size
            frontPreMatchingCount += preMatching.size
            } finally {
                endBuildAndPublish()
            }
        }
    }

    /**
     * Adds module-injected rules at the end of the module section, so they come after runtime and
     * user rules and before the configuration.
     */
    public fun insertRulesBeforeConfiguration(newRules: List<KLRule>) {
        if (newRules.isEmpty()) return
        synchronized(rulesLock) {
            beginBuild()
            try {
            val current = mutableListOf<KLRule>()
            val preMatching = mutableListOf<KLRule>()
            val appliedModule = newRules.map { sourceRule ->
                val rule = sourceRule.copy().apply {
                    id = number++
                    moduleInjected = true
                }
                sourceRule.id = rule.id
                expandRuleInto(rule, current, preMatching)
                rule
            }
            val userAndModuleOriCount = frontOriCount + userOriCount + moduleOriCount
            val moduleOriInsertionIndex = kotlin.math.min(userAndModuleOriCount, oriRules.size)
            oriRules.addAll(moduleOriInsertionIndex, appliedModule)
            val moduleCurrentInsertionIndex =
                kotlin.math.min(frontCurrentCount + userCurrentCount + moduleCurrentCount, rules.size)
            val modulePreMatchingInsertionIndex =
                kotlin.math.min(frontPreMatchingCount + userPreMatchingCount + modulePreMatchingCount, preMatchingRules.size)
            rules = rules.toMutableList().apply { addAll(moduleCurrentInsertionIndex, current) }
            preMatchingRules = preMatchingRules.toMutableList().apply { addAll(modulePreMatchingInsertionIndex, preMatching) }
            moduleOriCount += appliedModule.size
            moduleCurrentCount += current.size
            modulePreMatchingCount += preMatching.size
            } finally {
                endBuildAndPublish()
            }
        }
    }

    /**
     * Rebuilds without the runtime-injected rules, keeping FINAL. Nothing happens when there are
     * none.
     */
    public fun removeRuntimeInjectedRules() {
        synchronized(rulesLock) {
            val builtIn = oriRules.filter { !it.runtimeInjected }
            if (builtIn.size != oriRules.size) {
                reloadWithRulesLocked(builtIn, ruleProviders.values.toList(), keepFinalRule = true)
            }
        }
    }

    public fun replaceRuntimeInjectedRules(newRules: List<KLRule>) {
        synchronized(rulesLock) {
            // The outer build level makes the reload and the insertion below publish as one
            // snapshot. The early return still runs the finally block, so that publish happens.
            beginBuild()
            try {
            val builtIn = oriRules.filter { !it.runtimeInjected }
            reloadWithRulesLocked(builtIn, ruleProviders.values.toList(), keepFinalRule = true)
            if (newRules.isEmpty()) return

            val current = mutableListOf<KLRule>()
            val preMatching = mutableListOf<KLRule>()
            val appliedFront = newRules.map { sourceRule ->
                val rule = sourceRule.copy().apply {
                    id = number++
                    runtimeInjected = true
                }
                sourceRule.id = rule.id
                expandRuleInto(rule, current, preMatching)
                rule
            }
            oriRules.addAll(0, appliedFront)
            rules = (current + rules).toMutableList()
            preMatchingRules = (preMatching + preMatchingRules).toMutableList()
            frontOriCount += appliedFront.size
            frontCurrentCount += current.size
            frontPreMatchingCount += preMatching.size
            } finally {
                endBuildAndPublish()
            }
        }
    }

    // Repoints every rule's direction factory at the current policy table and republishes the match state.
    public fun repointDirectionFactories() {
        synchronized(rulesLock) {
            // An identity set, because the same rule object can sit in both oriRules and rules.
            // Each object is looked up once, and rules with a blank direction keep their factory.
            val repointed = Collections.newSetFromMap(IdentityHashMap<KLRule, Boolean>())
            fun repoint(rule: KLRule) {
                if (repointed.add(rule) && rule.direction.isNotBlank()) {
                    rule.directionFactory =
                        KLPolicyManager.getFactory(rule.direction, "rule '$rule'")
                }
            }
            for (rule in oriRules) repoint(rule)
            for (rule in rules) repoint(rule)
            for (rule in preMatchingRules) repoint(rule)
            repoint(finalRule)

            // FINAL's factory follows its repointed rule. If the lookup left it null, the previous
            // factory stays.
            finalRule.directionFactory?.let { finalFactory = it }
            publishMatchStateLocked()
        }
    }

    // Field bits consumed by KLConnectSession.ruleCacheKey.
    private fun registerCacheKeyFields(rule: KLRule) {
        // Bits: SRCIP 1, SRCPort 2, InPort 4, URLRegex 8, UserAgent 16, extended matching 0x20,
        // DestPort 64, Protocol 128, address 256. Script sets all nine (511) because a script may
        // read any field. Remote rule sets add 0 here, and their contents come from the manager at
        // publish.
        val fields = when (rule.type) {
            KLRuleType.RuleSet -> {
                if (rule.content == "SYSTEM" || rule.content == "LAN") {
                    // Built-in sets add the bits of their leaves. Under no-resolve, the address
                    // leaves are skipped, so RULE-SET,LAN,no-resolve adds 0, while plain
                    // RULE-SET,LAN adds 256 through its IP-CIDR leaves.
                    builtinRuleSet(rule.content!!).forEach { builtInRule ->
                        if (!rule.noResolve || builtInRule.type !in destinationAddressRuleTypes) {
                            registerCacheKeyFields(builtInRule)
                        }
                    }
                }
                0
            }
            KLRuleType.Script -> 511
            KLRuleType.AND,
            KLRuleType.OR,
            KLRuleType.NOT,
            -> {
                for (subRule in rule.subRulesForCacheKey()) {
                    registerCacheKeyFields(subRule)
                }
                0
            }
            KLRuleType.SRCIP -> 1
            KLRuleType.SRCPort -> 2
            KLRuleType.InPort -> 4
            KLRuleType.DestPort -> 64
            KLRuleType.URLRegex -> 8
            KLRuleType.UserAgent -> 16
            KLRuleType.Protocol -> 128
            KLRuleType.IPCIDR,
            KLRuleType.GEOIP,
            KLRuleType.IPASN,
            -> if (rule.noResolve) 0 else 256
            // DOMAIN and SIMPLE host-name checks need only the host. Any other host-name type
            // depends on the address bit.
            KLRuleType.HostnameType -> if (rule.content == "DOMAIN" || rule.content == "SIMPLE") {
                0
            } else {
                256
            }
            else -> 0
        }
        val extra = if (rule.extendedMatching) 0x20 else 0
        if (fields or extra != 0) {
            cacheKeyRuleFieldMask = cacheKeyRuleFieldMask or fields or extra
        }
    }

    /**
     * Turns one configured rule into table entries. Built-in sets become their leaf rules. Remote
     * and provider rule sets are registered with the manager and stay a single entry. FINAL
     * becomes finalRule. Unknown sets add nothing and log a warning.
     */
    private fun expandRuleInto(
        rule: KLRule,
        target: MutableList<KLRule>,
        preMatchingTarget: MutableList<KLRule>,
    ) {
        when (rule.type) {
            KLRuleType.RuleSet -> {
                if (rule.content == "SYSTEM") {
                    // SYSTEM leaves take the outer rule's direction through the template
                    // placeholder.
                    getSystemRuleSet(rule.direction).forEach { builtInRule ->
                        expandLeafRuleInto(builtInRule, target, preMatchingTarget)
                    }
                    return
                }
                if (rule.content == "LAN") {
                    getLANRuleSet(rule.direction).forEach { builtInRule ->
                        builtInRule.noResolve = rule.noResolve
                        expandLeafRuleInto(builtInRule, target, preMatchingTarget)
                    }
                    return
                }
                if (rule.content?.startsWith("http://") == true || rule.content?.startsWith("https://") == true) {
                    ruleSetManager?.addRuleSet(rule)
                    expandLeafRuleInto(rule, target, preMatchingTarget)
                    return
                }

                // Non-URL content is treated as a provider name. The manager gets a copy of the
                // whole provider map.
                val provider = rule.content?.let(ruleProviders::get)
                if (provider != null) {
                    ruleSetManager?.addRuleSet(rule, provider, ruleProviders.toMap())
                    expandLeafRuleInto(rule, target, preMatchingTarget)
                    return
                }

                KLLogWarning { "RULE-SET '${rule.content.orEmpty()}' does not exist" }
            }
            KLRuleType.DomainSet -> {
                if (rule.content?.startsWith("http://") == true || rule.content?.startsWith("https://") == true) {
                    ruleSetManager?.addRuleSet(rule)
                    expandLeafRuleInto(rule, target, preMatchingTarget)
                    return
                }

                val resolvedContent = rule.content.orEmpty()
                // Local domain sets are resolved against localFileBaseFolder. When the file
                // exists, a file provider is synthesized for it and registered like any provider.
                val localPath = KLRuleSetManager.resolvedLocalDomainSetPath(resolvedContent, localFileBaseFolder)
                if (localPath != null && KLRuleSetManager.localDomainSetSourceExists(localPath)) {
                    val provider = KLRuleProvider(
                        resolvedContent,
                        "file",
                        "domain",
                        null,
                        localPath,
                        -1L,
                        "native",
                    )
                    ruleSetManager?.addRuleSet(rule, provider)
                    expandLeafRuleInto(rule, target, preMatchingTarget)
                    return
                }

                KLLogWarning { "DOMAIN-SET '$resolvedContent' does not exist" }
            }
            KLRuleType.Final -> {
                // FINAL is kept outside the tables. A later FINAL in the same build replaces an
                // earlier one.
                finalRule = rule
                finalFactory = KLPolicyManager.getFactory(rule.direction, "FINAL rule")
                rule.directionFactory = finalFactory
            }
            else -> {
                if (rule.type == KLRuleType.AND || rule.type == KLRuleType.OR || rule.type == KLRuleType.NOT) {
                    // Rule sets nested in logical rules are registered first, so the manager loads
                    // them even though only the outer rule enters the table.
                    registerNestedRuleSets(rule, 0)
                }
                expandLeafRuleInto(rule, target, preMatchingTarget)
            }
        }
    }

    private fun expandLeafRuleInto(
        rule: KLRule,
        target: MutableList<KLRule>,
        preMatchingTarget: MutableList<KLRule>,
    ) {
        // Resolves the policy factory, records the session fields the rule reads, and adds the
        // rule to the pre-matching table too when it is flagged.
        rule.directionFactory = KLPolicyManager.getFactory(rule.direction, "rule '$rule'")
        registerCacheKeyFields(rule)
        target.add(rule)
        if (rule.preMatching) {
            preMatchingTarget.add(rule)
        }
    }

    private fun builtinRuleSet(key: String): List<KLRule> {
        builtinNestedRuleSets[key]?.let { return it }
        val rules = if (key == "SYSTEM") getSystemRuleSet("DIRECT") else getLANRuleSet("DIRECT")
        // When two threads race, the first list stored wins and both return it.
        return builtinNestedRuleSets.putIfAbsent(key, rules) ?: rules
    }

    private fun registerNestedRuleSets(rule: KLRule, depth: Int) {
        // Depth 0 to 8 are visited, so rule sets nested more than nine logical levels deep are not
        // registered.
        if (depth > 8) return
        for (nestedRule in rule.subRulesForCacheKey()) {
            if (nestedRule.type == KLRuleType.AND ||
                nestedRule.type == KLRuleType.OR ||
                nestedRule.type == KLRuleType.NOT
            ) {
                registerNestedRuleSets(nestedRule, depth + 1)
                continue
            }
            if (nestedRule.type != KLRuleType.RuleSet && nestedRule.type != KLRuleType.DomainSet) continue
            // Nested SYSTEM and LAN need no registration, because nestedRuleSetMatches evaluates
            // them from builtinRuleSet.
            if (nestedRule.content == "SYSTEM" || nestedRule.content == "LAN") continue
            if (nestedRule.content?.startsWith("http://") == true || nestedRule.content?.startsWith("https://") == true) {
                ruleSetManager?.addRuleSet(nestedRule)
                continue
            }
            // Only remote nested domain sets are supported. A local one just logs a warning.
            if (nestedRule.type == KLRuleType.DomainSet) {
                KLLogWarning { "nested DOMAIN-SET '${nestedRule.content.orEmpty()}' does not exist" }
                continue
            }
            val provider = nestedRule.content?.let(ruleProviders::get)
            if (provider != null) {
                ruleSetManager?.addRuleSet(nestedRule, provider, ruleProviders.toMap())
                continue
            }
            KLLogWarning { "nested RULE-SET '${nestedRule.content.orEmpty()}' does not exist" }
        }
    }

    /**
     * Always returns a rule: the matched entry, or a FINAL copy when matching returned none.
     */
    public fun ruleOf(session: KLConnectSession): KLRule {
        return withMatchState { state ->
            gatedRuleOf(session, resolved = true, state = state) ?: matchedRuleCopy(state.finalRule, "final")
        }
    }

    /**
     * Can return null, either on a miss when the table may still need the address or when a rule
     * is waiting for the address.
     */
    public fun ruleNoFinalOf(session: KLConnectSession): KLRule? {
        return withMatchState { state -> gatedRuleOf(session, resolved = false, state = state) }
    }

    /**
     * Matches without the session-metadata cache key, so the result cache is neither read nor
     * written.
     */
    public fun dryRunRuleOf(session: KLConnectSession, returnFinal: Boolean): KLRule? {
        return withMatchState { state -> dryRunRuleOfState(session, returnFinal, state) }
    }

    public fun factoryOf(session: KLConnectSession): KLAdapterFactory {
        return withMatchState { state -> factoryOfState(session, state) }
    }

    /**
     * An empty path gives an empty index path. Otherwise ".mmap" is appended.
     */
    public fun succinctDomainIndexPathForDomainSetPath(path: String): String {
        if (path.isEmpty()) return ""
        return path + ".mmap"
    }

    public fun buildSuccinctDomainIndex(sourceFile: File, destinationFile: File) {
        KLSuccinctDomainIndex.build(sourceFile, destinationFile)
    }

    /**
     * The matched rule, or null when only FINAL applied.
     */
    internal fun firstMatchingRuleOf(session: KLConnectSession, state: MatchState): KLRule? {
        return tableRuleOf(session, state).takeUnless { it.matchSource == "final" }
    }

    /**
     * A blank domain always counts as needing resolution.
     */
    public fun domainNeedResolve(domain: String): Boolean {
        if (domain.isBlank()) return true
        return withMatchState { state -> domainNeedResolveState(domain, state) }
    }

    public fun sessionNeedResolve(session: KLConnectSession): Boolean {
        return withMatchState { state -> sessionNeedResolveState(session, state) }
    }

    public fun sessionGoFinalAndProxy(session: KLConnectSession): Boolean {
        return withMatchState { state -> sessionGoFinalAndProxyState(session, state) }
    }

    /**
     * True when GEOIP appears in the table, including inside logical rules. Rule-set contents are
     * not examined.
     */
    public fun rulesInspectGeoIP(): Boolean {
        return withMatchState { state ->
            state.currentRules.any { publishesGeoIP(it) }
        }
    }

    private fun publishesGeoIP(rule: KLRule): Boolean {
        if (rule.type == KLRuleType.GEOIP) return true
        return rule.subRulesForCacheKey().any { publishesGeoIP(it) }
    }

    /**
     * Reads the Protocol bit (0x80), which SCRIPT rules also set through their 511 mask.
     */
    public fun rulesInspectDetectedProtocol(): Boolean {
        return withMatchState { state ->
            (state.cacheKeyFieldMask and 0x80) != 0
        }
    }

    public fun currentRulesSnapshot(): List<KLRule> {
        return withMatchState { state -> state.currentRules.toList() }
    }

    public fun publishedFinalRule(): KLRule {
        return withMatchState { state -> state.finalRule.copy() }
    }

    public fun matchGeneration(): Long = synchronized(stateLock) { cacheGeneration }

    /**
     * Decides at publish whether any entry could still need the destination address. It uses a
     * placeholder session with a host name and no IP. Scripts always count, and remote rule sets
     * ask the manager.
     */
    private fun rulesWaitForAddress(rules: List<KLRule>, ruleSetManager: KLRuleSetManager?): Boolean {
        if (rules.isEmpty()) return false
        val tableSession = KLConnectSession().also {
            it.host = "ruleset.invalid"
            it.oriIsIP = false
        }
        fun ruleSetEntryWaits(rule: KLRule): Boolean = when (rule.type) {
            KLRuleType.Script -> true
            KLRuleType.RuleSet -> when {
                rule.noResolve -> false
                rule.content == "SYSTEM" || rule.content == "LAN" ->
                    builtinRuleSet(rule.content!!).any(::ruleSetEntryWaits)
                else -> ruleSetManager?.ruleSetWaitsForAddress(rule) == true
            }
            KLRuleType.AND, KLRuleType.OR, KLRuleType.NOT ->
                rule.subRulesForCacheKey().any(::ruleSetEntryWaits)
            else -> rule.waitsForAddressOfSession(tableSession)
        }
        return rules.any(::ruleSetEntryWaits)
    }

    internal fun cacheGenerationForTesting(): Long = synchronized(stateLock) { cacheGeneration }

    /**
     * The test hook runs outside the lock. Writes are dropped when a newer snapshot was published
     * since the match began, or when caching is off. A null rule stores a cached miss.
     */
    private fun cacheRule(content: String, rule: KLRule?, generation: Long) {
        beforeRuleCacheWriteForTesting?.invoke()
        synchronized(stateLock) {
            if (generation != cacheGeneration || !enableRuleResultCacheBacking) return
            ruleCache[content] = CacheEntry(rule?.copy())
        }
    }

    /**
     * Dropped when a newer snapshot was published. This cache ignores enableRuleResultCache.
     */
    private fun cacheDNSResult(content: String, resolve: Boolean, generation: Long) {
        beforeDNSCacheWriteForTesting?.invoke()
        synchronized(stateLock) {
            if (generation != cacheGeneration) return
            domainResolveCache[content] = resolve
        }
    }

    /**
     * A blank path removes the manager. The old manager is not retired here; that happens when the
     * last snapshot holding it is disposed.
     */
    public fun setRuleSetTmp(path: String) {
        synchronized(rulesLock) {
            ruleSetManager?.invalidatePendingOperations()
            ruleSetTmpPath = path.takeIf { it.isNotBlank() }
            ruleSetManager = ruleSetTmpPath?.let(::newRuleSetManager)
            registerHostRuleSetRulesLocked()
            publishMatchStateLocked()
        }
    }

    /**
     * Registers the rules with the current manager but does not publish, since the tables do not
     * change.
     */
    public fun setHostRuleSetRules(rules: List<KLRule>) {
        synchronized(rulesLock) {
            hostRuleSetRegistrations = rules.toList()
            registerHostRuleSetRulesLocked()
        }
    }

    /**
     * Host registrations accept remote or provider RULE-SETs and only remote DOMAIN-SETs. Built-in
     * SYSTEM and LAN, unknown providers and local domain sets are logged and skipped.
     */
    private fun registerHostRuleSetRulesLocked() {
        val manager = ruleSetManager ?: return
        for (hostRule in hostRuleSetRegistrations) {
            val content = hostRule.content ?: continue
            val isRemoteSource = content.startsWith("http://") || content.startsWith("https://")
            when (hostRule.type) {
                KLRuleType.RuleSet -> when {
                    content == "SYSTEM" || content == "LAN" ->
                        KLLogWarning { "host rule-set URL must not be a built-in '$content'" }
                    isRemoteSource -> manager.addRuleSet(hostRule)
                    else -> {
                        val provider = ruleProviders[content]
                        if (provider != null) {
                            manager.addRuleSet(hostRule, provider, ruleProviders.toMap())
                        } else {
                            KLLogWarning { "host RULE-SET '$content' does not exist" }
                        }
                    }
                }
                KLRuleType.DomainSet -> {
                    if (isRemoteSource) {
                        manager.addRuleSet(hostRule)
                    } else {
                        KLLogWarning { "host DOMAIN-SET '$content' must be a remote source" }
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Forces a refresh of the table entry whose content is this URL. Returns false for non-URLs,
     * when no manager exists, or when no top-level RULE-SET or DOMAIN-SET entry uses it.
     */
    public fun refreshRuleSetWithURL(url: String): Boolean {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val manager = synchronized(rulesLock) { ruleSetManager } ?: return false
        val rule = currentRulesSnapshot().firstOrNull {
            it.content == url && (it.type == KLRuleType.RuleSet || it.type == KLRuleType.DomainSet)
        } ?: return false
        manager.addRuleSet(rule.copy(), true)
        return true
    }

    /**
     * Forces a reload of the named provider through a table entry whose content is that name.
     * Returns false when the provider, the manager or such an entry is missing.
     */
    public fun refreshRuleProviderNamed(name: String): Boolean {
        if (name.isEmpty()) return false
        val provider = synchronized(rulesLock) { ruleProviders[name] } ?: return false
        val manager = synchronized(rulesLock) { ruleSetManager } ?: return false
        val providers = synchronized(rulesLock) { ruleProviders.toMap() }
        val rule = currentRulesSnapshot().firstOrNull { it.content == name } ?: return false
        manager.addRuleSet(rule.copy(), provider, providers, true)
        return true
    }

    public fun handleMemoryWarning(includesRules: Boolean = false) {
        val manager = synchronized(rulesLock) { ruleSetManager }
        manager?.handleMemoryWarning(includesRules)
    }

    /**
     * The rule count is the larger of the provider's inline rules and the manager's loaded count.
     * The list is sorted by name, ignoring case.
     */
    public fun ruleProviderStates(): List<KLRuleProviderState> {
        return synchronized(rulesLock) {
            ruleProviders.values
                .map { provider ->
                    KLRuleProviderState(
                        provider.name,
                        provider.type,
                        provider.behavior,
                        provider.url.orEmpty(),
                        provider.format,
                        provider.isInlineSection,
                        maxOf(
                            provider.rules.size,
                            ruleSetManager?.ruleCountForProvider(provider.name) ?: 0,
                        ),
                        provider.lastUpdated,
                        provider.lastError.orEmpty(),
                        provider.conversionWarnings,
                    )
                }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        }
    }

    public fun ruleSetPayloadSummaryForRule(rule: KLRule): Map<String, Any>? {
        if (rule.type != KLRuleType.RuleSet && rule.type != KLRuleType.DomainSet) return null
        return withMatchState { state ->
            ruleSetPayloadSummaryState(rule, state)
        }
    }

    /**
     * Falls back to the live manager when the snapshot has none.
     */
    private fun ruleSetPayloadSummaryState(rule: KLRule, state: MatchState): Map<String, Any>? {
        val manager = state.ruleSetManager ?: synchronized(rulesLock) { ruleSetManager }
        beforeRuleSetSummaryReadForTesting?.invoke()
        return manager?.payloadSummaryForRule(rule)
    }

    /**
     * Callers must hold rulesLock. The wait-for-address check runs before stateLock, because it
     * may call into the manager. Under stateLock the generation is bumped, both caches are
     * cleared, the new snapshot is swapped in, and the previous one is marked retired. A manager
     * that no snapshot still holds is retired after the lock is released.
     */
    private fun publishMatchStateLocked() {
        val fieldMask = cacheKeyRuleFieldMask or (ruleSetManager?.aggregatedCacheKeyFieldMask() ?: 0)
        // The combined mask is handed to KLRuleCacheKeyPolicy before the snapshot changes.
        KLRuleCacheKeyPolicy.replace(fieldMask)
        val waitsForAddress =
            rulesWaitForAddress(rules, ruleSetManager)
        val retired: KLRuleSetManager?
        synchronized(stateLock) {
            cacheGeneration += 1
            // Skips zero if the counter ever wraps, so the generation is never 0.
            if (cacheGeneration == 0L) cacheGeneration += 1
            ruleCache.clear()
            domainResolveCache.clear()
            // Example: a table of only DOMAIN and DOMAIN-SUFFIX entries is pure, so a miss always
            // falls back to FINAL. An empty table is not pure.
            val pureDomainTable = rules.isNotEmpty() && rules.all {
                it.type == KLRuleType.Domain || it.type == KLRuleType.DomainSuffix
            }
            val state = MatchState(
                currentRules = rules.toList(),
                preMatchingRules = preMatchingRules.toList(),
                finalRule = finalRule,
                finalFactory = finalFactory,
                ruleSetManager = ruleSetManager,
                cacheGeneration = cacheGeneration,
                cacheEnabled = enableRuleResultCacheBacking,
                cacheKeyFieldMask = fieldMask,
                pureDomainTable = pureDomainTable,
                waitsForAddress = waitsForAddress,
            )
            // The new snapshot takes a reference on its manager before the previous one can
            // release its own.
            state.ruleSetManager?.let { manager ->
                managerStateReferences[manager] = (managerStateReferences[manager] ?: 0) + 1
            }
            val previous = matchState
            matchState = state
            previous.retired = true
            // While readers still use the previous snapshot, disposal is deferred to the last
            // withMatchState exit.
            retired = if (previous.activeReaders == 0) disposeStateLocked(previous) else null
        }
        retired?.retire()
    }

    /**
     * Releases the snapshot's manager reference once. It returns the manager to retire only when
     * no other snapshot holds it; a missing count is treated as 1.
     */
    private fun disposeStateLocked(state: MatchState): KLRuleSetManager? {
        if (state.disposed) return null
        state.disposed = true
        val manager = state.ruleSetManager ?: return null
        val next = (managerStateReferences[manager] ?: 1) - 1
        return if (next <= 0) {
            managerStateReferences.remove(manager)
            manager
        } else {
            managerStateReferences[manager] = next
            null
        }
    }

    /**
     * Pins the current snapshot for the whole block, so a concurrent publish cannot retire its
     * manager mid-match. The last reader of a retired snapshot disposes it on exit.
     */
    private fun <T> withMatchState(block: (MatchState) -> T): T {
        val state = synchronized(stateLock) {
            matchState.also { it.activeReaders++ }
        }
        try {
            return block(state)
        } finally {
            val retired = synchronized(stateLock) {
                if (state.activeReaders > 0) state.activeReaders--
                if (state.retired && state.activeReaders == 0) disposeStateLocked(state) else null
            }
            retired?.retire()
        }
    }

    /**
     * Decides whether a bare domain should be resolved locally, which is true when the deciding
     * rule's final factory is DIRECT. Order: pre-matching domain rules, then the DNS cache, then
     * the table walk, then FINAL. Every step after the cache stores its answer. A rule with no
     * factory counts as needing resolution.
     */
    private fun domainNeedResolveState(domain: String, state: MatchState): Boolean {
        val preSession = KLConnectSession().also {
            it.oriIsIP = false
            it.host = domain
        }

        // The pre-matching pass checks only domain-type rules, and its answer is not cached.
        state.preMatchingRules
            .firstOrNull { isDomainRule(it.type) && it.canHandle(preSession) }
            ?.let { rule ->
                return rule.directionFactory?.let { isDirectFactory(it) } ?: true
            }

        lookupDNSCache(domain, state.cacheGeneration)?.let { return it }

        for (rule in state.currentRules) {
            if (isLogicalRule(rule.type)) {
                // A logical rule that cannot decide without the address forces resolution.
                when (rule.verdictFor(preSession)) {
                    KLRuleVerdict.Yes -> {
                        val resolve = rule.directionFactory?.let { isDirectFactory(it) } ?: true
                        cacheDNSResult(domain, resolve, state.cacheGeneration)
                        return resolve
                    }
                    KLRuleVerdict.Undecided -> {
                        cacheDNSResult(domain, true, state.cacheGeneration)
                        return true
                    }
                    KLRuleVerdict.No -> continue
                }
            }
            if (isDomainRule(rule.type) && rule.canHandle(preSession)) {
                val resolve = rule.directionFactory?.let { isDirectFactory(it) } ?: true
                cacheDNSResult(domain, resolve, state.cacheGeneration)
                return resolve
            }
            when (rule.type) {
                KLRuleType.IPCIDR,
                KLRuleType.GEOIP,
                KLRuleType.IPASN -> if (rule.waitsForAddressOfSession(preSession)) {
                    cacheDNSResult(domain, true, state.cacheGeneration)
                    return true
                }
                KLRuleType.HostnameType -> if (rule.waitsForAddressOfSession(preSession)) {
                    cacheDNSResult(domain, true, state.cacheGeneration)
                    return true
                }
                KLRuleType.RuleSet, KLRuleType.DomainSet -> {
                    // Rule sets are matched on their domain-type entries only, since the session
                    // has no address yet.
                    val matched = state.ruleSetManager?.match(rule, preSession) { testRule ->
                        isDomainRule(testRule.type) && testRule.canHandle(preSession)
                    }
                    if (matched != null) {
                        val resolve = isDirectFactory(
                            rule.directionFactory
                                ?: KLPolicyManager.getFactory(rule.direction, rule.content)
                        )
                        cacheDNSResult(domain, resolve, state.cacheGeneration)
                        return resolve
                    }
                    // An unmatched RULE-SET whose contents may need an address forces resolution,
                    // unless it is no-resolve.
                    if (rule.type == KLRuleType.RuleSet &&
                        !rule.noResolve &&
                        state.ruleSetManager?.ruleSetWaitsForAddress(rule) == true
                    ) {
                        cacheDNSResult(domain, true, state.cacheGeneration)
                        return true
                    }
                }
                KLRuleType.Script -> {
                    if (KLRuleNestedMatch.resolver?.nestedScriptMatches(rule, preSession) == true) {
                        val resolve = rule.directionFactory?.let { isDirectFactory(it) } ?: true
                        cacheDNSResult(domain, resolve, state.cacheGeneration)
                        return resolve
                    }
                }
                else -> Unit
            }
        }
        return isDirectFactory(state.finalFactory).also {
            cacheDNSResult(domain, it, state.cacheGeneration)
        }
    }

    private fun isDomainRule(type: KLRuleType): Boolean {
        return when (type) {
            KLRuleType.Domain,
            KLRuleType.DomainSuffix,
            KLRuleType.DomainKeyword,
            KLRuleType.DomainWildcard,
            KLRuleType.DomainRegex,
            -> true
            else -> false
        }
    }

    private fun isLogicalRule(type: KLRuleType): Boolean {
        return type == KLRuleType.AND || type == KLRuleType.OR || type == KLRuleType.NOT
    }

    /**
     * With resolved set, matching always ends in a rule or FINAL. Resolution is needed when that
     * rule's factory, or FINAL's, ends in DIRECT.
     */
    private fun sessionNeedResolveState(session: KLConnectSession, state: MatchState): Boolean {
        val rule = gatedRuleOf(session, resolved = true, state = state)
        if (rule != null && rule.type != KLRuleType.Final) {
            return rule.directionFactory?.let { isDirectFactory(it) } ?: true
        }
        return isDirectFactory(state.finalFactory)
    }

    /**
     * True only when nothing but FINAL applied and FINAL does not lead to DIRECT.
     */
    private fun sessionGoFinalAndProxyState(session: KLConnectSession, state: MatchState): Boolean {
        val rule = gatedRuleOf(session, resolved = true, state = state)
        return rule?.type == KLRuleType.Final && !isDirectFactory(state.finalFactory)
    }

    /**
     * Lets KLSystemNetworkManager fill the session before matching. With the semaphore on, a
     * timeout still matches, but with canWaitForAddress false, so rule sets are not consulted and
     * nothing is cached.
     */
    private fun gatedRuleOf(
        session: KLConnectSession,
        resolved: Boolean,
        state: MatchState,
        allowSessionMetadataCacheKey: Boolean = true,
    ): KLRule? {
        KLSystemNetworkManager.populateSession(session)
        if (!enableRuleProcessSemaphore) {
            return matchRule(session, resolved, true, state, allowSessionMetadataCacheKey)
        }

        val acquired = ruleSemaphore.tryAcquire(RULE_SEMAPHORE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        try {
            if (!acquired) {
                KLLogWarning { "Rule processing timeout for session ${session.host}" }
            }
            return matchRule(session, resolved, acquired, state, allowSessionMetadataCacheKey)
        } finally {
            if (acquired) {
                ruleSemaphore.release()
            }
        }
    }

    private fun dryRunRuleOfState(session: KLConnectSession, returnFinal: Boolean, state: MatchState): KLRule? {
        // With returnFinal false, a miss returns null. With returnFinal true, a missing rule
        // becomes a FINAL copy.
        val rule = gatedRuleOf(session, resolved = returnFinal, state = state, allowSessionMetadataCacheKey = false)
        if (rule != null || !returnFinal) return rule

        return matchedRuleCopy(state.finalRule, "final")
    }

    /**
     * Matches without the metadata cache key and turns a miss into FINAL.
     */
    internal fun tableRuleOf(session: KLConnectSession, state: MatchState): KLRule {
        return gatedRuleOf(session, resolved = true, state = state, allowSessionMetadataCacheKey = false)
            ?: matchedRuleCopy(state.finalRule, "final")
    }

    /**
     * A matched rule with no factory falls back to the FINAL factory.
     */
    private fun factoryOfState(session: KLConnectSession, state: MatchState): KLAdapterFactory {
        return gatedRuleOf(session, resolved = true, state = state)?.directionFactory ?: state.finalFactory
    }

    public fun hostRuleSetRuleMatches(rule: KLRule, domain: String): Boolean {
        if (domain.isEmpty()) return false
        if (rule.type != KLRuleType.RuleSet && rule.type != KLRuleType.DomainSet) return false
        return withMatchState {
            hostRuleSetRuleMatchesState(rule, domain, it)
        }
    }

    /**
     * Checks only the rule set's domain-type entries against a session holding just the host.
     * Returns false when the snapshot has no manager.
     */
    private fun hostRuleSetRuleMatchesState(rule: KLRule, domain: String, state: MatchState): Boolean {
        val manager = state.ruleSetManager ?: return false
        val targetSession = KLConnectSession().also {
            it.oriIsIP = false
            it.host = domain
        }
        return manager.match(rule, targetSession) { testRule ->
            isDomainRule(testRule.type) && testRule.canHandle(targetSession)
        } != null
    }

    /**
     * Builds a snapshot of the user rules alone, with caching off, that is never published and not
     * counted in managerStateReferences. It reuses the manager, FINAL and mask of the given
     * snapshot.
     */
    internal fun userRulesOnlyState(userRules: List<KLRule>, after: MatchState): MatchState =
        MatchState(
            currentRules = userRules,
            preMatchingRules = userRules.filter(KLRule::preMatching),
            finalRule = after.finalRule,
            finalFactory = after.finalFactory,
            ruleSetManager = after.ruleSetManager,
            cacheGeneration = after.cacheGeneration,
            cacheEnabled = false,
            cacheKeyFieldMask = after.cacheKeyFieldMask,
        )

    internal fun publishedRuleStringsForTesting(): Pair<List<String>, String> =
        withMatchState { state ->
            state.currentRules.map(KLRule::toString) to state.finalRule.toString()
        }

    internal fun awaitRuleSetIdleForTesting() {
        val manager = synchronized(rulesLock) { ruleSetManager }
        manager?.awaitIdleForTesting()
    }

    /**
     * Core match against one snapshot: pre-matching pass, then the result cache, then the ordered
     * walk. resolved means the caller wants a final answer and will not wait for the address.
     * canWaitForAddress controls whether rule-set contents are consulted and whether results are
     * stored.
     */
    private fun matchRule(
        session: KLConnectSession,
        resolved: Boolean,
        canWaitForAddress: Boolean,
        state: MatchState,
        allowSessionMetadataCacheKey: Boolean = true,
    ): KLRule? {
        val timer = KLTimerManager.getTime()
        if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
            KLLogManager.log(
                "Rule input host=${session.host} ip=${session.ipAddress} port=${session.port} protocol=${session.detectedProtocol} process=${session.processName} returnFinal=$resolved readRuleFile=$canWaitForAddress",
                KLLogLevel.Developer,
                KLLogSection.Tunnel,
            )
        }

        // Scripts already run by the pre-matching pass are not run a second time in the main walk.
        val evaluatedScripts = if (state.preMatchingRules.isEmpty()) null else mutableListOf<KLRule>()
        // Keyed by identity, so two equal-looking logical rules keep separate verdicts.
        val preMatchingVerdictCache =
            if (state.preMatchingRules.isEmpty()) null else IdentityHashMap<KLRule, KLRuleVerdict>()
        if (evaluatedScripts != null) {
            val preMatchingRule = preMatchingRuleOf(
                session,
                state.preMatchingRules,
                evaluatedScripts,
                preMatchingVerdictCache,
            )
            // A pre-matching hit is returned without touching the result cache.
            if (preMatchingRule != null) {
                val scriptResult = if (preMatchingRule.type == KLRuleType.Script) "matched" else "none"
                val matchedCopy = matchedRuleCopy(preMatchingRule, "pre-match", scriptRuleResult = scriptResult)
                if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                    KLLogManager.log(
                        "Rule Found: (P) ${session.host} ${session.ipAddress} $matchedCopy policy=${matchedCopy.direction} ${KLTimerManager.getTime() - timer}",
                        KLLogLevel.Developer,
                        KLLogSection.Tunnel,
                    )
                }
                return matchedCopy
            }
        }

        // A miss only falls back to FINAL when no rule of the table could still need the address.
        val returnFinalOnMiss = resolved || state.pureDomainTable || !state.waitsForAddress
        // Keeps cached results of resolved calls that walk past address rules without an IP apart
        // from non-resolved calls, which stop at those rules and cache a miss.
        val skipAddressWait = resolved &&
            (state.cacheKeyFieldMask and 0x100) != 0 &&
            session.ipAddress.isNullOrEmpty()
        // No key when caching is off or the caller disallows the metadata key; the cache is then
        // skipped both ways.
        val cacheKey = if (state.cacheEnabled && allowSessionMetadataCacheKey) {
            val key = session.ruleCacheKey(state.cacheKeyFieldMask)
            if (skipAddressWait) key + "|skip-address-wait" else key
        } else {
            null
        }
        // Results are only stored when rule-set contents could be consulted.
        val storeKey = if (canWaitForAddress) cacheKey else null

        if (cacheKey != null) {
            val cached = lookupRuleCache(cacheKey, state)
            val cachedRule = cached.rule
            // A cached non-script rule must still match this session, or the full walk runs. A
            // cached miss turns into FINAL or null under this call's own returnFinalOnMiss.
            if (cached.found && (cachedRule == null || cachedRule.type == KLRuleType.Script || cachedRule.canHandle(session))) {
                val matchedRule = when {
                    cachedRule != null -> matchedRuleCopy(cachedRule, "cache")
                    returnFinalOnMiss -> matchedRuleCopy(state.finalRule, "final")
                    else -> null
                }
                if (matchedRule == null && KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                    KLLogManager.log(
                        "Rule Found: (C) ${session.host} ${session.ipAddress} miss(no-final) ${KLTimerManager.getTime() - timer}",
                        KLLogLevel.Developer,
                        KLLogSection.Tunnel,
                    )
                }
                return matchedRule
            }
        }

        for (rule in state.currentRules) {
            if (isLogicalRule(rule.type)) {
                // Reuses the verdict from the pre-matching pass when the rule was evaluated there.
                val verdict = preMatchingVerdictCache?.get(rule) ?: rule.verdictFor(session)
                if (verdict == KLRuleVerdict.Yes) {
                    val matchedRule = matchedRuleCopy(rule, "normal")
                    if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                        KLLogManager.log(
                            "Rule Found: (M) ${session.host} ${session.ipAddress} $matchedRule policy=${matchedRule.direction} script=none ${KLTimerManager.getTime() - timer}",
                            KLLogLevel.Developer,
                            KLLogSection.Tunnel,
                        )
                    }
                    storeKey?.let { cacheRule(it, matchedRule, state.cacheGeneration) }
                    return matchedRule
                }
                // When the caller can wait, an undecided logical rule stops the walk and caches a
                // miss. A resolved call walks past it.
                if (verdict == KLRuleVerdict.Undecided && !resolved) {
                    if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                        KLLogManager.log(
                            "Rule Found: (U) ${session.host} waits for its address at $rule ${KLTimerManager.getTime() - timer}",
                            KLLogLevel.Developer,
                            KLLogSection.Tunnel,
                        )
                    }
                    storeKey?.let { cacheRule(it, null, state.cacheGeneration) }
                    return null
                }
                continue
            }
            val matched = matchOneRule(rule, session, canWaitForAddress, state, timer, evaluatedScripts)
            if (matched != null) {
                storeKey?.let { cacheRule(it, matched, state.cacheGeneration) }
                return matched
            }
            // A non-resolved call stops at the first unmatched rule that could match once the
            // address is known.
            if (!resolved && ruleWaitsForAddress(rule, session, canWaitForAddress, state)) {
                if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                    KLLogManager.log(
                        "Rule Found: (U) ${session.host} waits for its address at $rule ${KLTimerManager.getTime() - timer}",
                        KLLogLevel.Developer,
                        KLLogSection.Tunnel,
                    )
                }
                storeKey?.let { cacheRule(it, null, state.cacheGeneration) }
                return null
            }
        }

        // Stores a miss, not FINAL, so later hits decide FINAL versus null themselves.
        storeKey?.let { cacheRule(it, null, state.cacheGeneration) }
        val finalMatched = matchedRuleCopy(state.finalRule, "final")
        if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
            KLLogManager.log(
                "Rule Found: (F) ${session.host} ${session.ipAddress} $finalMatched policy=${finalMatched.direction} ${KLTimerManager.getTime() - timer}",
                KLLogLevel.Developer,
                KLLogSection.Tunnel,
            )
        }
        return if (returnFinalOnMiss) finalMatched else null
    }

    /**
     * A RULE-SET waits only when contents may be consulted, the session has no IP, no-resolve does
     * not apply, and the manager reports address-dependent contents. DOMAIN-SET and SCRIPT never
     * wait; other rules decide for themselves.
     */
    private fun ruleWaitsForAddress(
        rule: KLRule,
        session: KLConnectSession,
        canWaitForAddress: Boolean,
        state: MatchState,
    ): Boolean {
        return when (rule.type) {
            KLRuleType.RuleSet -> {
                // no-resolve applies only when the session began from a host name whose IP did not
                // come from the destination. Example: host "example.com", oriIsIP false,
                // ipAddressFromDestination false, with no-resolve set, gives true.
                val skipAddressRules = rule.noResolve && !session.oriIsIP && !session.ipAddressFromDestination
                canWaitForAddress &&
                    session.ipAddress.isNullOrEmpty() &&
                    !skipAddressRules &&
                    state.ruleSetManager?.ruleSetWaitsForAddress(rule) == true
            }
            KLRuleType.DomainSet, KLRuleType.Script -> false
            else -> rule.waitsForAddressOfSession(session)
        }
    }

    /**
     * found is false on a generation change, disabled caching or a missing key. found with a null
     * rule is a cached miss. The rule is returned as a copy.
     */
    private fun lookupRuleCache(cacheKey: String, state: MatchState): CacheLookup {
        return synchronized(stateLock) {
            if (state.cacheGeneration != cacheGeneration || !state.cacheEnabled || !enableRuleResultCacheBacking) {
                return@synchronized CacheLookup(false, null)
            }
            val entry = ruleCache[cacheKey] ?: return@synchronized CacheLookup(false, null)
            CacheLookup(true, entry.rule?.copy())
        }
    }

    private fun lookupDNSCache(domain: String, generation: Long): Boolean? {
        return synchronized(stateLock) {
            if (generation != cacheGeneration) null else domainResolveCache[domain]
        }
    }

    private fun matchOneRule(
        rule: KLRule,
        session: KLConnectSession,
        canWaitForAddress: Boolean,
        state: MatchState,
        timerStart: Float,
        evaluatedScripts: List<KLRule>? = null,
    ): KLRule? {
        when (rule.type) {
            KLRuleType.RuleSet, KLRuleType.DomainSet -> {
                // Rule-set contents are only consulted when the caller may wait for them.
                if (!canWaitForAddress) return null
                // A DOMAIN-SET never matches a session whose original host was an IP literal.
                if (rule.type == KLRuleType.DomainSet && session.oriIsIP) return null
                val skipAddressRules = rule.noResolve && !session.oriIsIP && !session.ipAddressFromDestination
                val matchedRule = state.ruleSetManager?.match(rule, session) { testRule ->
                    (!skipAddressRules || testRule.type !in destinationAddressRuleTypes) && testRule.canHandle(session)
                }
                if (matchedRule != null) {
                    // The matched rule-set entry takes the outer rule's direction and factory. It
                    // keeps any match source and rule-set source the manager set, or gets them
                    // from the outer rule.
                    matchedRule.direction = rule.direction
                    matchedRule.directionFactory = KLPolicyManager.getFactory(rule.direction, rule.content)
                    val isDomainSetSource =
                        rule.type == KLRuleType.DomainSet || matchedRule.matchSource == "domain-set"
                    matchedRule.matchSource = matchedRule.matchSource ?: if (isDomainSetSource) "domain-set" else "rule-set"
                    matchedRule.ruleSetSource = matchedRule.ruleSetSource ?: rule.content
                    matchedRule.scriptRuleResult = "none"
                    if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                        KLLogManager.log(
                            "Rule Found: (S) ${session.host} ${session.ipAddress} $matchedRule source=${matchedRule.ruleSetSource} policy=${matchedRule.direction} ${KLTimerManager.getTime() - timerStart}",
                            KLLogLevel.Developer,
                            KLLogSection.Tunnel,
                        )
                    }
                    return matchedRule
                }
            }
            KLRuleType.Script -> {
                // A script already run in the pre-matching pass is skipped, compared by identity.
                // A match requires an executed run with action Modified whose result maps
                // "matched" to true.
                if (evaluatedScripts == null || evaluatedScripts.none { it === rule }) {
                    val content = rule.content
                    if (!content.isNullOrEmpty()) {
                        val result = KLSJSScriptManager.shared.executeRuleScriptSyncForRule(rule, session)
                        if (result != null && result.executed && result.action == KLSJSDoneAction.Modified && result.result?.get("matched") == true) {
                            return matchedRuleCopy(rule, "script", "matched")
                        }
                    }
                }
            }
            else -> {
                if (rule.canHandle(session)) {
                    val matchedRule = matchedRuleCopy(rule, "normal")
                    if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                        KLLogManager.log(
                            "Rule Found: (M) ${session.host} ${session.ipAddress} $matchedRule policy=${matchedRule.direction} script=none ${KLTimerManager.getTime() - timerStart}",
                            KLLogLevel.Developer,
                            KLLogSection.Tunnel,
                        )
                    }
                    return matchedRule
                }
            }
        }
        return null
    }

    /**
     * Matching returns copies tagged with how they were found, so callers never receive the
     * table's own rule objects.
     */
    private fun matchedRuleCopy(
        rule: KLRule,
        matchSource: String,
        scriptRuleResult: String = "none",
    ): KLRule {
        return rule.copy().also {
            it.matchSource = matchSource
            it.scriptRuleResult = scriptRuleResult
        }
    }

    /**
     * Rule sets are skipped in this pass. An unmatched script is recorded so the main walk does
     * not run it again. Every logical verdict that is not Yes, including Undecided, is stored for
     * reuse.
     */
    private fun preMatchingRuleOf(
        session: KLConnectSession,
        preMatchingRules: List<KLRule>,
        evaluatedScripts: MutableList<KLRule>,
        logicalVerdictCache: MutableMap<KLRule, KLRuleVerdict>?,
    ): KLRule? {
        for (rule in preMatchingRules) {
            when (rule.type) {
                KLRuleType.RuleSet, KLRuleType.DomainSet -> Unit
                KLRuleType.Script -> {
                    if (preMatchingScriptMatches(rule, session)) return rule
                    evaluatedScripts.add(rule)
                }
                KLRuleType.AND, KLRuleType.OR, KLRuleType.NOT -> {
                    val verdict = rule.verdictFor(session)
                    if (verdict == KLRuleVerdict.Yes) return rule
                    // The main walk reuses this verdict instead of evaluating the rule again.
                    logicalVerdictCache?.put(rule, verdict)
                }
                else -> {
                    if (rule.canHandle(session)) return rule
                }
            }
        }
        return null
    }

    /**
     * Without a registered resolver, a pre-matching script never matches.
     */
    private fun preMatchingScriptMatches(rule: KLRule, session: KLConnectSession): Boolean {
        val resolver = KLRuleNestedMatch.resolver
        if (resolver == null) {
            if (KLLogManager.shouldLog(KLLogLevel.Developer, KLLogSection.Tunnel)) {
                KLLogManager.log(
                    "Pre-matching SCRIPT rule skipped, no nested match resolver: " +
                        "host=${session.host} script=${KLLogManager.boundedString(rule.content, 96)}",
                    KLLogLevel.Developer,
                    KLLogSection.Tunnel,
                )
            }
            return false
        }
        return resolver.nestedScriptMatches(rule, session)
    }

    /**
     * Built-in SYSTEM and LAN are evaluated from builtinRuleSet. Other sets use the published
     * snapshot's manager, or the live one when the snapshot has none. no-resolve drops the address
     * entries for name-based sessions.
     */
    override fun nestedRuleSetMatches(rule: KLRule, session: KLConnectSession): Boolean {
        val skipAddressRules = rule.noResolve && !session.oriIsIP && !session.ipAddressFromDestination
        if (rule.content == "SYSTEM" || rule.content == "LAN") {
            return builtinRuleSet(rule.content!!).any { builtInRule ->
                !(skipAddressRules && builtInRule.type in destinationAddressRuleTypes) && builtInRule.canHandle(session)
            }
        }
        val manager = synchronized(stateLock) { matchState.ruleSetManager }
            ?: synchronized(rulesLock) { ruleSetManager } ?: return false
        return manager.match(rule, session) { testRule ->
            (!skipAddressRules || testRule.type !in destinationAddressRuleTypes) && testRule.canHandle(session)
        } != null
    }

    /**
     * Never waits once the session has an IP or when no-resolve applies. Built-in sets wait if any
     * leaf waits; others ask the manager.
     */
    override fun nestedRuleSetWaitsForAddress(rule: KLRule, session: KLConnectSession): Boolean {
        if (!session.ipAddress.isNullOrEmpty()) return false
        if (rule.noResolve && !session.oriIsIP && !session.ipAddressFromDestination) return false
        if (rule.content != "SYSTEM" && rule.content != "LAN") {
            val manager = synchronized(stateLock) { matchState.ruleSetManager }
                ?: synchronized(rulesLock) { ruleSetManager } ?: return false
            return manager.ruleSetWaitsForAddress(rule)
        }
        return builtinRuleSet(rule.content!!).any { it.waitsForAddressOfSession(session) }
    }

    /**
     * Same match condition as top-level scripts. An empty script or a null result counts as no
     * match.
     */
    override fun nestedScriptMatches(rule: KLRule, session: KLConnectSession): Boolean {
        val content = rule.content
        if (!content.isNullOrEmpty()) {
            val result = KLSJSScriptManager.shared.executeRuleScriptSyncForRule(rule, session) ?: return false
            if (result.executed && result.action == KLSJSDoneAction.Modified && result.result?.get("matched") == true) {
                return true
            }
        }
        return false
    }

    private fun isDirectFactory(factory: KLAdapterFactory): Boolean {
        // Compare the factory a connection finally ends up with, not the immediate instance.
        return factory.applyFactory() == KLDirectAdapterFactory
    }

    /**
     * lateinit lets the update callback capture the manager before the constructor returns.
     */
    private fun newRuleSetManager(basePath: String): KLRuleSetManager {
        lateinit var manager: KLRuleSetManager
        manager = KLRuleSetManager(
            basePath,
            preloadRuleSetRulesBacking,
            { ruleSetDidUpdate(manager) },
            localFileBaseFolder = localFileBaseFolder,
        )
        return manager
    }

    private fun ruleSetDidUpdate(manager: KLRuleSetManager) {
        synchronized(rulesLock) {
            // Updates from a replaced manager are ignored. During a build no publish happens here,
            // because the build publishes when it ends.
            if (ruleSetManager === manager && buildDepth <= 0) publishMatchStateLocked()
        }
    }

    /**
     * Returns new rule objects on every call, with the direction substituted for %DIRECTION.
     */
    private fun getSystemRuleSet(direction: String): List<KLRule> {
        val list = mutableListOf<KLRule>()
        for (ruleTemplate in systemRuleSetTemplates) {
            list.add(KLRule(ruleTemplate.replace("%DIRECTION", direction)))
        }
        return list
    }

    /**
     * Rule strings for the built-in SYSTEM set. %DIRECTION is replaced by the outer rule's
     * direction, or DIRECT for builtinRuleSet.
     */
    internal val systemRuleSetTemplates = listOf(
        "USER-AGENT,*com.apple.mobileme.fmip1,%DIRECTION",
        "USER-AGENT,*WeatherFoundation*,%DIRECTION",
        "USER-AGENT,%E5%9C%B0%E5%9B%BE*,%DIRECTION",
        "USER-AGENT,%E8%AE%BE%E7%BD%AE*,%DIRECTION",
        "USER-AGENT,com.apple.geod*,%DIRECTION",
        "USER-AGENT,com.apple.Maps,%DIRECTION",
        "USER-AGENT,FindMyFriends*,%DIRECTION",
        "USER-AGENT,FindMyiPhone*,%DIRECTION",
        "USER-AGENT,FMDClient*,%DIRECTION",
        "USER-AGENT,FMFD*,%DIRECTION",
        "USER-AGENT,fmflocatord*,%DIRECTION",
        "USER-AGENT,geod*,%DIRECTION",
        "USER-AGENT,locationd*,%DIRECTION",
        "USER-AGENT,Maps*,%DIRECTION",
        "DOMAIN,api.smoot.apple.com,%DIRECTION",
        "DOMAIN,captive.apple.com,%DIRECTION",
        "DOMAIN,configuration.apple.com,%DIRECTION",
        "DOMAIN,guzzoni.apple.com,%DIRECTION",
        "DOMAIN,smp-device-content.apple.com,%DIRECTION",
        "DOMAIN,xp.apple.com,%DIRECTION",
        "DOMAIN-SUFFIX,ess.apple.com,%DIRECTION",
        "DOMAIN-SUFFIX,push-apple.com.akadns.net,%DIRECTION",
        "DOMAIN-SUFFIX,push.apple.com,%DIRECTION",
        "DOMAIN,aod.itunes.apple.com,%DIRECTION",
        "DOMAIN,mesu.apple.com,%DIRECTION",
        "DOMAIN,api.smoot.apple.cn,%DIRECTION",
        "DOMAIN,gs-loc.apple.com,%DIRECTION",
        "DOMAIN,mvod.itunes.apple.com,%DIRECTION",
        "DOMAIN,streamingaudio.itunes.apple.com,%DIRECTION",
        "DOMAIN-SUFFIX,lcdn-locator.apple.com,%DIRECTION",
        "DOMAIN-SUFFIX,lcdn-registration.apple.com,%DIRECTION",
        "DOMAIN-SUFFIX,ls.apple.com,%DIRECTION",
        "PROCESS-NAME,trustd,%DIRECTION",
    )

    /**
     * Returns new rule objects on every call, so expandRuleInto can set no-resolve on them without
     * touching shared state.
     */
    private fun getLANRuleSet(direction: String): List<KLRule> {
        val list = mutableListOf<KLRule>()
        for (ruleTemplate in lanRuleSetTemplates) {
            list.add(KLRule(ruleTemplate.replace("%DIRECTION", direction)))
        }
        return list
    }

    /**
     * Rule strings for the built-in LAN set: one DOMAIN-SUFFIX entry followed by IP-CIDR entries
     * for IPv4 and IPv6 ranges.
     */
    internal val lanRuleSetTemplates = listOf(
        "DOMAIN-SUFFIX,local,%DIRECTION",
        "IP-CIDR,255.0.0.0/8,%DIRECTION",
        "IP-CIDR,192.168.0.0/16,%DIRECTION",
        "IP-CIDR,10.0.0.0/8,%DIRECTION",
        "IP-CIDR,172.16.0.0/12,%DIRECTION",
        "IP-CIDR,127.0.0.0/8,%DIRECTION",
        "IP-CIDR,100.64.0.0/10,%DIRECTION",
        "IP-CIDR,fc00::/7,%DIRECTION",
        "IP-CIDR,::1/128,%DIRECTION",
        "IP-CIDR,fe80::/10,%DIRECTION",
    )

    /**
     * Wraps a nullable rule, so a cached miss (null rule) differs from an absent key.
     */
    data class CacheEntry(val rule: KLRule?)
    data class CacheLookup(val found: Boolean, val rule: KLRule?)
}
