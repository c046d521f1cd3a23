/*
 * Turns the editor's raw form fields for one policy group into a single config line. The derived
 * fragments policyNames, filterOptions and commonOptions are either empty or start with ", ", so
 * toConfigLine can concatenate them directly. toConfigLine picks a layout by type, then adds the
 * underlying-proxy, provider and preserved options for non-ssid types, and finally attaches the
 * comment. Numeric fields stay as text and are only formatted or parsed while the line is built.
 */
package app.editor

internal data class PolicyGroupEditorDraft(
    val name: String,
    val type: String,
    val selectedPolicies: List<String>,
    val url: String,
    val interval: String,
    val tolerance: String,
    val timeout: String,
    val lazy: Boolean,
    val maxFailedTimes: String,
    val expectedStatus: String,
    val idleTimeout: String,
    val hidden: Boolean,
    val defaultPolicyIndex: String,
    val strategy: String,
    val defaultPolicy: String,
    val cellularPolicy: String,
    val interruptExistConnections: Boolean,
    val filter: String,
    val excludeFilter: String,
    val excludeType: String,
    val includeAllProxies: Boolean,
    val policyPath: String,
    val policyPathUpdateInterval: String,
    val includeOtherGroupNames: String,
    val externalPolicyModifier: String,
    val underlyingProxy: String,
    val ssidRules: String,
    val usesSubnetKeyword: Boolean,
    val preservedParams: List<String>,
    val random: Boolean,
    val comment: String,
) {
    /**
     * This is empty when no policies are selected. Otherwise each name passes through
     * quoteIfNeeded and the list gets a leading ", " so it can follow the type keyword directly;
     * for example, [A, B] gives ", A, B" when neither name needs quoting.
     */
    val policyNames: String
        get() {
            val policies = selectedPolicies.map { SurgeConfigUtils.quoteIfNeeded(it) }.joinToString(", ")
            return if (policies.isEmpty()) "" else ", $policies"
        }

    /**
     * Filter, exclude-filter and exclude-type are each emitted only when their quoted form is
     * non-empty, so unset fields add nothing.
     */
    val filterOptions: String
        get() = buildString {
            SurgeConfigUtils.quoteIfNeeded(filter).takeIf(String::isNotEmpty)?.let {
                append(", filter=$it")
            }
            SurgeConfigUtils.quoteIfNeeded(excludeFilter).takeIf(String::isNotEmpty)?.let {
                append(", exclude-filter=$it")
            }
            SurgeConfigUtils.quoteIfNeeded(excludeType).takeIf(String::isNotEmpty)?.let {
                append(", exclude-type=$it")
            }
        }

    /**
     * These options are shared by url-test, fallback and load-balance; lazy and HIDDEN appear only
     * when true, and the rest are left to formatOption.
     */
    val commonOptions: String
        get() = buildString {
            if (lazy) append(", lazy=true")
            append(SurgeConfigUtils.formatOption(maxFailedTimes, "max-failed-times"))
            append(SurgeConfigUtils.formatOption(expectedStatus, "expected-status"))
            append(SurgeConfigUtils.formatOption(idleTimeout, "idle-timeout"))
            if (hidden) append(", HIDDEN=true")
        }

    /** Builds the config line for this policy group, including its trailing comment. */
    fun toConfigLine(): String {
        val base = when (type) {
            "select" -> buildString {
                append(name.trim())
                append(" = ")
                // With random set, the keyword becomes random, but the select options below still
                // follow it.
                append(if (random) "random" else "select")
                append(policyNames)
                append(SurgeConfigUtils.formatOption(defaultPolicyIndex, "default"))
                if (interruptExistConnections) append(", interrupt-exist-connections=true")
                if (hidden) append(", HIDDEN=true")
                append(filterOptions)
            }

            "url-test" -> buildString {
                append(name.trim())
                append(" = ")
                append("url-test")
                append(policyNames)
                append(SurgeConfigUtils.formatOption(url, "url"))
                append(SurgeConfigUtils.formatOption(interval, "interval"))
                append(SurgeConfigUtils.formatOption(tolerance, "tolerance"))
                append(SurgeConfigUtils.formatOption(timeout, "timeout"))
                append(commonOptions)
                append(filterOptions)
            }

            "ssid" -> {
                // Only lines of the form key=value are kept as rules
                val ssidEntries = ssidRules.lines().asSequence()
                    .map(String::trim)
                    .filter { "=" in it }
                    .joinToString(", ") { it.substringBefore("=").trim() + "=" + it.substringAfter("=").trim() }
                // Each kept line splits at its first "=", so " Home = DIRECT " becomes Home=DIRECT
                // and a=b=c keeps key a with value b=c.
                buildString {
                    append(name.trim())
                    append(" = ")
                    append(if (usesSubnetKeyword) "subnet" else "ssid")
                    append(", default=")
                    append(SurgeConfigUtils.quoteIfNeeded(defaultPolicy))
                    SurgeConfigUtils.quoteIfNeeded(cellularPolicy).takeIf(String::isNotEmpty)?.let {
                        append(", cellular=$it")
                    }
                    if (ssidEntries.isNotBlank()) append(", $ssidEntries")
                    // This branch writes hidden in lower case, unlike the HIDDEN=true of the other
                    // types.
                    if (hidden) append(", hidden=true")
                }
            }

            "relay" -> buildString {
                append(name.trim())
                append(" = relay")
                append(policyNames)
                if (hidden) append(", HIDDEN=true")
                append(filterOptions)
            }

            "fallback" -> buildString {
                append(name.trim())
                append(" = fallback")
                append(policyNames)
                append(SurgeConfigUtils.formatOption(url, "url"))
                append(SurgeConfigUtils.formatOption(interval, "interval"))
                append(SurgeConfigUtils.formatOption(timeout, "timeout"))
                append(commonOptions)
                append(filterOptions)
            }

            "load-balance" -> buildString {
                append(name.trim())
                append(" = load-balance")
                append(policyNames)
                append(SurgeConfigUtils.formatOption(url, "url"))
                append(SurgeConfigUtils.formatOption(interval, "interval"))
                append(SurgeConfigUtils.formatOption(timeout, "timeout"))
                // Round-robin adds no option at all; any other strategy goes through formatOption.
                append(if (strategy == "round-robin") "" else SurgeConfigUtils.formatOption(strategy, "strategy"))
                append(commonOptions)
                append(filterOptions)
            }

            else -> error("Unsupported policy group type: $type")
        }

        // Provider options apply to every type except ssid, and update-interval is written only
        // next to a non-blank policy-path.
        val providerOptions = buildString {
            if (type != "ssid") {
                if (policyPath.isNotBlank()) {
                    append(", policy-path=${policyPath.trim()}")
                    // The interval must parse as a positive Long after trimming: " 3600 " gives
                    // update-interval=3600, while "0", "-5" or "abc" add nothing.
                    policyPathUpdateInterval.trim()
                        .toLongOrNull()
                        ?.takeIf { it > 0 }
                        ?.let { append(", update-interval=$it") }
                }
                if (includeAllProxies) append(", include-all-proxies=true")
                // Each group name is trimmed and loses one enclosing pair of double quotes before
                // quoteIfNeeded, so quoted and bare input are quoted the same way; empty names are
                // skipped.
                SurgeConfigUtils.splitTopLevelCommas(includeOtherGroupNames)
                    .map { it.trim().removeSurrounding("\"") }
                    .filter(String::isNotEmpty)
                    .forEach { append(", include-other-group=${SurgeConfigUtils.quoteIfNeeded(it)}") }
                // The modifier is always wrapped in double quotes, whatever its content.
                externalPolicyModifier.trim().takeIf(String::isNotEmpty)?.let {
                    append(", external-policy-modifier=\"$it\"")
                }
            }
        }
        // Preserved params are copied as written, each trimmed and prefixed with ", ", and blank
        // ones are dropped; ssid ignores them.
        val passthroughOptions = if (type == "ssid") "" else preservedParams
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString(separator = "") { ", $it" }
        // Underlying-proxy is added only for non-ssid types, and only when its quoted value is
        // non-empty.
        val chainOptions = if (type != "ssid") SurgeConfigUtils.quoteIfNeeded(underlyingProxy).takeIf(String::isNotEmpty)?.let {
            ", underlying-proxy=$it"
        }.orEmpty() else ""
        // The fragments join in a fixed order (type layout, underlying-proxy, provider options,
        // preserved params), and the comment is then attached by appendComment.
        return SurgeConfigUtils.appendComment(
            listOf(base, chainOptions, providerOptions, passthroughOptions).joinToString(separator = ""),
            comment,
        )
    }
}
