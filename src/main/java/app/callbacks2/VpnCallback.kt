/*
 * Routes one untyped three-argument call to one of three behaviours fixed by mode. Target holds a
 * ChuteVpnService in mode 0 and a Throwable handler in mode 1, and is unused otherwise. Each
 * branch casts all its inputs before acting, so arguments of the wrong kind raise
 * ClassCastException first. Mode 0 returns an Int; the other branches return Unit.
 */
package app.callbacks2

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.calreza.chute.vpn.ChuteVpnService
import java.net.InetSocketAddress

/**
 * Three-argument callback whose behaviour is chosen by [mode]: connection owner lookup, error
 * forwarding and native log forwarding.
 */
class VpnCallback(
    val mode: Int,
    val target: Any?
) : (Any?, Any?, Any?) -> Any? {
    override operator fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? {
        when (mode) {
            0 -> {
                val service: ChuteVpnService =
                    target as ChuteVpnService
                val protocol: Int =
                    p1 as Int
                val local: InetSocketAddress =
                    p2 as InetSocketAddress
                val remote: InetSocketAddress =
                    p3 as InetSocketAddress
                val systemService = service.getSystemService(Context.CONNECTIVITY_SERVICE)
                // Asks the platform, through the service's own Context, for the UID owning the
                // connection with this protocol and address pair. Android returns
                // Process.INVALID_UID when nothing matches, and this call needs API level 29.
                return (systemService as ConnectivityManager).getConnectionOwnerUid(
                    protocol,
                    local,
                    remote
                )
            }

            1 -> {
                // Only the Function1 shape of target is checked at runtime; its Throwable
                // parameter type is erased.
                @Suppress("UNCHECKED_CAST")
                val callback = target as (Throwable) -> Unit
                val error: Throwable =
                    p1 as Throwable
                callback.invoke(error)
                return Unit
            }

            else -> {
                // Every mode other than 0 and 1 forwards a native log line.
                val message: String =
                    p1 as String
                val level: KLLogLevel =
                    p2 as KLLogLevel
                val section: KLLogSection =
                    p3 as KLLogSection
                // Map the library's log level onto an android.util.Log priority.
                val priority: Int = when (level) {
                    KLLogLevel.Fatal -> Log.ASSERT
                    KLLogLevel.Warning -> Log.WARN
                    KLLogLevel.Notify, KLLogLevel.Info -> Log.INFO
                    KLLogLevel.Verbose, KLLogLevel.Developing -> Log.VERBOSE
                    // Developer and None share DEBUG, so Developing logs at VERBOSE while
                    // Developer logs at DEBUG.
                    KLLogLevel.Developer, KLLogLevel.None -> Log.DEBUG
                }
                // The tag is KLNEKit. plus the section name, so a section named X logs under
                // KLNEKit.X and None logs under KLNEKit.Unknown.
                Log.println(
                    priority,
                    if (section == KLLogSection.None) "KLNEKit.Unknown"
                    else "KLNEKit." + section.name,
                    message
                )
                return Unit
            }
        }
    }

}
