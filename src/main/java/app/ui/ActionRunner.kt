/*
 * A zero-argument function object that runs one of many actions, chosen by kind, on up to three
 * stored values. Kinds 0 to 6 are screen actions: language choice, the update panel, a name and
 * duration submit, closing the text editor, returning an automation option, and a toggle. Kind 7
 * and above forward to static handlers of adapter, DNS, script, proxy and socket classes. The
 * general constructors take kind from the caller, so the caller must put values of the types that
 * kind's branch casts to into the right slots, or invoke throws ClassCastException.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.language.AppLanguage
import app.language.LocaleSettings
import update.UpdateInfo
import bf.AutomationOption
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSS2022AdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSRAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVMessAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLDirectUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMonoUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSUDPAdapter
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine
import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.calreza.chute.AboutActivity
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.automation.ChuteAutomationEditActivity

class ActionRunner : () -> Any? {
    /**
     * Kinds 1 and 2 come from their own constructors, and all other kinds from the general ones.
     * Any kind outside 0 to 28, negatives included, falls through to the policy UDP branch.
     */
    val kind: Int
    val second: Any?
    val first: Any?
    val third: Any?

    constructor(activity: AboutActivity, updateInfo: UpdateInfo, updatePanelOpen: u0.v0_2<*>) {
        kind = 1
        second = activity
        first = updateInfo
        third = updatePanelOpen
    }

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * The last two arguments are stored in the opposite slots from the Any? constructor: the
     * second argument goes to third. When both arguments are statically of type u0.v0_2, Kotlin
     * picks this more specific overload.
     */
    constructor(first: Any?, third: u0.v0_2<*>, second: u0.v0_2<*>, kind: Int) {
        this.kind = kind
        this.first = first
        this.third = third
        this.second = second
    }

    /**
     * The confirm check runs before the update, as kind 2 in invoke shows.
     */
    constructor(updatePanelOpen: u0.v0_2<*>, confirm: Function0<*>, performUpdate: Function0<*>) {
        kind = 2
        third = updatePanelOpen
        first = confirm
        second = performUpdate
    }

    // kind 决定执行哪一个动作
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        val third = this.third
        val second = this.second
        val first = this.first
        return when (kind) {
            0 -> {
                val language = first as AppLanguage
                val activity = second as AboutActivity
                val selectedLanguage = third as u0.v0_2<Any?>
                // The language is only applied when its tag differs from the stored one, so
                // picking the current language again does nothing; a null stored value always
                // differs.
                val current = selectedLanguage.value as String?
                val tag = language.tag
                if (current != tag) {
                    selectedLanguage.value = tag
                    LocaleSettings.applyLanguage(activity, tag)
                }
                Unit
            }
            1 -> {
                val activity = second as AboutActivity
                val updateInfo = first as UpdateInfo
                (third as u0.v0_2<Any?>).value = false
                // The update panel is closed before the download link is opened.
                AboutActivity.openDownloadUrl(activity, updateInfo.downloadUrl)
                Unit
            }
            2 -> {
                val updatePanelOpen = third as u0.v0_2<Any?>
                val confirm = first as () -> Boolean
                val performUpdate = second as () -> Any?
                updatePanelOpen.value = false
                // The panel is closed whatever confirm returns; performUpdate runs only when
                // confirm returns true.
                if (confirm.invoke()) {
                    performUpdate.invoke()
                }
                Unit
            }
            3 -> {
                val callback = first as (String, Int) -> Any?
                val nameText = third as u0.i2<*>
                val secondsText = second as u0.i2<*>
                // The name is trimmed, but the seconds text is not. So " 3600" parses to null and,
                // like "abc" or a blank value, becomes the default of 86400 (a day in seconds),
                // while "-5" passes through as -5.
                val name = (nameText.value as String).trim()
                val seconds = (secondsText.value as String).toIntOrNull()
                callback.invoke(name, seconds ?: 86400)
                Unit
            }
            4 -> {
                val activity: Activity = first as ConfigurationTextEditorActivity
                val updatedText = third as u0.v0_2<Any?>
                val saveScope = second as u0.v0_2<Any?>
                // Both states are cleared before the result is set and the screen closes.
                updatedText.value = null
                saveScope.value = null
                activity.setResult(Activity.RESULT_OK)
                activity.finishAfterTransition()
                Unit
            }
            5 -> {
                val option = first as AutomationOption
                val activity = second as ChuteAutomationEditActivity
                (third as u0.v0_2<Any?>).value = option
                // The chosen option's action string goes into the bundle under "chute.action".
                val bundle = Bundle().apply {
                    putString("chute.action", option.action)
                }
                // The result intent carries that bundle and a short text, the option's localized
                // label, under the intent extra keys used by automation hosts.
                val result = Intent().apply {
                    putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                    putExtra("com.twofortyfouram.locale.intent.extra.STRING_BLURB", activity.getString(option.labelRes))
                }
                // The chosen option is stored before returning RESULT_OK with the intent and
                // closing the screen.
                activity.setResult(Activity.RESULT_OK, result)
                activity.finish()
                Unit
            }
            6 -> {
                val pending = first as u0.i2<*>
                val onChange = second as (Boolean) -> Any?
                val current = third as u0.i2<*>
                // The toggle is ignored while pending is true. Otherwise onChange gets the inverse
                // of current, so true becomes false.
                if (!(pending.value as Boolean)) {
                    onChange.invoke(!(current.value as Boolean))
                }
                Unit
            }
            // From here each kind forwards its three values to one static handler and returns that
            // handler's result. The argument order differs per kind: kind 8 takes the exception
            // first, kinds 9 and 10 take it last, and kinds 15 and 22 take the socket first.
            7 -> KLTailscaleAdapterFactory.attachUdpAdapter(
                first as KLTailscaleAdapterFactory,
                second as KLTailscaleEngine,
                third as KLTailscaleUDPAdapter
            )
            8 -> KLAdapterSocket.handleSocketError(first as Exception, second as KLTCPBaseSocket, third as KLAdapterSocket)
            9 -> KLSS2022AdapterSocket.handleSocketError(first as KLSS2022AdapterSocket, second as KLTCPBaseSocket, third as Exception)
            10 -> KLSSAdapterSocket.handleSocketError(first as KLSSAdapterSocket, second as KLTCPBaseSocket, third as Exception)
            11 -> KLSSRAdapterSocket.handleData(first as KLSSRAdapterSocket, second as ByteArray, third as Int)
            12 -> KLSSRAdapterSocket.handleSocketError(first as KLSSRAdapterSocket, second as KLTCPBaseSocket, third as Exception)
            13 -> KLVMessAdapterSocket.handleData(first as KLVMessAdapterSocket, second as ByteArray, third as Int)
            14 -> KLDirectUDPAdapter.handleSocketCreated(first as KLDirectUDPAdapter, second as String, third as KLUDPSocket)
            15 -> KLMonoUDPAdapter.handlePacket(first as KLUDPSocket, second as KLMonoUDPAdapter, third as ByteArray)
            // Kinds 16 and 22 cast the third value to Error, not Exception.
            16 -> KLSS2022UDPAdapter.handleSocketError(first as KLSS2022UDPAdapter, second as KLUDPSocket, third as Error)
            17 -> KLSSUDPAdapter.handlePacket(first as KLSSUDPAdapter, second as KLUDPSocket, third as ByteArray)
            18 -> KLSSUDPAdapter.handleWriteResult(first as KLSSUDPAdapter, second as Function0<*>, third as Int)
            19 -> KLDNSQUICServer.handleSocketError(first as KLDNSQUICServer, second as KLQUICSocket, third as Exception)
            20 -> KLDNSTLSServer.handleWriteResult(first as KLDNSTLSServer, second as KLTCPBaseSocket, third as Int)
            21 -> KLDNSTLSServer.handleData(first as KLDNSTLSServer, second as KLTCPBaseSocket, third as ByteArray)
            22 -> KLDNSUDPServer.handleSocketError(first as KLUDPSocket, second as KLDNSUDPServer, third as Error)
            23 -> KLSJSEngine.handleExecutionResult(first as KLSJSEngine, second as KLSJSEngine.Execution, third as String)
            24 -> KLHTTPProxySocket.handleLine(first as KLHTTPProxySocket, second as KLTCPBaseSocket, third as String)
            25 -> KLProxySocket.handleSocketError(first as KLTCPBaseSocket, second as Exception, third as KLProxySocket)
            26 -> KLMultiplexConnection.handleStreamUpdate(
                first as KLMultiplexConnection,
                second as kotlin.jvm.internal.u_2,
                third as kotlin.jvm.internal.y_2
            )
            27 -> KLMultiplexConnection.handleWriteResult(
                first as KLMultiplexConnection,
                second as kotlin.jvm.internal.u_2,
                third as Int
            )
            28 -> KLPolicyTCPSocket.handleData(first as KLPolicyTCPSocket, second as KLSocket, third as ByteArray)
            else -> KLPolicyUDPSocket.handleResolved(first as KLPolicyUDPSocket, second as String, third as String)
        }
    }
}
