package com.CalreZa.KLNEKit.DNS

/**
 * Log text for the DoH services.
 *
 * @property serviceList DoH service labels
 */
class SetDohServicesNotify1(
    private val serviceList: List<String>
) : () -> String {
    override fun invoke(): String {
        // Each URL is summarized before joining. An empty list prints only the "DoH: " prefix.
        return "DoH: " + serviceList.joinToString(
            separator = ", ",
            transform = SetDohServicesUrl1
        )
    }
}
