/*
 * Builds netstat-style text tables from route records supplied by a replaceable provider. Each
 * formatting method fetches records through allRoutesWithType, which filters by address family. It
 * then passes them with its own column list to formatTable, which sizes every column and writes a
 * count line, a header row and one row per record through appendRow. The provider is shared
 * singleton state that is read on each call, and resetProvider restores the default.
 */
package com.CalreZa.KLNEKit.Network.RouteTable

object KLRouteTable {
    data class KLRouteColumn(
        val header: String,
        val value: (KLRouteRecord) -> String
    )

    /**
     * Assigning this changes the source for every later query, since each call reads it anew.
     */
    var provider: KLRouteTableProvider = defaultProvider()
    private const val TablePadding = 3

    private fun appendRow(
        builder: StringBuilder,
        items: List<String>,
        widths: List<Int>
    ) {
        items.forEachIndexed { index, s ->
            val w = widths[index]
            // Right-aligns each cell, and the widths already include the padding: a "Gateway"
            // column whose values are all shorter than the header is 10 wide, so the header gets 3
            // leading spaces.
            builder.append(s.padStart(w))
        }
        builder.append('\n')
    }

    private fun defaultProvider(): KLRouteTableProvider {
        return KLCommandRouteTableProvider()
    }

    fun resetProvider() {
        provider = defaultProvider()
    }

    fun allRoutesWithType(type: KLRouteTableIncludeType = KLRouteTableIncludeType.All): List<KLRouteRecord> {
        val routes = provider.allRoutes()
        return when (type) {
            // The All case returns the provider's list unfiltered.
            KLRouteTableIncludeType.All -> routes
            KLRouteTableIncludeType.IPv4 -> routes.filter { it.addressFamily == KLRouteAddressFamily.IPv4 }
            KLRouteTableIncludeType.IPv6 -> routes.filter { it.addressFamily == KLRouteAddressFamily.IPv6 }
        }
    }

    fun formatLessRouteTable(type: KLRouteTableIncludeType = KLRouteTableIncludeType.All): String {
        return formatLessRouteTableWithType(type)
    }

    fun formatLessRouteTableWithType(type: KLRouteTableIncludeType = KLRouteTableIncludeType.All): String {
        // Only family-filtered tables get a prefix.
        val title = when (type) {
            KLRouteTableIncludeType.All -> ""
            KLRouteTableIncludeType.IPv4 -> "Internet - "
            KLRouteTableIncludeType.IPv6 -> "Internet6 - "
        }
        val columns = listOf(
            KLRouteColumn("Destination") { it.destination },
            KLRouteColumn("Gateway") { it.gateway },
            KLRouteColumn("Flags") { it.flags },
            KLRouteColumn("Mtu") { it.mtu.toString() },
            KLRouteColumn("Netif") { it.netif }
        )
        return formatTable(title, allRoutesWithType(type), columns)
    }

    fun formatRouteTable(type: KLRouteTableIncludeType = KLRouteTableIncludeType.All): String {
        return formatRouteTableWithType(type)
    }

    fun formatRouteTableWithType(type: KLRouteTableIncludeType = KLRouteTableIncludeType.All): String {
        val title = ""
        val columns = listOf(
            KLRouteColumn("Destination") { it.destination },
            KLRouteColumn("Gateway") { it.gateway },
            KLRouteColumn("Flags") { it.flags },
            KLRouteColumn("Refs") { it.refs.toString() },
            KLRouteColumn("Use") { it.use.toString() },
            KLRouteColumn("Mtu") { it.mtu.toString() },
            KLRouteColumn("Netif") { it.netif },
            KLRouteColumn("Expire") { it.expire.toString() }
        )
        return formatTable(title, allRoutesWithType(type), columns)
    }

    private fun formatTable(title: String, items: List<KLRouteRecord>, columns: List<KLRouteColumn>): String {
        // Compute widths: max(headerLen, maxValueLen)+3
        val widths = columns.map { col ->
            val maxValueLen = items.maxOfOrNull { col.value(it).length } ?: 0
            val headerLen = col.header.length
            maxOf(headerLen, maxValueLen) + TablePadding
        }

        // The title is written directly before the count, giving for example "Internet - 4
        // records"; with All the line is just "4 records".
        val sb = StringBuilder(title).apply {
            append(items.size)
            append(" records\n")
        }

        appendRow(sb, columns.map { it.header }, widths)
        items.forEach { item ->
            appendRow(sb, columns.map { it.value(item) }, widths)
        }
        return sb.toString()
    }
}
