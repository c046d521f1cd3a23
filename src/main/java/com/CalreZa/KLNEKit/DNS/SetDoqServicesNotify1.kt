package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the DoQ services.
 *
 * @property serviceList DoQ service labels
 */
class SetDoqServicesNotify1(
    private val serviceList: List<String>
) : () -> String {
    override fun invoke(): String {
        // Each label is bounded to 160 before joining. An empty list prints only "DoQ: ".
        return "DoQ: " + serviceList.joinToString(
            separator = ", ",
            transform = SetDoqServicesBounded1
        )
    }
}
