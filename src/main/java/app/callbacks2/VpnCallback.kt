package app.callbacks2

import android.net.ConnectivityManager
import android.util.Log
import app.lambdas.UnaryCallback
import c2.h0_2
import c2.k0_2
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.calreza.chute.vpn.ChuteVpnService
import shared.LogLevelMappings
import u0.i2
import ui.c_2
import ui.g_2
import java.net.InetSocketAddress

/**
 * Three-argument callback whose behaviour is chosen by [mode]: connection owner lookup,
 * error forwarding, fixed-size layout, lock/permit release and native log forwarding.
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
                // Returns the UID owning the connection, or Process.INVALID_UID (-1) when none is
                // found.
                val systemService = service.getSystemService("connectivity")
                return (systemService as ConnectivityManager).getConnectionOwnerUid(
                    protocol,
                    local,
                    remote
                )
            }

            1 -> {
                val callback: UnaryCallback = target as UnaryCallback
                val error: Throwable =
                    p1 as Throwable
                callback.invoke(error)
                return Unit
            }

            2 -> {
                val size: i2 =
                    target as i2
                val scope: k0_2 =
                    p1 as k0_2
                val measurable: h0_2 =
                    p2 as h0_2
                val width: Int =
                    scope.g0((size.value as b3.f_2).a)
                val height: Int =
                    scope.g0(6)
                // Sizes are checked before building exact constraints from them.
                if (!(height >= 0 && width >= 0)) {
                    b3.i.a("width and height must be >= 0")
                }
                val placeable =
                    measurable.t(b3.b_2.h(width, width, height, height))
                val placement =
                    UnaryCallback(1, placeable)
                return scope.O(
                    width,
                    height,
                    emptyMap(),
                    placement
                )
            }

            3 -> {
                val mutex: c_2 =
                    target as c_2
                // The field behind c_2.g is reset to null before f(null) runs.
                c_2.g.set(mutex, null)
                mutex.f(null)
                return Unit
            }

            4 -> {
                val semaphore: g_2 = target as g_2
                semaphore.b()
                return Unit
            }

            else -> {
                // Every mode other than 0 to 4 forwards a native log line.
                val message: String =
                    p1 as String
                val level: KLLogLevel =
                    p2 as KLLogLevel
                val section: KLLogSection =
                    p3 as KLLogSection
                // Map the library's log level onto an android.util.Log priority.
                val priority: Int
                // levelIndex maps the level's ordinal to a case number; any case outside 1..8
                // throws instead of logging.
                when (LogLevelMappings.levelIndex[level.ordinal]) {
                    // Values are android.util.Log priorities: 7 ASSERT, 5 WARN, 4 INFO, 2 VERBOSE,
                    // 3 DEBUG.
                    1 -> priority = 7
                    2 -> priority = 5
                    3, 4 -> priority = 4
                    5, 7 -> priority = 2
                    6, 8 -> priority = 3
                    else -> throw a7.k0_2(false, 12)
                }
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


    /**
     * The owner argument is not stored; this always builds mode 3 with the mutex as target.
     */
    constructor(
        mutex: c_2,
        owner: ui.b_2
    ) : this(
        3,
        mutex
    )

}
