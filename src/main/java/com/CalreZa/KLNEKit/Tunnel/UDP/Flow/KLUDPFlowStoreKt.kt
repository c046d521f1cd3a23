/*
 * Reports an Android runtime when the runtime name contains "android" or the VM name contains
 * "dalvik" or "art".
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow

import java.util.Locale

internal fun isAndroidRuntime(): Boolean {
    val runtimeName = (System.getProperty("java.runtime.name") ?: "").lowercase(Locale.ROOT)
    val vmVersion = (System.getProperty("java.vm.name") ?: "").lowercase(Locale.ROOT)
    return runtimeName.contains("android") || vmVersion.contains("dalvik") || vmVersion.contains("art")
}
