package com.CalreZa.KLNEKit.Utils

/**
 * Device type identified by its integer raw value; unknown raw values map to [None].
 * None=0, iOS=1, MacOS=2, MonoProxyiOS=3, tvOS=4, MonoProxyMacOS=5, MonoProxytvOS=6, Android=7, Desktop=8.
 */
internal enum class KLVerifyDeviceType(val rawValue: Int) {
    None(0), iOS(1), MacOS(2), MonoProxyiOS(3), tvOS(4),
    MonoProxyMacOS(5), MonoProxytvOS(6), Android(7), Desktop(8);

    companion object {
        /**
         * Linear scan over the entries. Unknown values such as 42 map to None, the same as 0.
         */
        fun fromRawValue(v: Int): KLVerifyDeviceType = entries.firstOrNull { it.rawValue == v } ?: None
    }
}
