/*
 * Small network and size helpers: one walks the network interfaces for a LAN IPv4 address, and the
 * other turns a byte count into a number string and unit pair for display.
 */
package app.diagnostics

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /**
     * 获取本机局域网IPv4地址（排除回环）
     */
    fun getLocalIpAddress(): String? {
        // Any exception while enumerating interfaces yields null, as does finding no up,
        // non-loopback interface with a site-local IPv4 address.
        return runCatching {
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                ?.asSequence()
                ?.filter { ni -> ni.isUp && !ni.isLoopback }
                ?.flatMap { ni ->
                    ni.inetAddresses.toList().asSequence()
                }
                ?.filterIsInstance<Inet4Address>()
                ?.firstOrNull { !it.isLoopbackAddress && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
    }

    /**
     * 将字节数格式化为可读形式
     * @param bytes 字节数
     * @param withSpace 为 true 时零值显示为 "0" 和 "B"，数字不补宽；为 false 时零值显示为 "--"，数字补足 4 位宽
     * @return [数量字符串, 单位字符串]
     */
    @JvmStatic
    fun formatBytes(bytes: Long, withSpace: Boolean): List<String> {
        if (bytes == 0L) {
            return if (withSpace) listOf("0", "B") else listOf("--", "")
        }

        var value = bytes.toDouble()
        val units = listOf("B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
        var index = 0
        // Divides only while the value is strictly above 1024, so 1536 becomes 1.5 KB but exactly
        // 1024 stays 1024.0 B. The format uses the default locale's decimal separator.
        while (value > 1024.0) {
            value /= 1024.0
            index++
        }
        // 格式化数字：withSpace 为 true 时用 %.1f，否则用 %4.1f
        val numberStr = if (withSpace) {
            String.format("%.1f", value)
        } else {
            String.format("%4.1f", value)
        }
        return listOf(numberStr, units[index])
    }
}
