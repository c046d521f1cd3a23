/*
 * Declares the catalog of MCP tools the engine exposes, and turns each tool call into one or more
 * requests on the engine's routes through KLMCPRoute.call. register builds every tool from a name,
 * title, kind, summary and a JSON-Schema input object assembled by the small schema helpers, and
 * binds a dispatcher that receives the caller's raw argument map. Most dispatchers check their
 * required arguments, forward them as a query or body to one route, and let route turn the answer
 * into a result or an error. Others reshape, filter or page the route's data themselves, or
 * combine several routes into one answer. Two dispatchers block the calling thread for a while:
 * test_policies waits on a small thread pool, and watch_events polls the in-memory event log until
 * its window closes.
 */
package com.CalreZa.KLNEKit.Control.MCP

import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * The MCP tool catalog: each tool's schema, kind and dispatcher, and the
 * routes behind them.
 */
internal object KLMCPTools {

    /** Registers the full catalog, classified. */
    fun register(registry: KLMCPToolRegistry) {
        // Every entry below has the same shape: tool name, display title, one of the four kinds
        // used here (ReadOnly, Setting, Destructive, TestTraffic), the summary a client reads, and
        // the input schema. The trailing lambda hands the raw argument map to the dispatcher named
        // after the tool, and registry.register sees the tools in the order of these calls.
        add(registry, "get_status", "Engine status", KLMCPToolKind.ReadOnly,
                "Whether the engine runs and how: outbound mode, the MitM and " +
                        "traffic-recording switches, TUN, listeners, this " +
                        "device's addresses, memory, connection count, and " +
                        "how the previous run ended.",
                schema(mapOf("detail" to detailSchema()))) { args -> getStatus(args) }
        // getNetworkSummary answers from the status route alone: a fixed set of its top-level keys
        // plus its network block.
        add(registry, "get_network_summary", "Network summary", KLMCPToolKind.ReadOnly,
                "The network this device is on: kind, Wi-Fi identity when " +
                        "known, whether the SSID settings suspend the engine, " +
                        "TUN, IPv6, the device's addresses and its egress address.",
                noArguments()) { args -> getNetworkSummary(args) }
        // Takes no arguments; getTraffic passes the traffic route's object through unchanged.
        add(registry, "get_traffic", "Traffic totals", KLMCPToolKind.ReadOnly,
                "Bytes up and down since the engine started, and the current speeds.",
                noArguments()) { args -> getTraffic(args) }
        // limitSchema(200, 1000) yields an integer from 1 to 1000. Its default of 200 appears only
        // in the description text, because the schema carries no default key.
        add(registry, "list_policies", "List policies", KLMCPToolKind.ReadOnly,
                "The policy groups and policies, paged; `group` gives one " +
                        "group in full, `detail` every field.",
                schema(mapOf(
                        "group" to stringSchema("One group's exact name, to see it in full."),
                        "detail" to detailSchema(),
                        "offset" to offsetSchema("the policy list"),
                        "limit" to limitSchema(200, 1000)))) { args -> listPolicies(args) }
        add(registry, "get_policy", "Get a policy", KLMCPToolKind.ReadOnly,
                "One policy or group: its line, type, server and port, UDP " +
                        "support, latency and endpoint.",
                schema(mapOf("name" to stringSchema("The policy's exact name.")),
                        required = listOf("name"))) { args -> getPolicy(args) }

        // detail here is a plain boolean with its own text rather than detailSchema, because for
        // this tool it adds the rewrite hit counts instead of switching to every field.
        add(registry, "list_rules", "List rules", KLMCPToolKind.ReadOnly,
                "The rule table the engine matches against, in order, with " +
                        "each rule's region and index; `filter` keeps the " +
                        "rules containing that text.",
                schema(mapOf(
                        "filter" to stringSchema("Keep only rules containing this text (case-insensitive)."),
                        "detail" to booleanSchema("Also how often each rewrite rule fired this run."),
                        "offset" to offsetSchema("the (filtered) rule list"),
                        "limit" to limitSchema(200, 2000)))) { args -> listRules(args) }
        // Every property is optional, and matchRule forwards the whole argument map as the route's
        // body, so each key reaches the match route under exactly this name.
        add(registry, "match_rule", "Where would this go", KLMCPToolKind.ReadOnly,
                "Which rule a request would match and which policy and node " +
                        "it would take, without making the request.",
                schema(mapOf(
                        "host" to stringSchema("Target host name or IP."),
                        "port" to integerSchema("Target port.", 0, 65535),
                        "ip" to stringSchema("The address the host resolves to, when you want to fix it."),
                        "url" to stringSchema("Full URL (for URL-REGEX rules)."),
                        "protocol" to stringSchema("tcp, udp, http, https, quic ..."),
                        "process" to stringSchema("Process name (PROCESS-NAME rules)."),
                        "process_path" to stringSchema("Process path."),
                        "src_ip" to stringSchema("Source address."),
                        "src_port" to integerSchema("Source port.", 0, 65535),
                        "in_port" to integerSchema("Inbound listener port.", 0, 65535),
                        "in_type" to stringSchema("Inbound type."),
                        "in_user" to stringSchema("Inbound user."),
                        "in_name" to stringSchema("Inbound name."),
                        "network" to stringSchema("Network type (wifi, cellular ...)."),
                        "ssid" to stringSchema("Wi-Fi SSID."),
                        "bssid" to stringSchema("Wi-Fi BSSID."),
                        "from_tun" to booleanSchema("As if the request came through the TUN interface."),
                        "user_agent" to stringSchema("User-Agent header."),
                        "explain" to booleanSchema("Also list the candidate rules the matcher walked.")))) { args ->
            matchRule(args)
        }
        // Takes no arguments; the user-rule route's answer is returned as is.
        add(registry, "list_user_rules", "List user rules", KLMCPToolKind.ReadOnly,
                "The rules added while the engine runs, in match order.",
                noArguments()) { args -> listUserRules(args) }

        // offset here is the cursor a previous page returned as next_offset. listConnections sends
        // it to the route as cursor and renames the route's next_cursor back to next_offset, so
        // callers only see one name. integerSchema(…, 0, 0) sets a minimum of 0 and, since the
        // maximum is not above the minimum, no maximum.
        add(registry, "list_connections", "List connections", KLMCPToolKind.ReadOnly,
                "Open connections (oldest first) or recorded finished ones " +
                        "(newest first), metadata only, filtered and paged.",
                schema(mapOf(
                        "source" to enumSchema(listOf("active", "history"),
                                "Open connections (default) or recorded finished ones."),
                        "host" to stringSchema("Keep connections whose host, TLS name or address contains this."),
                        "process" to stringSchema("Keep connections whose process name, path or bundle id contains this."),
                        "policy" to stringSchema("Keep connections that went through this exact policy."),
                        "failed" to booleanSchema("Keep only failed connections."),
                        "detail" to detailSchema(),
                        "offset" to integerSchema("The next_offset of the previous page.", 0, 0),
                        "limit" to limitSchema(50, 200)))) { args -> listConnections(args) }
        // getConnection reads only id. The include array is declared so that a client may send it
        // without breaking the schema's additionalProperties rule.
        add(registry, "get_connection", "Get a connection", KLMCPToolKind.ReadOnly,
                "One connection by id, open or recorded, with its metadata.",
                schema(mapOf(
                        "id" to integerSchema("The connection id.", 0, 0),
                        "include" to mapOf("type" to "array",
                                "items" to mapOf("type" to "string"),
                                "description" to "Captured parts to return (request/response headers or bodies); not in this slice.")),
                        required = listOf("id"))) { args -> getConnection(args) }

        // since is declared as a plain number so that fractional seconds fit. getLogs forwards any
        // Number in its toString form, and the level list runs from most to least severe.
        add(registry, "get_logs", "Read the log", KLMCPToolKind.ReadOnly,
                "Lines of the engine's recent log, oldest first; filter by " +
                        "minimum level and keyword.",
                schema(mapOf(
                        "level" to enumSchema(listOf("fatal", "warning", "notify",
                                "info", "verbose", "developer"),
                                "Least severe level to keep."),
                        "keyword" to stringSchema("Keep lines whose message or section contains this."),
                        "since" to mapOf("type" to "number",
                                "description" to "Only lines after this time (seconds since 1970)."),
                        "offset" to offsetSchema("the filtered lines"),
                        "limit" to limitSchema(100, 1000)))) { args -> getLogs(args) }
        // after is optional; getEvents sends it only when the key is present, so a caller can page
        // forward by passing back latest_seq.
        add(registry, "get_events", "Engine events", KLMCPToolKind.ReadOnly,
                "Notable moments of this run, each with a seq; pass " +
                        "latest_seq as `after` to read only what came since.",
                schema(mapOf(
                        "after" to integerSchema("Only events with a larger seq.", 0, 0)))) { args -> getEvents(args) }

        // offset and limit page the filtered records. detail only decides whether the host
        // mappings are copied into the answer.
        add(registry, "list_dns_cache", "DNS cache", KLMCPToolKind.ReadOnly,
                "The engine's DNS records, by name, with `filter` and paging; " +
                        "`detail` adds the [Host] mappings and hosts file.",
                schema(mapOf(
                        "filter" to stringSchema("Keep records whose name or an address contains this."),
                        "detail" to detailSchema(),
                        "offset" to offsetSchema("the (filtered) records"),
                        "limit" to limitSchema(200, 2000)))) { args -> listDnsCache(args) }
        // domain is the only argument and is required. queryDns sends it in the body of the same
        // DNS-query route that run_diagnostics uses.
        add(registry, "query_dns", "Resolve a name", KLMCPToolKind.ReadOnly,
                "Resolves a name through the engine's own resolver chain, as " +
                        "a connection would.",
                schema(mapOf("domain" to stringSchema("The name to resolve.")),
                        required = listOf("domain"))) { args -> queryDns(args) }
        add(registry, "geoip_lookup", "Where is an address", KLMCPToolKind.ReadOnly,
                "The country and network the engine's GeoIP and ASN " +
                        "databases give for an address or a name.",
                schema(mapOf("address" to stringSchema("An IPv4 or IPv6 address, or a host name.")),
                        required = listOf("address"))) { args -> geoipLookup(args) }

        // offset and limit count lines of the profile text, not records. getProfile fetches the
        // whole text each time and cuts the page itself.
        add(registry, "get_profile", "Read the profile", KLMCPToolKind.ReadOnly,
                "The running profile's text, a page of lines at a time " +
                        "(default 500), with the revision replace_profile needs. Secrets appear as " +
                        "<secret:...> handles unless masking is off; keep them as they are. A large " +
                        "profile is better read a section at a time (list_profile_sections, get_profile_section).",
                schema(mapOf(
                        "offset" to integerSchema("The profile's lines (0 is the first line).", 0, 0),
                        "limit" to integerSchema("How many lines (default 500, at most 5000).", 1, 5000)))) { args ->
            getProfile(args)
        }
        // Takes no arguments; the sections route's list is passed through unchanged.
        add(registry, "list_profile_sections", "List profile sections", KLMCPToolKind.ReadOnly,
                "The running profile cut into its sections, in order, with " +
                        "each section's occurrence and its own revision. A " +
                        "section that carries an #!include or #!MANAGED-CONFIG " +
                        "is read-only.",
                noArguments()) { args -> listProfileSections(args) }
        // integerSchema(…, 1, 0) gives occurrence a minimum of 1 and no maximum. name is required
        // but may be empty, which selects the preamble.
        add(registry, "get_profile_section", "Read a profile section", KLMCPToolKind.ReadOnly,
                "One section's content and revision. `name` is the header " +
                        "without brackets (empty for the lines before the " +
                        "first header), `occurrence` counts repeated " +
                        "headers from the top.",
                schema(mapOf(
                        "name" to stringSchema("The section name, e.g. Proxy Group; empty for the preamble."),
                        "occurrence" to integerSchema("Which occurrence of that header (default 1).", 1, 0)),
                        required = listOf("name"))) { args -> getProfileSection(args) }
        // Classed as Setting, not Destructive. Only content goes in the request body; name and
        // occurrence travel in the query string that replaceProfileSection builds.
        add(registry, "replace_profile_section", "Replace a profile section", KLMCPToolKind.Setting,
                "Replaces one section's body and reloads the profile; other " +
                        "sections are left alone. A section that carries an " +
                        "#!include or #!MANAGED-CONFIG is refused. Secrets in " +
                        "the content must be the handles get_profile_section " +
                        "returned, or the real values (masking is not applied " +
                        "to this write yet).",
                schema(mapOf(
                        "name" to stringSchema("The section name, e.g. Proxy Group; empty for the preamble."),
                        "occurrence" to integerSchema("Which occurrence of that header (default 1).", 1, 0),
                        "content" to stringSchema("The section body, without its header line.")),
                        required = listOf("name", "content"))) { args -> replaceProfileSection(args) }

        // Takes no arguments; the module list, with its ids, comes straight from the modules
        // route.
        add(registry, "list_modules", "List modules", KLMCPToolKind.ReadOnly,
                "The modules the running profile loaded, with the stable id a switch needs.",
                noArguments()) { args -> listModules(args) }
        add(registry, "get_module", "Read a module", KLMCPToolKind.ReadOnly,
                "One loaded module: its id, name, enabled state, source URL and text.",
                schema(mapOf("id" to stringSchema("The module id from list_modules.")),
                        required = listOf("id"))) { args -> getModule(args) }
        // The ids are switched in the given order, one route call each. setModulesEnabled reports
        // which succeeded and which failed instead of stopping at the first failure.
        add(registry, "set_modules_enabled", "Switch modules", KLMCPToolKind.Setting,
                "Enables or disables loaded modules at runtime, one after " +
                        "another. A module switched this way goes back on a " +
                        "reload (revert_runtime changes it back sooner).",
                schema(mapOf(
                        "ids" to mapOf("type" to "array",
                                "items" to mapOf("type" to "string"),
                                "description" to "The module ids from list_modules, in the order to switch."),
                        "enabled" to booleanSchema("The state to set.")),
                        required = listOf("ids", "enabled"))) { args -> setModulesEnabled(args) }

        // testPolicy first asks the policies route whether the name is a selectable group, then
        // picks the group-test or the url-test route accordingly.
        add(registry, "test_policy", "Test a policy", KLMCPToolKind.TestTraffic,
                "Sends one HTTPS request through a policy and reports " +
                        "success, status code and duration; a group is tested " +
                        "by its own url-test route.",
                schema(mapOf(
                        "policy" to stringSchema("The policy or group's exact name."),
                        "url" to stringSchema("An https URL to fetch; default: the policy's own test URL.")),
                        required = listOf("policy"))) { args -> testPolicy(args) }
        // testPolicies runs these tests on a pool of up to four threads, so several requests can
        // be in flight at once. Each result still lands at the index of its name.
        add(registry, "test_policies", "Test several policies", KLMCPToolKind.TestTraffic,
                "Times several policies, each with one HTTPS request through " +
                        "it, one after another, and lists success, status code " +
                        "and duration for each.",
                schema(mapOf(
                        "policies" to mapOf("type" to "array", "items" to mapOf("type" to "string"),
                                "description" to "The policies' exact names."),
                        "url" to stringSchema("An https URL to fetch through each.")),
                        required = listOf("policies"))) { args -> testPolicies(args) }
        // port has a minimum of 1. pingHost adds it to the body only when the key is present, so
        // leaving it out asks for ICMP.
        add(registry, "ping", "Ping a host", KLMCPToolKind.TestTraffic,
                "ICMP ping, or the time to open a TCP connection when " +
                        "`port` is given, from this device directly.",
                schema(mapOf(
                        "host" to stringSchema("Host name or address."),
                        "port" to integerSchema("TCP port; omit for ICMP.", 1, 65535)),
                        required = listOf("host"))) { args -> pingHost(args) }
        // Takes no arguments; egressProbe posts an empty object to the egress-probe route.
        add(registry, "egress_probe", "Egress address", KLMCPToolKind.TestTraffic,
                "This device's own address on the physical network as the " +
                        "engine detects it.",
                noArguments()) { args -> egressProbe(args) }
        add(registry, "internet_test", "Internet test", KLMCPToolKind.TestTraffic,
                "One request to the profile's internet-test-url without a proxy: " +
                        "is there internet at all.",
                noArguments()) { args -> internetTest(args) }
        // runDiagnostics also adds a DNS lookup of the same everyday host to its answer, five
        // checks in all.
        add(registry, "run_diagnostics", "Run diagnostics", KLMCPToolKind.TestTraffic,
                "The first checks for \"something is wrong\": engine " +
                        "state, internet without a proxy, this device's egress " +
                        "address, and where an everyday HTTPS request goes.",
                noArguments()) { args -> runDiagnostics(args) }
        // watchEvents clamps seconds to 1..60 again itself, so an out-of-range value that reaches
        // it is still bounded. It keeps the call open for the whole window before answering.
        add(registry, "watch_events", "Watch events", KLMCPToolKind.ReadOnly,
                "Watches the engine's events for `seconds` and returns every " +
                        "one raised in that window, those of the same instant " +
                        "included. With a progressToken and text/event-stream the " +
                        "window reports as it runs; without one it answers once, " +
                        "when the window is over.",
                schema(mapOf(
                        "after" to integerSchema("Only events with a larger seq.", 0, 0),
                        "seconds" to integerSchema("How long to watch, 1 to 60.", 1, 60),
                        "types" to mapOf("type" to "array", "items" to mapOf("type" to "string"),
                                "description" to "Only these events, by type_name or scenario.")))) { args ->
            watchEvents(args)
        }

        // clear wins over everything else. editUserRules checks it first and then reads only
        // close_rerouted, so rules and append are ignored when clear is true.
        add(registry, "edit_user_rules", "Edit user rules", KLMCPToolKind.Setting,
                "Replaces, appends or clears the rules added while the " +
                        "engine runs. They survive a reload and are gone when " +
                        "the engine stops. `close_rerouted` closes the " +
                        "connections the new table routes elsewhere.",
                schema(mapOf(
                        "rules" to mapOf("type" to "array", "items" to mapOf("type" to "string"),
                                "description" to "The rule lines, in match order."),
                        "append" to booleanSchema("Append behind the existing rules instead of replacing them."),
                        "clear" to booleanSchema("Remove every user rule."),
                        "close_rerouted" to booleanSchema("Close connections the new table routes elsewhere (default true).")))) { args ->
            editUserRules(args)
        }
        // family is limited by the enum to four values, and removeRewrite puts it, followed by the
        // id, into the route path.
        add(registry, "remove_rewrite", "Remove a rewrite rule", KLMCPToolKind.Setting,
                "Removes one URL/Header/Body Rewrite or Map Local rule by " +
                        "the id list_rewrites gives.",
                schema(mapOf(
                        "family" to enumSchema(listOf("url-rewrite", "header-rewrite",
                                "body-rewrite", "mock"), "The rule family."),
                        "id" to integerSchema("The rule id.", 0, 0)),
                        required = listOf("family", "id"))) { args -> removeRewrite(args) }
        // Takes no arguments; the resource list is returned as the route gives it.
        add(registry, "list_external_resources", "List external resources", KLMCPToolKind.ReadOnly,
                "Rule providers, proxy providers and modules with their " +
                        "state, the id a module switch needs, and whether each one can be refreshed.",
                noArguments()) { args -> listExternalResources(args) }
        // The enum lists only the three fetchable kinds, so modules and GeoIP cannot be named here
        // at all.
        add(registry, "update_external_resource", "Update an external resource", KLMCPToolKind.Setting,
                "Starts a fetch of one rule set, rule provider or proxy " +
                        "provider now. Modules and GeoIP are the app's, and are refused.",
                schema(mapOf(
                        "kind" to enumSchema(listOf("rule-set", "rule-provider",
                                "proxy-provider"), "The resource kind."),
                        "name" to stringSchema("Its name from list_external_resources.")),
                        required = listOf("kind", "name"))) { args -> updateExternalResource(args) }
        // Classed as Destructive. reloadProfile posts an empty object to the revert-runtime route.
        add(registry, "reload_profile", "Reload the profile", KLMCPToolKind.Destructive,
                "Rebuilds only the runtime-edited families -- rewrites, Map " +
                        "Local, MitM hosts, module switches -- from the " +
                        "running profile. Listeners, log level, the LAN " +
                        "switch and user rules stay.",
                noArguments()) { args -> reloadProfile(args) }
        // Both fields are required. replaceProfile sends them together in one PUT and does no
        // revision check of its own.
        add(registry, "replace_profile", "Replace the profile", KLMCPToolKind.Setting,
                "Replaces the whole running profile and reloads it. Send the " +
                        "revision get_profile returned; a stale one is refused " +
                        "with the current revision to read again.",
                schema(mapOf(
                        "configuration" to stringSchema("The full profile text."),
                        "revision" to stringSchema("The revision get_profile returned.")),
                        required = listOf("configuration", "revision"))) { args -> replaceProfile(args) }
        // ReadOnly even though it posts the text, because the validate route is asked only to
        // parse the text.
        add(registry, "validate_profile", "Check a profile", KLMCPToolKind.ReadOnly,
                "Parses a profile and reports every line it would refuse, " +
                        "without adopting it.",
                schema(mapOf("configuration" to stringSchema("The profile text to check.")),
                        required = listOf("configuration"))) { args -> validateProfile(args) }

        // The next five tools take no arguments. Each is a pass-through to one GET route.
        add(registry, "get_log_level", "Log level", KLMCPToolKind.ReadOnly,
                "The engine's current log level and section mask.", noArguments()) { args -> getLogLevel(args) }
        add(registry, "list_scripts", "List scripts", KLMCPToolKind.ReadOnly,
                "The generic scripts the profile declares.", noArguments()) { args -> listScripts(args) }
        add(registry, "list_rewrites", "List rewrite rules", KLMCPToolKind.ReadOnly,
                "URL, Header and Body Rewrite rules and Map Local entries.",
                noArguments()) { args -> listRewrites(args) }
        add(registry, "list_mitm_hosts", "List MitM hosts", KLMCPToolKind.ReadOnly,
                "The [MITM] hostname entries and the disabled ones.", noArguments()) { args -> listMitmHosts(args) }
        add(registry, "get_tailscale", "Tailscale state", KLMCPToolKind.ReadOnly,
                "The Tailscale runtime's state.", noArguments()) { args -> getTailscale(args) }

        // Both properties are optional, so a call with neither sends an empty body to the
        // log-level route.
        add(registry, "set_log_level", "Set log level", KLMCPToolKind.Setting,
                "Changes the running engine's log level and/or section mask. Runtime only.",
                schema(mapOf(
                        "level" to enumSchema(listOf("fatal", "warning", "notify",
                                "info", "verbose", "developer"), "The new level."),
                        "sections" to mapOf("type" to "array",
                                "items" to mapOf("type" to "string"),
                                "description" to "Section names.")))) { args -> setLogLevel(args) }
        // setOutboundMode turns the name into the number the mode route takes before sending it.
        add(registry, "set_outbound_mode", "Set outbound mode", KLMCPToolKind.Setting,
                "Sets rule, direct or proxy mode in the running engine. Runtime only.",
                schema(mapOf("mode" to enumSchema(listOf("rule", "direct", "proxy"), "The mode.")),
                        required = listOf("mode"))) { args -> setOutboundMode(args) }
        // policy is always a string here, even when it holds an index. selectPolicy passes it on
        // unchanged.
        add(registry, "select_policy", "Select a policy", KLMCPToolKind.Setting,
                "Selects a member of one group, or the global selection when " +
                        "the group is GLOBAL. Runtime only.",
                schema(mapOf(
                        "group" to stringSchema("The group's exact name, or GLOBAL."),
                        "policy" to stringSchema("The member's exact name, or its index.")),
                        required = listOf("group", "policy"))) { args -> selectPolicy(args) }
        // feature is limited to two values and becomes the last path segment of the features
        // route.
        add(registry, "set_feature", "Switch a feature", KLMCPToolKind.Setting,
                "Switches the MitM or traffic-recording feature in the running engine. Runtime only.",
                schema(mapOf(
                        "feature" to enumSchema(listOf("mitm", "record-traffic"), "The feature."),
                        "enabled" to booleanSchema("The new state.")),
                        required = listOf("feature", "enabled"))) { args -> setFeature(args) }
        // Takes no arguments and issues a DELETE on the DNS cache route.
        add(registry, "flush_dns", "Flush DNS", KLMCPToolKind.Destructive,
                "Clears the engine's DNS record cache.", noArguments()) { args -> flushDns(args) }
        // A negative id, including a missing one, is refused before any route is called.
        add(registry, "kill_connection", "Close a connection", KLMCPToolKind.Destructive,
                "Closes one open connection by id.",
                schema(mapOf("id" to integerSchema("The connection id.", 0, 0)),
                        required = listOf("id"))) { args -> killConnection(args) }
        // host is required. addMitmHost sends it in the body, while remove_mitm_host puts it in
        // the path.
        add(registry, "add_mitm_host", "Add a MitM host", KLMCPToolKind.Setting,
                "Adds one [MITM] hostname entry to the running engine. Runtime only.",
                schema(mapOf("host" to stringSchema("The hostname pattern.")),
                        required = listOf("host"))) { args -> addMitmHost(args) }
        add(registry, "remove_mitm_host", "Remove a MitM host", KLMCPToolKind.Setting,
                "Removes one [MITM] hostname entry from the running engine. Runtime only.",
                schema(mapOf("host" to stringSchema("The hostname pattern.")),
                        required = listOf("host"))) { args -> removeMitmHost(args) }
        // family selects the route path and rule is the whole configuration line, sent in the
        // body.
        add(registry, "add_rewrite", "Add a rewrite rule", KLMCPToolKind.Setting,
                "Adds one URL/Header/Body Rewrite or Map Local rule to the running engine. Runtime only.",
                schema(mapOf(
                        "family" to enumSchema(listOf("url-rewrite", "header-rewrite",
                                "body-rewrite", "mock"), "The rule family."),
                        "rule" to stringSchema("The configuration line.")),
                        required = listOf("family", "rule"))) { args -> addRewrite(args) }
        // Classed as Destructive because running the script has real effects. Only its name is
        // sent.
        add(registry, "run_script", "Run a script", KLMCPToolKind.Destructive,
                "Runs one generic script the profile declares. Its side " +
                        "effects are real.",
                schema(mapOf("name" to stringSchema("The script's name.")),
                        required = listOf("name"))) { args -> runScript(args) }
    }

