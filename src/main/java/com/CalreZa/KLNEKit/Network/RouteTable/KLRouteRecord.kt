package com.CalreZa.KLNEKit.Network.RouteTable

/**
 * One route table entry normalized for route provider consumption.
 *
 * @property destination Destination address, CIDR block, or route shorthand.
 * @property gateway Gateway address or sentinel value.
 * @property flags Raw platform route flags.
 * @property refs Reference count when provided by the platform.
 * @property use Use count, metric, or equivalent platform value.
 * @property mtu Route MTU when provided by the platform.
 * @property netif Interface name associated with the route.
 * @property expire Expiration counter when provided by the platform.
 * @property addressFamily Address family represented by the route.
 */
data class KLRouteRecord(
	val destination: String,
	val gateway: String,
	val flags: String,
	val refs: Int = 0,
	val use: Int = 0,
	val mtu: Int = 0,
	val netif: String,
	val expire: Int = 0,
	val addressFamily: KLRouteAddressFamily = KLRouteAddressFamily.Unknown,
)
