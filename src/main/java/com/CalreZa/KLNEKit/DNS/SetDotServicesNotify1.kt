package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the DoT services.
 *
 * @property serviceList DoT service labels
 */
class SetDotServicesNotify1(
    private val serviceList: List<String>
) : () -> String {
    override fun invoke(): String {
        // Each label is bounded to 160 before joining. An empty list prints only "DoT: ".
        return "DoT: " + serviceList.joinToString(
            separator = ", ",
            transform = SetDotServicesBounded1
        )
    }
}