    /** Registers one tool with its schema, kind and dispatcher. */
    private fun add(
            registry: KLMCPToolRegistry,
            name: String,
            title: String,
            kind: KLMCPToolKind,
            description: String,
            inputSchema: Map<String, Any?>,
            dispatcher: (Map<String, Any?>) -> KLMCPToolResult,
    ) {
        // The description parameter is stored as the tool's summary. The schema map and the
        // dispatcher are handed to the registry as they were built.
        registry.register(KLMCPTool(
                name = name,
                title = title,
                summary = description,
                inputSchema = inputSchema,
                kind = kind,
                handler = dispatcher))
    }

    /**
     * An object schema with no properties and additionalProperties false, so any argument a client
     * sends falls outside it.
     */
    private fun noArguments(): Map<String, Any?> = schema(emptyMap())

    private fun schema(
            properties: Map<String, Any?>,
            required: List<String> = emptyList(),
    ): Map<String, Any?> = buildMap {
        // Every input schema is a JSON-Schema object at the top level.
        put("type", "object")
        put("properties", properties)
        // Declares that keys outside properties are not allowed, so a client must not send
        // arguments the tool does not list.
        put("additionalProperties", false)
        // required is written only when non-empty. Tools with no mandatory argument carry no
        // required key at all.
        if (required.isNotEmpty()) put("required", required)
    }

