package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the DoH3 services.
 *
 * @property serviceList DoH3 service labels
 */
class SetDoh3ServicesNotify1(
    private val serviceList: List<String>
) : () -> String {
    override fun invoke(): String {
        // Each service label is redacted and bounded before joining. An empty list leaves only
        // "DoH3: ".
        return "DoH3: " + serviceList.joinToString(
            separator = ", ",
            transform = SetDoh3ServicesRedacted1
        )
    }
}
