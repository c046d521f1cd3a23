/*
 * Describes one DNS record entry; detail fields default to "--" and entries are deletable by
 * default.
 */
package app.dashboard

data class RuntimeDnsRecord(
    val domain: String,
    val type: String,
    val value: String,
    val source: String,
    val sourceRes: Int? = null,
    val typeRes: Int? = null,
    val dnsServer: String = "--",
    val ttl: String = "--",
    val updatedAt: String = "--",
    val deletable: Boolean = true,
)