    private fun stringSchema(description: String): Map<String, Any?> =
            mapOf("type" to "string", "description" to description)

    private fun booleanSchema(description: String): Map<String, Any?> =
            mapOf("type" to "boolean", "description" to description)

    /**
     * Shared by the tools whose detail switch trades the summary form for every field.
     */
    private fun detailSchema(): Map<String, Any?> = booleanSchema(
            "Every field instead of the summary. Costs more tokens.")

    /**
     * An offset is an integer of at least 0 with no ceiling, because integerSchema drops a maximum
     * that is not above the minimum.
     */
    private fun offsetSchema(what: String): Map<String, Any?> =
            integerSchema("Where to start in $what; pass the next_offset a " +
                    "previous call returned.", 0, 0)

    /**
     * For example, limitSchema(50, 200) gives minimum 1, maximum 200 and the text "(default 50)".
     */
    private fun limitSchema(default: Int, maximum: Int): Map<String, Any?> =
            integerSchema("How many to return (default $default).", 1, maximum)

    private fun integerSchema(description: String, minimum: Int, maximum: Int): Map<String, Any?> =
            buildMap {
                put("type", "integer")
                put("description", description)
                put("minimum", minimum)
                // maximum is written only when it exceeds minimum. (0, 0) and (1, 0) therefore
                // mean "at least 0" and "at least 1" with no upper bound, while (0, 65535) gives a
                // real port range.
                if (maximum > minimum) put("maximum", maximum)
            }

