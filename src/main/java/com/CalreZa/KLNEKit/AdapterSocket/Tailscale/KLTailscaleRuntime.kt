/*
 * Works out which platform the process runs on from JVM system properties and maps that platform
 * to an OS name string. getCurrentPlatform passes the live properties to detect, which is pure and
 * can be fed any strings directly; hostinfoOS then turns the detected value into its name.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.util.Locale

object KLTailscaleRuntime {
	fun getCurrentPlatform(): KLTailscaleRuntimePlatform {
		return detect(
			System.getProperty("os.name", ""),
			System.getProperty("java.vendor", ""),
			System.getProperty("java.vm.name", ""),
			System.getProperty("java.runtime.name", ""),
		)
	}

	/**
	 * Matching is case-insensitive on lowercased copies; empty or unrecognised inputs fall through
	 * to Other.
	 */
	fun detect(
		osName: String,
		javaVendor: String,
		vmName: String,
		runtimeName: String,
	): KLTailscaleRuntimePlatform {
		val os = osName.lowercase(Locale.ROOT)
		val vendor = javaVendor.lowercase(Locale.ROOT)
		val vm = vmName.lowercase(Locale.ROOT)
		val runtime = runtimeName.lowercase(Locale.ROOT)
		// Android markers are checked before the OS switch, so a runtime whose os.name also says
		// linux is still classified as Android.
		if (
			os.contains("android") ||
			vendor.contains("android") ||
			vm.contains("android") ||
			vm.contains("dalvik") ||
			runtime.contains("android")
		) {
			return KLTailscaleRuntimePlatform.Android
		}
		when {
			os.contains("tvos") -> return KLTailscaleRuntimePlatform.TvOS
			os.contains("iphone") || os.contains("ios") -> return KLTailscaleRuntimePlatform.IOS
			os.contains("mac") || os.contains("darwin") -> return KLTailscaleRuntimePlatform.MacOS
			os.contains("windows") -> return KLTailscaleRuntimePlatform.Windows
			os.contains("linux") -> return KLTailscaleRuntimePlatform.Linux
		}
		return KLTailscaleRuntimePlatform.Other
	}

	/**
	 * The when is exhaustive, so adding a platform value fails to compile until it gets a name
	 * here.
	 */
	fun hostinfoOS(platform: KLTailscaleRuntimePlatform): String =
		when (platform) {
			KLTailscaleRuntimePlatform.Android -> "android"
			KLTailscaleRuntimePlatform.IOS -> "iOS"
			KLTailscaleRuntimePlatform.TvOS -> "tvOS"
			KLTailscaleRuntimePlatform.MacOS -> "macOS"
			KLTailscaleRuntimePlatform.Linux -> "linux"
			KLTailscaleRuntimePlatform.Windows -> "windows"
			KLTailscaleRuntimePlatform.Other -> "other"
		}
}
