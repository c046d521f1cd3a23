package app.callbacks

import android.content.Context
import android.widget.Magnifier
import app.adapters.PolicyResultCallback
import app.callbacks2.ProxyBackgroundTask
import app.callbacks2.ServiceAction
import app.callbacks2.StateMapFlow
import app.callbacks2.VpnController
import app.callbacks2.VpnSnapshot
import app.chute.core.NetworkMonitor
import app.chute.core.NetworkStatusMonitor
import app.chute.core.ServiceStateWaiter
import app.diagnostics.NetworkAddressFinder
import app.http.ConfigApiClient
import app.license.LicenceService
import app.license.LicenseClient
import app.policy.PolicyTestRequest
import app.serial.Writer
import app.ui2.NoticeType
import app.util2.DnsConfigFactory
import app.util2.ManagedConfigMarker
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTester
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.SwitchedAction
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import f2.k1_2
import f2.r2_2
import g0.f1_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import pi.n0
import r0.z5_2
import u.r0_2
import kotlin.coroutines.coroutineContext

/** Coroutine body shared by several chute tasks; [kind] selects the body. */
class ChuteTask(
    val kind: Int,
    var state: Any?,
    var label: Int = 0,
) : suspend (Any?) -> Any? {

    /**
     * Each branch casts state to the type it needs, so a mismatched state throws
     * ClassCastException, and the branch's last expression is what invoke returns; p1 is read only
     * by kind 16.
     */
    override suspend fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            // Jump to the given row at offset 0, resetting cached layout data when the position changes.
            val listState = state as ScrollListState
            // In this branch label is used as the target row, not as a coroutine step.
            val row2 = label
            val position = listState.scrollPosition
            // The cached layout data is reset only when the current index or offset differs from
            // the target. For example, if the list is already at row 5, offset 0, and label is 5,
            // the reset is skipped.
            if (position.index.g() != row2 || position.offset.g() != 0) {
                val s2 = listState.layoutState
                s2.c()
                s2.b = null
            }
            // The position request runs whether or not the reset above happened.
            position.requestPosition(row2, 0)
            position.lastKey = null
            val popup2 = listState.remeasurer
            // remeasurer may be null, and then this step is skipped.
            if (popup2 != null) popup2.k()
            Unit
        }
        1 -> {
            // Suspend until the policy tester reports its result through the callback.
            val request = state as PolicyTestRequest
            // The coroutine stays suspended until PolicyResultCallback resumes the continuation it
            // was given, and invoke returns whatever value that resume carries. Cancelling the
            // caller cancels the wait.
            suspendCancellableCoroutine<Any?> { continuation ->
                KLPolicyTester.testPolicy(
                    request.policy, request.target, null, 12.0, PolicyResultCallback(9, continuation)
                )
            }
        }
        2 -> {
            var text = state as String
            ConfigApiClient("")
            // A configuration without a parsable managed marker fails here, before any request is
            // sent.
            val marker = ManagedConfigMarker.parseManagedConfigRef(text)
                ?: throw IllegalArgumentException("Configuration has no managed source marker")
            val client = ConfigApiClient(marker.endpoint)
            val token = marker.token
            // The prefix check is case-sensitive. The endpoint and token have already been taken
            // from the marker, so removing the line afterwards loses nothing.
            if (text.startsWith("#!MANAGED-CONFIG", false)) {
                // Drop the marker line before uploading.
                val lineEnd = text.indexOf('\n')
                // If there is no newline, the whole text is the marker line, so an empty body is
                // uploaded. For example, "#!MANAGED-CONFIG x\nabc" becomes "abc".
                text = if (lineEnd == -1) "" else text.substring(lineEnd + 1)
            }
            // The trimmed body is uploaded with the token taken from the marker.
            client.request("POST", "/up", text, token)
            Unit
        }
        3 -> {
            val service = state as ChuteLocalProxyService
            // The loop runs until the session closes. Each pass ends in awaitTick, which paces the
            // polling.
            while (!service.session.closed) {
                var changed = false
                if (service.trafficEnabled) {
                    val traffic = NetworkMonitor.trafficSnapshot()
                    // changed becomes true only when either speed is above zero. It stays false
                    // when traffic reporting is off.
                    changed = traffic.uploadSpeed > 0L || traffic.downloadSpeed > 0L
                    VpnController.updateTraffic(traffic)

                    // 更新 dns
                    val dns = service.dnsConfig
                    if (dns != null) {
                        val isWifi = NetworkMonitor.isWifiConnected()
                        if (isWifi != !dns.address.equals("127.0.0.1")) {
                            // A LAN address is looked up only on Wi-Fi; otherwise null is passed
                            // to the factory.
                            val lan = if (isWifi) NetworkAddressFinder.lanAddress() else null
                            val mgr = KLProxyServerManager.INSTANCE
                            val sp = mgr.socksPort()
                            val hp = mgr.httpPort()
                            val settings = service.settings
                            val host = settings.host()
                            val settings2 = service.settings
                            // The new config uses the proxy manager's current SOCKS and HTTP
                            // ports, so port changes are picked up on the next network switch.
                            service.dnsConfig = DnsConfigFactory.create(sp, hp, lan, host, settings2.options(), isWifi)
                            // The LAN callbacks fire only after dnsConfig has been replaced, so
                            // they see the new config.
                            if (isWifi) {
                                service.onLanAvailable()
                            } else {
                                service.onLanLost()
                            }
                        }
                    }

                    // The notification is refreshed only while traffic reporting is on, using the
                    // same snapshot sent to VpnController.
                    service.notificationManager.update(ServiceAction(service, 3), SwitchedAction(service, 5, traffic))
                }
                // When traffic reporting is off, false is passed on every pass.
                NetworkStatusMonitor.awaitTick(changed, false)
            }
            Unit
        }
        4 -> {
            val outer = VpnController.stateFlow
            // The controller's state flow is wrapped in StateMapFlow and then passed, together
            // with a ProxyBackgroundTask built from the given Context, to n0's helpers.
            val stream = n0.h(StateMapFlow(outer, 0))
            val k = ProxyBackgroundTask(state as Context, null)
            n0.g(stream, k)
            Unit
        }
        5 -> {
            val store = state as i0.g_2
            // coroutineScope suspends until the block and all its children finish.
            coroutineScope(androidx.lifecycle.p_2(store, null, 7))
            Unit
        }
        6 -> {
            val holder = state as f1_2
            val j = q.g0_2()
            val h = holder.a.a
            val accept = f6.l_2(j, 1, holder)
            // collect suspends until the flow completes, and its result becomes this branch's
            // result.
            h.collect(accept)
        }
        7 -> {
            val h = state as h5.a_2
            h.a.c()
        }
        8 -> {
            val follow = state as pi.t_2
            follow.b(qi.s_2.a)
            Unit
        }
        9 -> {
            val store = state as qb.c_2
            val data = store.c.a.data
            val items = n0.l(data)
            // An empty map is returned when the lookup yields null.
            if (items != null) items.a() else emptyMap<Any, Any>()
        }
        10 -> {
            val service = state as LicenceService
            val search = service.store.currentAccount()
            // With a blank token, no verification or network call happens and the stored snapshot
            // is returned directly.
            if (search.token.isBlank()) {
                service.store.snapshot()
            } else {
                val verified = LicenceService.verifyAccount(service, search)
                // The login post is sent only when verification returns an account, using its id
                // and password.
                if (verified != null) {
                    val client = service.client
                    LicenseClient.post(
                        client,
                        client.config.loginUrl,
                        mapOf("id" to verified.id, "pass" to verified.password),
                    )
                }
                // The snapshot is read after the post, so it reflects any change the post made to
                // the store.
                service.store.snapshot()
            }
        }
        11 -> {
            val ref = kotlin.jvm.internal.x_2()
            val holder = state as z5_2
            holder.q.a.collect(f6.l_2(ref, 8, holder))
        }
        12 -> {
            val popup = state as u.v_2
            val view = (e2.f_2.i(popup, k1_2.s) as r2_2).b()
            // kotlinx delay takes milliseconds, and the callback runs only after the wait
            // completes without cancellation.
            delay(view)
            // If no callback is set, the branch just returns after the delay.
            popup.L?.invoke()
            Unit
        }
        13 -> {
            val first = kotlin.jvm.internal.x_2()
            val second = kotlin.jvm.internal.x_2()
            val third = kotlin.jvm.internal.x_2()
            val popup = state as u.w_2
            // The three refs are created fresh on each invoke and shared by the single collector
            // for the whole collection.
            popup.q.a.collect(g0.y_2(first, second, third, popup, 2))
        }
        14 -> {
            val screen = state as u.a0_2
            j6.f_2.a(screen, null)
            Unit
        }
        15 -> {
            // Keep the magnifier in sync: update once per frame while shown, then wait for the next signal.
            val lens = state as r0_2
            lens.B?.g()
            // The loop has no exit condition. It ends only when the coroutine is cancelled or an
            // exception is thrown.
            while (true) {
                if (lens.w != null) {
                    u0.b_2.s(coroutineContext).p(d1.a_2(u.k_2.d))
                    val w = lens.w
                    // w is read again after the suspension because it may have been cleared while
                    // waiting.
                    if (w != null) {
                        (w.b as Magnifier).update()
                    }
                }
                lens.B?.g()
            }
        }
        16 -> {
            val layout = p1 as CoroutineScope
            // Here p1 is the scope, and the loop stops once that scope is no longer active.
            while (layout.coroutineContext.isActive) {
                u0.b_2.s(coroutineContext).p(w.d.d)
            }
            Unit
        }
        17 -> {
            val context = state as Writer
            // The branch suspends until the scope built around the writer's channel finishes.
            coroutineScope(qb.b_2(context.channel, null, 17))
        }
        18 -> {
            // Restart the service and wait up to 30 s for it to report back.
            val follow = state as AboutActivity
            VpnController.restart(follow)
            // withTimeoutOrNull returns null if the waiter does not finish within 30000 ms.
            val alive: VpnSnapshot? = withTimeoutOrNull(30000L, ServiceStateWaiter(2, null, 4))
            if (alive == null) {
                val string = follow.getString(R.string.set_service_mode_restart_timeout)
                follow.showNotice(string, NoticeType.FAIL)
            } else {
                // The service is reconnected only after a successful wait. On timeout, the user
                // sees a failure notice instead.
                VpnController.connect(follow, false)
            }
            Unit
        }
        else -> {
            // This branch covers every kind not matched above, including negative kinds. It passes
            // c to its own s function.
            val c = state as y1.f0_2
            c.s.invoke(c)
            Unit
        }
    }
}