    /**
     * A string restricted to the listed values; the dispatchers still compare or forward the raw
     * string themselves.
     */
    private fun enumSchema(values: List<String>, description: String): Map<String, Any?> =
            mapOf("type" to "string", "enum" to values, "description" to description)

    /** Runs one route and packages the answer: 2xx payload, or an error naming what failed. */
    private fun route(
            name: String,
            method: String,
            path: String,
            query: Map<String, String> = emptyMap(),
            body: Any? = null,
    ): KLMCPToolResult {
        // KLMCPRoute.call answers with a Result carrying a status, optional data, and an optional
        // error message and code. route never throws on a failing status; it turns the Result into
        // a tool result.
        val result = KLMCPRoute.call(method, path, query, body)
        val data = result.data
        // A 2xx status without data yields the "answered no object" error rather than an empty
        // success.
        return if (result.status in 200..299) {
            data?.let { KLMCPToolResult.objectOf(it) } ?: KLMCPToolResult.error(
                    "$name failed: the route answered no object")
        } else {
            // With no errorMessage, status 409 and errorCode "stale_revision", the text reads
            // "replace_profile failed: HTTP 409 (stale_revision)". A null errorCode adds nothing.
            val cause = result.errorMessage ?: "HTTP ${result.status}"
            val code = result.errorCode?.let { " ($it)" } ?: ""
            KLMCPToolResult.error("$name failed: $cause$code")
        }
    }

    /**
     * Builds the same error text as route's non-2xx branch, for dispatchers that read the route's
     * data themselves and need an error when it is missing. It does not look at the status first,
     * so a 2xx answer with no data reads "HTTP 200".
     */
    private fun failure(name: String, result: KLMCPRoute.Result): KLMCPToolResult {
        val cause = result.errorMessage ?: "HTTP ${result.status}"
        val code = result.errorCode?.let { " ($it)" } ?: ""
        return KLMCPToolResult.error("$name failed: $cause$code")
    }

    // region dispatchers, named by the tool they implement

    private fun listPolicies(args: Map<String, Any?>): KLMCPToolResult {
        // A group name takes precedence over detail. Only that one group is asked for, and its
        // answer goes through route's status check.
        val group = stringArgument(args, "group")
        if (group != null) {
            return route("list_policies", "GET", "/api/policies", mapOf("group" to group))
        }
        // Without detail the route is asked for the summary form with summary=1; with detail, no
        // query is sent at all.
        val query = buildMap { if (!boolArgument(args, "detail")) put("summary", "1") }
        val result = KLMCPRoute.call("GET", "/api/policies", query)
        // Here the data is used whenever present, whatever the status. failure is reached only
        // when there is no data or objectOf gives nothing.
        result.data?.let { data -> KLMCPToolResult.objectOf(data)?.let { return it } }
        return failure("list_policies", result)
    }

