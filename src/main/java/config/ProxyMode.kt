package config

/** How the tunnel is offered: as the system VPN or as a local SOCKS/HTTP proxy. */
enum class ProxyMode { SYSTEM_VPN, LOCAL_PROXY }
