package app.editor

/**
 * 规则编辑使用的草稿对象。
 */
data class RuleEditorDraft(
    val type: String,
    val content: String,
    val direction: String,
    val comment: String,
    val forceRemoteDns: Boolean = false,
    val noResolve: Boolean = false,
    val updateInterval: String = "",
    val preMatching: Boolean = false,
    val extendedMatching: Boolean = false,
    val dnsFailed: Boolean = false,
    val notificationText: String = "",
    val notificationInterval: String = "",
    val preservedOptions: List<String> = emptyList()
) {
    /**
     * These lists are matched by exact, case-sensitive string. applyOptions accepts
     * force-remote-dns only when the draft type is in forceRemoteDnsTypes, and no-resolve only when
     * it is in noResolveTypes. supportedTypes has no "FINAL", yet parseLine can return a draft of that type.
     */
    companion object {
        // 规则编辑器支持的规则类型列表
        val supportedTypes = listOf(
            "DOMAIN", "DOMAIN-SUFFIX", "DOMAIN-KEYWORD", "IP-CIDR", "GEOIP",
            "USER-AGENT", "URL-REGEX", "PROCESS-NAME", "DEST-PORT", "SRC-IP",
            "IN-PORT", "RULE-SET", "DOMAIN-SET", "SRC-PORT",
            "DOMAIN-WILDCARD", "DOMAIN-REGEX", "PROCESS-PATH", "PROTOCOL",
            "IP-ASN", "SUBNET", "PROCESS-NAME-REGEX", "HOSTNAME-TYPE",
            "IN-TYPE", "IN-USER", "IN-NAME", "SCRIPT"
        )
        // 支持 force-remote-dns 选项的规则类型
        val forceRemoteDnsTypes = listOf(
            "DOMAIN",
            "DOMAIN-SUFFIX",
            "DOMAIN-KEYWORD",
            "DOMAIN-WILDCARD",
            "DOMAIN-REGEX",
            "USER-AGENT",
            "URL-REGEX",
            "PROCESS-NAME",
            "PROCESS-PATH",
            "PROCESS-NAME-REGEX"
        )
        // 支持 no-resolve 选项的规则类型
        val noResolveTypes = listOf("IP-CIDR", "GEOIP", "IP-ASN")
        // REJECT 家族的拒绝策略
        val rejectTargets = listOf(
            "REJECT",
            "REJECT-DROP",
            "REJECT-NO-DROP",
            "REJECT-TINYGIF",
            "REJECT-IMG",
            "REJECT-DICT",
            "REJECT-ARRAY",
            "REJECT-200",
            "REJECT-VIDEO"
        )
    }
}