    private fun getPolicy(args: Map<String, Any?>): KLMCPToolResult {
        val name = stringArgument(args, "name")
                ?: return KLMCPToolResult.error("name is required")
        // The name travels as a query parameter, so the route receives it as given, spaces and
        // all.
        return route("get_policy", "GET", "/api/policies/detail", mapOf("name" to name))
    }

    private fun selectPolicy(args: Map<String, Any?>): KLMCPToolResult {
        val group = stringArgument(args, "group")
                ?: return KLMCPToolResult.error("group is required")
        val policy = stringArgument(args, "policy")
                ?: return KLMCPToolResult.error("policy is required")
        // The group name is a path segment, so it is URL-encoded. The policy, a name or an index,
        // travels unchanged in the body as the string the caller sent.
        return route("select_policy", "PUT", "/api/policies/${URLEncoder.encode(group, "UTF-8")}",
                body = mapOf("policy" to policy))
    }

    private fun testPolicy(args: Map<String, Any?>): KLMCPToolResult {
        val name = stringArgument(args, "policy")
                ?: return KLMCPToolResult.error("policy is required")
        val url = stringArgument(args, "url")
        // The url is sent only when given; otherwise the body is an empty object.
        val body: Map<String, Any?> = url?.let { mapOf("url" to it) } ?: emptyMap()
        // A name listed among the selectable groups is tested by its group
        // route, any other name by the single-policy route.
        val summary = KLMCPRoute.call("GET", "/api/policies",
                query = mapOf("group" to name, "summary" to "1"))
        // The probe asks the policies route for the named group in summary form and looks for a
        // selectable_groups entry whose name equals the argument exactly. A failed call or a
        // missing list counts as "not a group".
        val groups = summary.data?.get("selectable_groups") as? List<*>
                ?: emptyList<Any>()
        val isGroup = groups.any { (it as? Map<*, *>)?.get("name") == name }
        // For a group named Auto the request is a POST to …/group-test/Auto. For a policy named
        // Node-1 that is not listed as a group, it goes to …/url-test/Node-1.
        val prefix = if (isGroup) "/api/diagnostics/group-test/" else "/api/diagnostics/url-test/"
        return route("test_policy", "POST", prefix + URLEncoder.encode(name, "UTF-8"), body = body)
    }

    private fun testPolicies(args: Map<String, Any?>): KLMCPToolResult {
        // Non-string and blank entries are dropped silently, so ["A", "", 3] becomes ["A"]. The
        // call is refused only when nothing remains.
        val names = (args["policies"] as? List<*>)?.mapNotNull { item ->
            (item as? String)?.takeUnless { it.isBlank() }
        } ?: emptyList()
        if (names.isEmpty()) {
            return KLMCPToolResult.error("policies is required and must be a non-empty array")
        }
        val url = stringArgument(args, "url")
        val body: Map<String, Any?> = url?.let { mapOf("url" to it) } ?: emptyMap()
        // Up to four tests run at once; each answer is awaited at most 55 s,
        // and a test that takes longer is cancelled.
        val pool = Executors.newFixedThreadPool(
                minOf(4, names.size),
                ThreadFactory { runnable ->
                    Thread(runnable, "KL.MCP.TestPolicies").apply { isDaemon = true }
                })
        // The threads are daemons, so a stuck test does not keep the process alive. shutdownNow in
        // finally interrupts whatever still runs once every result is collected or given up on.
        try {
            // Every name is submitted before any wait starts. With five names, four run at once
            // and the fifth starts when a thread frees up.
            val futures = names.map { name -> pool.submit(Callable { singlePolicyTest(name, body) }) }
            // The waits run in list order, and each 55 s limit starts when its get is reached, so
            // results keep the order of the names. A test that has already finished returns at
            // once.
            val results = futures.mapIndexed { index, future ->
                try {
                    future.get(55, TimeUnit.SECONDS)
                } catch (_: Exception) {
                    // get throws for a timeout, for an interruption, and when the test itself
                    // threw; each case cancels the future and fills this entry.
                    future.cancel(true)
                    mapOf(
                            "policy" to names[index],
                            "success" to false,
                            "result" to null,
                            "error" to "the test did not finish within 55 s")
                }
            }
            // Each entry is either the map singlePolicyTest built or the timeout entry above. The
            // tool itself always succeeds, and per-policy failures appear only inside the list.
            return KLMCPToolResult.objectOf(mapOf("results" to results))
        } finally {
            pool.shutdownNow()
        }
    }

    /**
     * Always uses the single-policy url-test route, with no group check. success is just a 2xx
     * status, and the raw data and error message are returned beside it, either of which may be
     * null.
     */
    private fun singlePolicyTest(name: String, body: Map<String, Any?>): Map<String, Any?> {
        val result = KLMCPRoute.call("POST",
                "/api/diagnostics/url-test/${URLEncoder.encode(name, "UTF-8")}",
                body = body)
        return mapOf(
                "policy" to name,
                "success" to (result.status in 200..299),
                "result" to result.data,
                "error" to result.errorMessage)
    }

    private fun addRewrite(args: Map<String, Any?>): KLMCPToolResult {
        val family = stringArgument(args, "family")
                ?: return KLMCPToolResult.error("family is required")
        val rule = stringArgument(args, "rule")
                ?: return KLMCPToolResult.error("rule is required")
        // family becomes a path segment as given; the schema's enum limits it to four values.
        return route("add_rewrite", "POST", "/api/rewrites/$family",
                body = mapOf("rule" to rule))
    }

    private fun removeRewrite(args: Map<String, Any?>): KLMCPToolResult {
        val family = stringArgument(args, "family")
                ?: return KLMCPToolResult.error("family is required")
        // -1 is the default so that a missing id fails the negative check below; an explicit
        // negative id is refused the same way.
        val id = intArgument(args, "id", -1)
        if (id < 0) return KLMCPToolResult.error("id is required")
        return route("remove_rewrite", "DELETE", "/api/rewrites/$family/$id")
    }

    private fun runScript(args: Map<String, Any?>): KLMCPToolResult {
        val name = stringArgument(args, "name")
                ?: return KLMCPToolResult.error("name is required")
        // The script is picked by name in the body; its output or failure comes back through
        // route.
        return route("run_script", "POST", "/api/scripts/run", body = mapOf("name" to name))
    }

    private fun runDiagnostics(args: Map<String, Any?>): KLMCPToolResult {
        // The five routes run one after another, and each answer's data goes in under its own key.
        // An entry is null when its route returned no data, and no status is checked, so one
        // failed check does not stop the others. The linked map keeps the keys in this order.
        val parts = linkedMapOf<String, Any?>()
        parts["status"] = KLMCPRoute.call("GET", "/api/status").data
        parts["internet"] = KLMCPRoute.call(
                "POST", "/api/diagnostics/internet-test", body = emptyMap<String, Any>()).data
        parts["egress"] = KLMCPRoute.call(
                "POST", "/api/diagnostics/egress-probe", body = emptyMap<String, Any>()).data
        // The rule match and the DNS check below use one fixed public HTTPS host on port 443, so
        // the answer shows where an everyday request would go.
        parts["rule_match"] = KLMCPRoute.call("POST", "/api/rules/match", body = mapOf(
                "host" to "www.apple.com", "port" to 443, "protocol" to "https")).data
        parts["dns"] = KLMCPRoute.call("POST", "/api/diagnostics/dns-query",
                body = mapOf("domain" to "www.apple.com")).data
        return KLMCPToolResult.objectOf(parts)
    }

