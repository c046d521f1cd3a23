package com.calreza.chute.vpn

/** A command the local proxy service hands to [ProxyCommandProcessor]. */
enum class CoreCommand {
    CloseAllTunnel,
    ReloadConfiguration,
    CycleProxyMode,
    DescribeStatus,
    SwitchProxyMode,
}
