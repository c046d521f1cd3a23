/*
 * Packs many small, unrelated lambdas into one Function1 whose behaviour is chosen by the integer
 * variant fixed at construction. Each branch casts its argument to the type it expects, so passing
 * the wrong type throws ClassCastException. Branches cover Compose transition specs, app and
 * document accessors, network interface filters, a daily usage cleanup on DataStore preferences,
 * and adapters into the KLNEKit socket helpers.
 */
package app.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.chute.core.PolicyOption
import app.diagnostics.AppInfo
import app.ui3.ActivityTransitions
import app.vpn.DailyUsageTracker
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSProtocol
import com.CalreZa.KLNEKit.AdapterSocket.KLMASQUEAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.MASQUE.KLMASQUEConnectionConfig
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopSession
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopping
import com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR.KLSSRProcessor
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMASQUEUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMonoUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLVLESSUDPStream
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.net.Inet4Address
import java.net.NetworkInterface
import remote.config.RemoteConfigurationDocument

internal class DispatchFunction(private val variant: Int) : Function1<Any?, Any?> {

    /**
     * The tracker is not stored; this constructor only selects the daily usage cleanup in variant
     * 14.
     */
    constructor(tracker: DailyUsageTracker) : this(14)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        val unit = Unit

        when (variant) {
            0 -> return ActivityTransitions.slideTransitionSpec((value as AnimatedContentTransitionScope<*>).targetState as Boolean)
            1 -> return (value as AppInfo).packageName
            2 -> return unit
            3 -> return (value as RemoteConfigurationDocument).path
            // Fade direction follows editor depth: moving from depth 1 to 2 passes true, and
            // returning to 1 passes false.
            4 -> return ActivityTransitions.fadeTransitionSpec(((value as AnimatedContentTransitionScope<*>).targetState as EditorPageTransitionState).depth > (value.initialState as EditorPageTransitionState).depth)
            // Keeps only interfaces that are up and not loopback.
            5 -> return (value as NetworkInterface).isUp && !value.isLoopback
            6 -> return (value as NetworkInterface).inetAddresses.iterator().asSequence()
            7 -> return (value as Inet4Address).hostAddress ?: ""
            8 -> return !(value as String).isBlank() && !value.startsWith("127.", false)
            9 -> return (value as KLTailscaleNodeSummary).nodeID
            // Marks the node as a heading, then returns Unit.
            10 -> { (value as SemanticsPropertyReceiver).heading(); return unit }
            // Passes true for every target screen except Screen.Main.
            11 -> return ActivityTransitions.fadeTransitionSpec((value as AnimatedContentTransitionScope<*>).targetState != Screen.Main)
            12 -> return (value as PolicyOption).name
            13 -> return (value as RemoteConfigurationDocument).path
            14 -> {
                // Keeps only set entries that contain today's stamp and stores how many remain.
                val editor = value as MutablePreferences
                val countKey = DailyUsageTracker.countKey
                var count = 0L
                // Only Set-valued entries are examined; other entries, including the stored count,
                // are left untouched.
                for (entry in editor.asMap().entries) {
                    if (entry.value is Set<*>) {
                        val key = entry.key as Preferences.Key<Set<String>>
                        val value = entry.value as Set<*>
                        val dateString = DailyUsageTracker.dayStamp(System.currentTimeMillis())
                        if (value.contains(dateString)) {
                            // A kept key is shrunk to today's stamp alone, so older stamps in that
                            // set are dropped.
                            editor[key] = setOf(dateString)
                            count += 1L
                            continue
                        }
                        editor.remove(key)
                    }
                }
                // With three set entries, two of which hold today's stamp, two keys remain and the
                // count is 2; with none, the count key itself is removed.
                if (count == 0L) editor.remove(countKey)
                else editor[countKey] = count
                return null
            }
            15 -> return value as Int
            // Integer division truncates toward zero: 10 gives -3, and 2 gives 0.
            16 -> return -(value as Int) / 3
            17 -> return -(value as Int) / 3
            // Variants 18 and 19 build WaveView instances that differ only in the constants
            // passed.
            18 -> return WaveView(value as Context, 2013265919L, 0.0f, 1.0f)
            19 -> return WaveView(value as Context, 1728053247L, 200.0f, 1.8f)
            20 -> return KLAnyTLSProtocol.formatByte(value as Byte)
            21 -> return KLMASQUEAdapterSocket.fromConnectionConfig(value as KLMASQUEConnectionConfig)
            22 -> return KLSS2022UDPHopSession.fromInt(value as Int)
            23 -> return KLSS2022UDPHopping.fromRange(value as ii.d)
            24 -> return KLSSRProcessor.formatByte(value as Byte)
            25 -> return KLMASQUEUDPAdapter.fromConnectionConfig(value as KLMASQUEConnectionConfig)
            26 -> return KLMonoUDPAdapter.formatByte(value as Byte)
            27 -> return KLSS2022UDPAdapter.formatByte(value as Byte)
            // Any variant outside 0 to 28 falls to the else branch, which requires a ByteArray.
            28 -> return KLVLESSUDPStream.fromSocketDelegate(value as KLTCPSocketDelegate)
            else -> return KLVLESSUDPStream.formatBytes(value as ByteArray)
        }
    }
}