    private fun getStatus(args: Map<String, Any?>): KLMCPToolResult {
        val result = KLMCPRoute.call("GET", "/api/status")
        // Only the status route is required; if it gives no data, the whole tool fails with its
        // error.
        val data = result.data
                ?: return failure("get_status", result)
        // Without detail the paths and recording blocks are dropped and the
        // health answer keeps only uptime, memory and CPU.
        val status = data.toMutableMap()
        // detail is read twice, once here and once for health; both reads see the same args.
        if (!boolArgument(args, "detail")) {
            status.remove("paths")
            status.remove("recording")
        }
        val parts = mutableMapOf<String, Any?>("status" to status)
        // The features and health answers are optional extras. When either route gives no data its
        // key is simply absent.
        KLMCPRoute.call("GET", "/api/features").data?.let { parts["features"] = it }
        KLMCPRoute.call("GET", "/api/health").data?.let {
            parts["health"] = if (boolArgument(args, "detail")) {
                it
            } else {
                // Without detail, a health answer holding uptime, memory_mb, cpu_percent and any
                // other key keeps only the first three.
                it.filterKeys { key -> key in listOf("uptime", "memory_mb", "cpu_percent") }
            }
        }
        return KLMCPToolResult.objectOf(parts)
    }

    private fun getNetworkSummary(args: Map<String, Any?>): KLMCPToolResult {
        val result = KLMCPRoute.call("GET", "/api/status")
        val data = result.data
                ?: return failure("get_network_summary", result)
        val keys = listOf("egress_ip", "tun_active", "ipv6", "local_address",
                "running", "outbound_mode")
        // Keys that are missing or null in the status answer are left out instead of being set to
        // null, and the linked map keeps the list's order.
        val summary = keys.mapNotNull { key -> data[key]?.let { key to it } }.toMap(linkedMapOf())
        // network is always present, as an empty object when status has none.
        summary["network"] = data["network"] ?: emptyMap<String, Any?>()
        return KLMCPToolResult.objectOf(summary)
    }

    /**
     * A plain pass-through: the arguments are ignored and the route's object is returned as is.
     * The next two dispatchers work the same way.
     */
    private fun getTraffic(args: Map<String, Any?>): KLMCPToolResult =
            route("get_traffic", "GET", "/api/traffic")

    private fun listRewrites(args: Map<String, Any?>): KLMCPToolResult =
            route("list_rewrites", "GET", "/api/rewrites")

    private fun listMitmHosts(args: Map<String, Any?>): KLMCPToolResult =
            route("list_mitm_hosts", "GET", "/api/mitm/hosts")

    private fun addMitmHost(args: Map<String, Any?>): KLMCPToolResult {
        val host = stringArgument(args, "host")
                ?: return KLMCPToolResult.error("host is required")
        // The host pattern is sent in the body of a POST to the MitM hosts route.
        return route("add_mitm_host", "POST", "/api/mitm/hosts", body = mapOf("host" to host))
    }

    private fun removeMitmHost(args: Map<String, Any?>): KLMCPToolResult {
        val host = stringArgument(args, "host")
                ?: return KLMCPToolResult.error("host is required")
        // The pattern goes into the path as the caller wrote it.
        return route("remove_mitm_host", "DELETE", "/api/mitm/hosts/$host")
    }

    private fun listModules(args: Map<String, Any?>): KLMCPToolResult =
            route("list_modules", "GET", "/api/modules")

    private fun getModule(args: Map<String, Any?>): KLMCPToolResult {
        val id = stringArgument(args, "id")
                ?: return KLMCPToolResult.error("id is required")
        // The id is sent as a query parameter on the item route, while setModulesEnabled sends it
        // in a PUT body to the same path.
        return route("get_module", "GET", "/api/modules/item", mapOf("id" to id))
    }

    private fun setModulesEnabled(args: Map<String, Any?>): KLMCPToolResult {
        // Non-string entries are dropped; duplicate ids are kept and switched again in turn.
        val ids = (args["ids"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        if (ids.isEmpty()) {
            return KLMCPToolResult.error("ids is required and must be a non-empty array")
        }
        // The same enabled value is applied to every id in the list.
        val enabled = boolArgument(args, "enabled")
        val changed = mutableListOf<Any?>()
        val failed = mutableListOf<Map<String, Any?>>()
        ids.forEach { id ->
            val result = KLMCPRoute.call("PUT", "/api/modules/item",
                    body = mapOf("id" to id, "enabled" to enabled))
            val data = result.data
            // A module counts as changed only with both a 2xx status and data, and that data is
            // what is reported for it.
            if (data != null && result.status in 200..299) {
                changed.add(data)
            } else {
                failed.add(mapOf("id" to id, "error" to (result.errorMessage ?: "HTTP ${result.status}")))
            }
        }
        val parts = mutableMapOf<String, Any?>("enabled" to enabled, "changed" to changed)
        if (failed.isNotEmpty()) parts["failed"] = failed
        // The call is an error only when every id failed. With ids A, B and C and only B failing,
        // the answer is an object whose changed holds two entries and whose failed names B.
        if (changed.isEmpty() && failed.isNotEmpty()) {
            return KLMCPToolResult.error("set_modules_enabled failed: " +
                    failed.joinToString("; ") { it["error"].toString() })
        }
        return KLMCPToolResult.objectOf(parts)
    }

    private fun listRules(args: Map<String, Any?>): KLMCPToolResult {
        val details = boolArgument(args, "detail")
        val params = mutableMapOf<String, String>()
        // offset and limit are always sent, 0 and 200 when absent; filter only when given.
        params["offset"] = intArgument(args, "offset", 0).toString()
        params["limit"] = intArgument(args, "limit", 200).toString()
        stringArgument(args, "filter")?.let { params["filter"] = it }
        val result = KLMCPRoute.call("GET", "/api/rules", params)
        val data = result.data
                ?: return failure("list_rules", result)
        // Null rules or regions become empty strings, so positions in the two lists stay aligned.
        val rules = (data["rules"] as? List<*>)?.map { it?.toString() ?: "" } ?: emptyList()
        val regions = (data["rule_regions"] as? List<*>)?.map { it?.toString() ?: "" } ?: emptyList()
        // offset is read from the arguments, not from the route's answer. A rule with no region at
        // its position in rule_regions is labelled configuration.
        val offset = intArgument(args, "offset", 0)
        // Each rule carries its region and its index, counted from the
        // requested offset.
        val entries = rules.mapIndexed { i, rule ->
            mapOf(
                "rule" to rule,
                "region" to regions.getOrElse(i) { "configuration" },
                "index" to offset + i,
            )
        }
        // With offset 200 and three rules returned, the indexes are 200, 201 and 202. total falls
        // back to the page's own size when the route omits it, and next_offset is copied only when
        // the route gives a number.
        val payload = mutableMapOf<String, Any?>(
            "rules" to entries,
            "total" to (data["total"] ?: entries.size),
            "offset" to offset,
        )
        (data["next_offset"] as? Number)?.let { payload["next_offset"] = it.toInt() }
        // Rewrite hit data is added only with detail, as an empty map and 0 when the route has
        // none.
        if (details) {
            payload["rewrite_hits"] = data["rewrite_hits"] ?: emptyMap<String, Any?>()
            payload["rewrite_hit_total"] = data["rewrite_hit_total"] ?: 0
        }
        return KLMCPToolResult.objectOf(payload)
    }

    /**
     * The argument map is the body as is, so explain and every other key reach the route
     * unchanged.
     */
    private fun matchRule(args: Map<String, Any?>): KLMCPToolResult =
            route("match_rule", "POST", "/api/rules/match", body = args)

    private fun listUserRules(args: Map<String, Any?>): KLMCPToolResult =
            route("list_user_rules", "GET", "/api/rules/user")

    private fun editUserRules(args: Map<String, Any?>): KLMCPToolResult {
        // clear is checked before anything else, so rules and append play no part when it is true.
        if (boolArgument(args, "clear")) {
            // An absent close_rerouted means true.
            val closeRerouted = if (args.containsKey("close_rerouted")) {
                boolArgument(args, "close_rerouted")
            } else {
                true
            }
            // close_rerouted is written into the query string as true or false.
            return route("edit_user_rules", "DELETE",
                    "/api/rules/user?close_rerouted=$closeRerouted")
        }
        // Non-string items are dropped, so an array holding only non-strings counts as empty and
        // is refused.
        val rules = (args["rules"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()
        if (rules.isEmpty()) {
            return KLMCPToolResult.error("rules is required unless clear is true")
        }
        // append sends POST and anything else PUT, both on the same path.
        val method = if (boolArgument(args, "append")) "POST" else "PUT"
        return route("edit_user_rules", method, "/api/rules/user",
                body = mapOf("rules" to rules))
    }

    private fun listConnections(args: Map<String, Any?>): KLMCPToolResult {
        // Any source other than history, including none, lists open connections.
        val history = stringArgument(args, "source") == "history"
        // limit is always sent, 50 when absent; the three text filters only when given.
        val params = mutableMapOf("limit" to intArgument(args, "limit", 50).toString())
        for (key in listOf("host", "process", "policy")) {
            stringArgument(args, key)?.let { params[key] = it }
        }
        if (boolArgument(args, "failed")) params["failed"] = "1"
        // -1 marks an absent offset. A cursor is sent only for 0 or more, so a first page sends
        // none.
        val offset = intArgument(args, "offset", -1)
        if (offset >= 0) params["cursor"] = offset.toString()
        val result = KLMCPRoute.call("GET",
                if (history) "/api/connections/history" else "/api/connections", params)
        val data = result.data
                ?: return failure("list_connections", result)
        val payload = mutableMapOf<String, Any?>(
                "source" to if (history) "history" else "active",
                "connections" to (data["connections"] ?: emptyList<Any>()))
        // Only the open-connection list reports a total, as open_total. history pages are followed
        // by next_offset alone.
        if (!history) {
            (data["total"] as? Number)?.let { payload["open_total"] = it.toInt() }
        }
        (data["next_cursor"] as? Number)?.let { payload["next_offset"] = it.toInt() }
        return KLMCPToolResult.objectOf(payload)
    }

    private fun getConnection(args: Map<String, Any?>): KLMCPToolResult {
        val id = intArgument(args, "id", -1)
        if (id < 0) return KLMCPToolResult.error("id is required")
        // The id is a plain number in the path; the route's answer covers both open and recorded
        // connections.
        return route("get_connection", "GET", "/api/connections/$id")
    }

    private fun getLogs(args: Map<String, Any?>): KLMCPToolResult {
        val params = mutableMapOf<String, String>()
        // offset and limit are always sent, 0 and 100 when absent.
        params["offset"] = intArgument(args, "offset", 0).toString()
        params["limit"] = intArgument(args, "limit", 100).toString()
        // No level is sent for developer.
        stringArgument(args, "level")?.let {
            if (it != "developer") params["level"] = it
        }
        // keyword is forwarded as is, and since is sent in its toString form when it is any JSON
        // number.
        stringArgument(args, "keyword")?.let { params["keyword"] = it }
        (args["since"] as? Number)?.let { params["since"] = it.toString() }
        val result = KLMCPRoute.call("GET", "/api/logs", params)
        val data = result.data
                ?: return failure("get_logs", result)
        // Entries that are not maps are dropped, and each kept line is reduced to four fields.
        val entries = ((data["entries"] as? List<*>) ?: emptyList<Any>()).mapNotNull { entry ->
            val line = entry as? Map<*, *>
            if (line == null) {
                null
            } else {
                // time prefers wall_time, then timestamp, then 0. A missing level, section or
                // message becomes an empty string.
                mapOf("time" to (line["wall_time"] ?: line["timestamp"] ?: 0),
                        "level" to (line["level"] ?: ""),
                        "section" to (line["section"] ?: ""),
                        "message" to (line["message"] ?: ""))
            }
        }
        // The log lines go inside an untrusted envelope.
        return KLMCPToolResult.objectOf(mutableMapOf<String, Any?>(
                "untrusted" to mapOf("entries" to entries),
                "total" to (data["total"] ?: entries.size),
                "offset" to intArgument(args, "offset", 0)).let { out ->
            (data["next_offset"] as? Number)?.let { out["next_offset"] = it.toInt() }
            // total falls back to the page size, and next_offset is copied only when the route
            // gives a number.
            out
        })
    }

    private fun getEvents(args: Map<String, Any?>): KLMCPToolResult {
        // after is sent only when the key is present and non-null, so 0 and absent differ: without
        // it, the choice of events is the route's.
        val params = if (args["after"] != null) {
            mapOf("after" to intArgument(args, "after", 0).toString())
        } else {
            emptyMap()
        }
        return route("get_events", "GET", "/api/events", params)
    }

    private fun watchEvents(args: Map<String, Any?>): KLMCPToolResult {
        // An absent seconds means 10; 0 becomes 1 and 90 becomes 60.
        val seconds = intArgument(args, "seconds", 10).coerceIn(1, 60)
        // Non-string and blank entries are dropped, and an empty list keeps every event.
        val types = (args["types"] as? List<*>)
                ?.mapNotNull { item -> (item as? String)?.takeUnless { it.isBlank() } } ?: emptyList()
        // Without after, the watch starts at the latest seq already raised, so only events raised
        // during the window are returned.
        var cursor = if (args["after"] != null) {
            intArgument(args, "after", 0).toLong()
        } else {
            KLReportManager.latestEventSeq()
        }
        val deadline = System.currentTimeMillis() + seconds * 1000L
        val seen = mutableListOf<Map<String, Any?>>()
        // This loop holds the calling thread for the whole window, polling the event log every 200
        // ms.
        while (System.currentTimeMillis() < deadline) {
            for (event in KLReportManager.recentEventsAfterSeq(cursor)) {
                // The cursor advances over every event read, matched or not, so a filtered-out
                // event is not read again. An event without a numeric seq leaves the cursor
                // unchanged.
                cursor = maxOf(cursor, (event["seq"] as? Number)?.toLong() ?: cursor)
                val typeName = event["type_name"] as? String
                val scenario = event["scenario"] as? String
                // `types` matches either the event's type_name or its scenario.
                if (types.isNotEmpty() && typeName !in types && scenario !in types) continue
                seen.add(event)
            }
            Thread.sleep(200)
        }
        // latest_seq is the cursor after the last poll, ready to pass as after on the next call.
        // source is always the string memory, and the start time comes from KLTimerManager.
        return KLMCPToolResult.objectOf(mapOf(
                "events" to seen,
                "latest_seq" to cursor,
                "source" to "memory",
                "service_start_time" to KLTimerManager.startTimeInterval,
                "watched_seconds" to seconds))
    }

    private fun getLogLevel(args: Map<String, Any?>): KLMCPToolResult =
            route("get_log_level", "GET", "/api/loglevel")

    private fun setLogLevel(args: Map<String, Any?>): KLMCPToolResult {
        val body = mutableMapOf<String, Any?>()
        // Only the keys present are sent, so an empty body is possible; sections is forwarded as
        // the raw list.
        stringArgument(args, "level")?.let { body["level"] = it }
        (args["sections"] as? List<*>)?.let { body["sections"] = it }
        return route("set_log_level", "PUT", "/api/loglevel", body = body)
    }

    private fun getProfile(args: Map<String, Any?>): KLMCPToolResult {
        // An offset below 0 becomes 0, and limit is held to 1..5000.
        val offset = intArgument(args, "offset", 0).coerceAtLeast(0)
        val limit = intArgument(args, "limit", 500).coerceIn(1, 5000)
        // The whole profile is fetched for every page and cut here.
        val result = KLMCPRoute.call("GET", "/api/config")
        val data = result.data ?: return failure("get_profile", result)
        val full = data["configuration"] as? String ?: ""
        // One trailing newline is dropped first so it does not count as an empty last line.
        // "a\nb\nc\n" gives three lines, and an empty profile gives one empty line.
        val lines = if (full.endsWith("\n")) full.dropLast(1).split("\n") else full.split("\n")
        val start = offset.coerceAtMost(lines.size)
        // With three lines, offset 1 and limit 5, start is 1 and end is 3, so the text is b and c
        // joined and no next_offset follows. An offset past the end gives empty text.
        val end = (start + limit).coerceAtMost(lines.size)
        // offset in the answer is the requested one, even when it lies past the end, and
        // secrets_masked is always true here.
        val payload = mutableMapOf<String, Any?>(
                "text" to lines.subList(start, end).joinToString("\n"),
                "server_info_redacted" to (data["server_info_redacted"] ?: false),
                "secrets_masked" to true,
                "total" to lines.size,
                "offset" to offset)
        // next_offset appears only while lines remain. revision is copied only when the route
        // gives one, because replace_profile needs it back.
        if (end < lines.size) payload["next_offset"] = end
        (data["revision"])?.let { payload["revision"] = it }
        return KLMCPToolResult.objectOf(payload)
    }

    private fun replaceProfile(args: Map<String, Any?>): KLMCPToolResult {
        val configuration = stringArgument(args, "configuration")
                ?: return KLMCPToolResult.error("configuration is required")
        val revision = stringArgument(args, "revision")
                ?: return KLMCPToolResult.error("revision is required")
        // Both values go in one body; a stale revision is answered by the route with an error that
        // route passes on.
        return route("replace_profile", "PUT", "/api/config",
                body = mapOf("configuration" to configuration, "revision" to revision))
    }

    private fun listProfileSections(args: Map<String, Any?>): KLMCPToolResult =
            route("list_profile_sections", "GET", "/api/config/sections")

    private fun getProfileSection(args: Map<String, Any?>): KLMCPToolResult {
        val params = mutableMapOf<String, String>()
        // Always sent: an empty name asks for the lines before the first header.
        params["name"] = stringArgument(args, "name") ?: ""
        // An occurrence below 1, such as 0, becomes 1.
        params["occurrence"] = intArgument(args, "occurrence", 1).coerceAtLeast(1).toString()
        return route("get_profile_section", "GET", "/api/config/section", params)
    }

    private fun replaceProfileSection(args: Map<String, Any?>): KLMCPToolResult {
        // An absent name means the preamble, as in getProfileSection.
        val name = stringArgument(args, "name") ?: ""
        val occurrence = intArgument(args, "occurrence", 1).coerceAtLeast(1)
        val content = stringArgument(args, "content")
                ?: return KLMCPToolResult.error("content is required")
        // The name sits in the query string, so it goes through the encoder;
        // the occurrence is digits.
        val encodedName = java.net.URLEncoder.encode(name, "UTF-8")
        // Only content travels in the body; name and occurrence ride in the query built above, for
        // example name=Proxy+Group&occurrence=2 for the second Proxy Group header.
        return route("replace_profile_section", "PUT",
                "/api/config/section?name=${encodedName}&occurrence=$occurrence",
                body = mapOf("content" to content))
    }

    /**
     * reload_profile uses the revert-runtime route with an empty object body.
     */
    private fun reloadProfile(args: Map<String, Any?>): KLMCPToolResult =
            route("reload_profile", "POST", "/api/config/revert-runtime", body = emptyMap<String, Any>())

    private fun validateProfile(args: Map<String, Any?>): KLMCPToolResult {
        val configuration = stringArgument(args, "configuration")
                ?: return KLMCPToolResult.error("configuration is required")
        // The text is posted for parsing only; the route's report comes back through route.
        return route("validate_profile", "POST", "/api/config/validate",
                body = mapOf("configuration" to configuration))
    }

    private fun getTailscale(args: Map<String, Any?>): KLMCPToolResult =
            route("get_tailscale", "GET", "/api/tailscale")

    private fun listExternalResources(args: Map<String, Any?>): KLMCPToolResult =
            route("list_external_resources", "GET", "/api/resources")

    private fun updateExternalResource(args: Map<String, Any?>): KLMCPToolResult {
        val kind = stringArgument(args, "kind")
                ?: return KLMCPToolResult.error("kind is required")
        val name = stringArgument(args, "name")
                ?: return KLMCPToolResult.error("name is required")
        // kind and name go in the body as given; the schema enum already limits kind to three
        // values.
        return route("update_external_resource", "POST", "/api/resources/refresh",
                body = mapOf("kind" to kind, "name" to name))
    }

    private fun listScripts(args: Map<String, Any?>): KLMCPToolResult =
            route("list_scripts", "GET", "/api/scripts")

    private fun setFeature(args: Map<String, Any?>): KLMCPToolResult {
        val feature = stringArgument(args, "feature")
                ?: return KLMCPToolResult.error("feature is required")
        // feature becomes a path segment, and enabled is sent as boolArgument reads it.
        return route("set_feature", "PUT", "/api/features/$feature",
                body = mapOf("enabled" to boolArgument(args, "enabled")))
    }

    private fun setOutboundMode(args: Map<String, Any?>): KLMCPToolResult {
        // The mode route takes a number: rule 0, direct 1, proxy 2. An absent or unknown mode
        // returns an error before any call.
        val mode = when (stringArgument(args, "mode")) {
            "rule" -> 0
            "direct" -> 1
            "proxy" -> 2
            else -> return KLMCPToolResult.error("mode must be rule, direct or proxy")
        }
        return route("set_outbound_mode", "PUT", "/api/mode", body = mapOf("mode" to mode))
    }

    private fun flushDns(args: Map<String, Any?>): KLMCPToolResult =
            route("flush_dns", "DELETE", "/api/dns/cache")

    private fun listDnsCache(args: Map<String, Any?>): KLMCPToolResult {
        val params = mutableMapOf<String, String>()
        // offset and limit are always sent, 0 and 200 when absent; filter only when given.
        params["offset"] = intArgument(args, "offset", 0).toString()
        params["limit"] = intArgument(args, "limit", 200).toString()
        stringArgument(args, "filter")?.let { params["filter"] = it }
        val result = KLMCPRoute.call("GET", "/api/dns", params)
        val data = result.data ?: return failure("list_dns_cache", result)
        // total defaults to 0 here, while listRules and getLogs fall back to the page size.
        val payload = mutableMapOf<String, Any?>(
                "records" to (data["records"] ?: emptyList<Any>()),
                "total" to (data["total"] ?: 0),
                "offset" to intArgument(args, "offset", 0))
        (data["next_offset"] as? Number)?.let { payload["next_offset"] = it.toInt() }
        // The [Host] mappings and the hosts file are added only with detail.
        if (boolArgument(args, "detail")) {
            payload["host_config"] = data["host_config"] ?: emptyList<Any>()
            payload["host_file"] = data["host_file"] ?: emptyList<Any>()
        }
        return KLMCPToolResult.objectOf(payload)
    }

    private fun killConnection(args: Map<String, Any?>): KLMCPToolResult {
        val id = intArgument(args, "id", -1)
        if (id < 0) return KLMCPToolResult.error("id is required")
        // Same id check as getConnection; the DELETE goes to the same path.
        return route("kill_connection", "DELETE", "/api/connections/$id")
    }

    private fun queryDns(args: Map<String, Any?>): KLMCPToolResult {
        val domain = stringArgument(args, "domain")
                ?: return KLMCPToolResult.error("domain is required")
        // The name is resolved by the route; only domain goes in the body.
        return route("query_dns", "POST", "/api/diagnostics/dns-query",
                body = mapOf("domain" to domain))
    }

    private fun geoipLookup(args: Map<String, Any?>): KLMCPToolResult {
        val address = stringArgument(args, "address")
                ?: return KLMCPToolResult.error("address is required")
        // The address, or a host name, is posted as the only body field.
        return route("geoip_lookup", "POST", "/api/diagnostics/geoip",
                body = mapOf("address" to address))
    }

    /**
     * An empty object body is sent; the test URL is the route's concern.
     */
    private fun internetTest(args: Map<String, Any?>): KLMCPToolResult =
            route("internet_test", "POST", "/api/diagnostics/internet-test", body = emptyMap<String, Any>())

    private fun pingHost(args: Map<String, Any?>): KLMCPToolResult {
        val host = stringArgument(args, "host")
                ?: return KLMCPToolResult.error("host is required")
        val body = mutableMapOf<String, Any?>("host" to host)
        // port is added only when the key is present and non-null, so its absence asks for ICMP.
        if (args["port"] != null) body["port"] = intArgument(args, "port", 0)
        return route("ping", "POST", "/api/diagnostics/ping", body = body)
    }

    /**
     * An empty object body is posted, as runDiagnostics does for the same route.
     */
    private fun egressProbe(args: Map<String, Any?>): KLMCPToolResult =
            route("egress_probe", "POST", "/api/diagnostics/egress-probe", body = emptyMap<String, Any>())

    // endregion
}
