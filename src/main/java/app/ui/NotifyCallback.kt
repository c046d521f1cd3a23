/*
 * Routes one-argument callbacks by an integer kind. Each instance pairs a fixed kind with a
 * captured target, and invoke casts that target and the incoming argument to the types its branch
 * expects before acting. Most branches forward to a static helper on a network, rule or record
 * class. Others format strings, read a preference, request the notification permission, or draw a
 * chart background, border and labels. Casts are not checked against kind, so a mismatched target
 * or argument fails with ClassCastException when the callback is invoked.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.util.Log
import chart.ChartColors
import chart.ChartDrawState
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSClient
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSSession
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLDBObject
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHJChannel
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHJSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListener
import com.CalreZa.KLNEKit.SSL.KLTUNTLSMiddler
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.TUN.KLTunTcpConnectionManager
import com.CalreZa.KLNEKit.TUN.KLTunTcpMetadata
import com.CalreZa.KLNEKit.TUN.TCP.KLTCPProxySocket
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.NotificationSettingsActivity
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import effects.EffectSubscription
import java.io.BufferedWriter
import java.lang.ref.WeakReference
import java.net.URLEncoder

/**
 * kind picks the branch for the instance's whole life, and target is cast differently per branch;
 * for kinds 9 and 10 it is a boxed Int or Long rather than an object receiver.
 */
class NotifyCallback(val kind: Int, val target: Any?) : Function1<Any?, Any?> {
    /**
     * Side-effect branches return Unit and the rest return their computed value; kinds 26 and 27
     * never cast line and accept any object.
     */
    override fun invoke(line: Any?): Any? = when (kind) {
        0 -> {
            (target as k9.o4).a(line as String, null)
            Unit
        }
        1 -> {
            val text = line as String
            // The key is the text after the first '='; with no '=' substringAfter returns the
            // whole text. After trimming, one pair of double quotes and then one pair of single
            // quotes is stripped, so group = "Proxy" looks up Proxy. A missing key yields null.
            val name = (target as Map<*, *>)[
                text.substringAfter('=', text).trim().removeSurrounding("\"").removeSurrounding("'", "'"),
            ]
            name as String?
        }
        2 -> {
            val context: Context = target as ConfigurationTextEditorActivity
            val rule = line as KLLine
            // Falls back to the generic configuration error string when the rule carries no
            // message, then formats that with the rule's line number.
            val error = rule.error ?: context.getString(R.string.editor_configuration_error)
            context.getString(R.string.editor_line_error, rule.lineNum, error)
        }
        3 -> {
            // Returns a new DisposeLambda over the subscription; nothing is disposed here.
            DisposeLambda(0, target as EffectSubscription)
        }
        4 -> {
            val activity = target as NotificationSettingsActivity
            // Only the enabling path can request permission: on API 33 or later, when the check
            // for POST_NOTIFICATIONS returns nonzero, the launcher is started and
            // updateNotifications is not called here; otherwise, and always when disabling,
            // notifications are updated at once.
            if (line as Boolean) {
                if (Build.VERSION.SDK_INT >= 33 &&
                    e9.ka_2.b(activity, "android.permission.POST_NOTIFICATIONS") != 0
                ) {
                    activity.permissionLauncher.a("android.permission.POST_NOTIFICATIONS", null)
                } else {
                    activity.updateNotifications()
                }
                Unit
            } else {
                activity.updateNotifications()
                Unit
            }
        }
        5 -> {
            val router = target as bj.m_2
            val index = line as Int
            // Joins e[index] and i(index).a() with a colon and space; an index outside the range
            // of e throws.
            router.e[index] + ": " + router.i(index).a()
        }
        // Kinds 6 to 17 only cast target and line to the helper's parameter types and return
        // whatever that helper returns.
        6 -> KLAnyTLSClient.handleSession(target as KLAnyTLSClient, line as KLAnyTLSSession)
        7 -> KLPolicy.matchPolicy(target as kotlin.jvm.internal.y_2, line as String)
        8 -> KLURLRewrite.rewriteMatch(target as KLURLRewrite, line as li.f_2)
        // target is passed as the first helper argument: here an Int, and for kind 10 a Long.
        9 -> KLRecordManager.mapRow(target as Int, line as Map<*, *>)
        10 -> KLRecordManager.matchRecord(target as Long, line as KLDBObject)
        11 -> KLRuleSetManager.writeLine(target as BufferedWriter, line as String)
        12 -> KLSSHJSession.handleChannel(target as KLSSHJSession, line as KLSSHJChannel)
        13 -> KLTCPListener.handleFailure(target as ni.m_2, line as Throwable)
        14 -> KLTUNTLSMiddler.handleStatus(target as KLTUNTLSMiddler, line as Int)
        15 -> KLTunProxySocket.handleData(target as KLTunProxySocket, line as ByteArray)
        16 -> KLTunTcpConnectionManager.handleConnection(target as KLTunTcpConnectionManager, line as KLTunTcpMetadata)
        17 -> KLTCPProxySocket.handleData(target as KLTCPProxySocket, line as ByteArray)
        18 -> {
            val canBeSaved = (target as d1.d).c
            // A null c makes this branch answer true; otherwise c.b decides.
            if (canBeSaved != null) canBeSaved.b(line) else true
        }
        19 -> {
            val observer = target as e1.a0_2
            // The lock on observer.g spans both the lazy row creation and the store.c call, so two
            // callers under this lock cannot both create a row.
            synchronized(observer.g) {
                val store = observer.i!!
                val bucket = store.b!!
                val token = store.d
                var row = store.c
                // The row is created once, saved in store.c and registered through store.f.m with
                // the bucket before first use; later calls reuse it. A null i or b throws
                // NullPointerException through the !! operator.
                if (row == null) {
                    row = q.c0_2()
                    store.c = row
                    store.f.m(bucket, row)
                }
                store.c(line, token, bucket, row)
            }
            Unit
        }
        20 -> {
            // Reads the int stored under selected_policy_group_index_ followed by the tag; for
            // example, tag Proxy reads selected_policy_group_index_Proxy. An absent key gives 0.
            val tag = line as String
            (target as ChuteLocalProxyService).settings.preferences.getInt("selected_policy_group_index_$tag", 0)
        }
        21 -> {
            val ex = line as n4.b_2
            // Logs the exception at warning level, then returns a new kc.e0_2 built from the
            // target's a.a(null) result.
            Log.w("FirebaseSessions", "CorruptionException in session data DataStore", ex)
            kc.e0_2((target as kc.f0_2).a.a(null), null, null)
        }
        22 -> {
            val entry = line as Map.Entry<*, *>
            val key = entry.key as String
            val value = entry.value as String
            val charset = Charsets.UTF_8
            // Both halves are percent-encoded as UTF-8, so key "a b" with value "x&y" becomes
            // a+b=x%26y. A non-String key or value throws ClassCastException.
            URLEncoder.encode(key, charset.name()) + "=" + URLEncoder.encode(value, charset.name())
        }
        23 -> {
            (target as l0.v_2).a().S(l0.u_2.a)
        }
        24 -> {
            (target as li.h_2).c(line as Int)
        }
        25 -> {
            KLNotificationCenter.matchesDelegate(target as KLNotificationDelegate, line as WeakReference<*>)
        }
        // Prints a placeholder for the collection itself instead of calling its own toString,
        // which would recurse; null prints as null.
        26 -> if (line === target) "(this Collection)" else line.toString()
        27 -> {
            val entry = line as Map.Entry<*, *>
            val key = entry.key
            val value = entry.value
            // Applies the same self-reference guard to both key and value; an entry whose value is
            // the map prints as key=(this Map).
            StringBuilder()
                .append(if (key === target) "(this Map)" else key.toString())
                .append('=')
                .append(if (value !== target) value.toString() else "(this Map)")
                .toString()
        }
        28 -> {
            // Paints a pill-shaped chart background. It draws a clipped three-stop gradient with a
            // darker top band, then an inset border, then the text labels.
            val chart = target as ChartDrawState
            val scope = line as p1.d
            val one = 1.0f
            val zero = 0.0f
            // scope.e() packs two floats into one Long, with width in the high 32 bits and height
            // in the low 32 bits.
            val height = Float.fromBits((scope.e() and 0xffffffffL).toInt())
            val two = 2f
            val radius = height / two
            // Packing the radius into both halves gives equal x and y corners; a height of 40
            // gives radius 20, so the short sides become half circles.
            val cornerRadius = (radius.toRawBits().toLong() shl 32) or (radius.toRawBits().toLong() and 0xffffffffL)
            val clip = n1.h_2.a()
            n1.b0_2.a(
                clip,
                e9.c7_2.a(
                    0.0f,
                    0.0f,
                    Float.fromBits((scope.e() shr 32).toInt()),
                    Float.fromBits((scope.e() and 0xffffffffL).toInt()),
                    cornerRadius,
                ),
            )
            // Clip to the rounded shape while painting the gradient fill and the top shade
            val drawContext = scope.V()
            // previousSize is handed back to q3.j.y exactly once on every exit from the clipped
            // section, including when an error is thrown.
            val previousSize = drawContext.w()
            drawContext.o().f()
            val background = try {
                ((drawContext.b as l.n_2).b as k9.s0_2).o().d(clip)
                // Stops run top to bottom, with the middle colour placed at 48% of the height.
                val stops = arrayOf(
                    Pair(zero, n1.n_2(ChartColors.gradientTop)),
                    Pair(0.48f, n1.n_2(ChartColors.gradientMiddle)),
                    Pair(one, n1.n_2(ChartColors.gradientBottom)),
                )
                val width = Float.fromBits((scope.e() shr 32).toInt())
                val fullHeight = Float.fromBits((scope.e() and 0xffffffffL).toInt())
                // The end point packs x 0 and y fullHeight, so the gradient runs straight down
                // from the origin.
                k9.c0_2.e(
                    stops,
                    0L,
                    (fullHeight.toRawBits().toLong() and 0xffffffffL) or (0.0f.toRawBits().toLong() shl 32),
                )
            } catch (error: Throwable) {
                // Hands back previousSize before rethrowing, so a failure while building the brush
                // still leaves drawContext with the captured value.
                q3.j.y(drawContext, previousSize)
                throw error
            }
            try {
                p1.d.L(scope, background, 0L, 0L, 0.0f, null, 126)
                // The shade covers the top 55% of the height, for example 22 of 40 units, fading
                // between black variants taken at 0.45 and 0.0.
                val shadeHeight = Float.fromBits((scope.e() and 0xffffffffL).toInt()) * 0.55f
                val black = n1.n_2.d_2
                val shadeStart = n1.n_2.b(black, 0.45f)
                val shadeEnd = n1.n_2.b(black, 0.0f)
                p1.d.L(
                    scope,
                    k9.c0_2.e(
                        arrayOf(Pair(zero, n1.n_2(shadeStart)), Pair(one, n1.n_2(shadeEnd))),
                        (0.0f.toRawBits().toLong() shl 32) or (0.0f.toRawBits().toLong() and 0xffffffffL),
                        (0.0f.toRawBits().toLong() shl 32) or (shadeHeight.toRawBits().toLong() and 0xffffffffL),
                    ),
                    0L,
                    (Float.fromBits((scope.e() shr 32).toInt()).toRawBits().toLong() shl 32) or
                        (shadeHeight.toRawBits().toLong() and 0xffffffffL),
                    0.0f,
                    null,
                    122,
                )
            } catch (error: Throwable) {
                q3.j.y(drawContext, previousSize)
                throw error
            }
            // This is the success-path hand-back; the border and labels below are drawn after the
            // clipped section ends.
            q3.j.y(drawContext, previousSize)
            val strokeWidth = scope.S(0.5f)
            val borderColor = ChartColors.border
            val halfStroke = strokeWidth / two
            // The stroke is inset by half its width so it stays inside the bounds. With stroke 1,
            // width 200 and height 40, the top-left is (0.5, 0.5), the size is 199 by 39 and the
            // corner radius is 19.5.
            val topLeft = (halfStroke.toRawBits().toLong() shl 32) or (halfStroke.toRawBits().toLong() and 0xffffffffL)
            val borderWidth = Float.fromBits((scope.e() shr 32).toInt()) - strokeWidth
            val borderHeight = Float.fromBits((scope.e() and 0xffffffffL).toInt()) - strokeWidth
            val borderSize = (borderWidth.toRawBits().toLong() shl 32) or (borderHeight.toRawBits().toLong() and 0xffffffffL)
            val borderRadius = Float.fromBits((scope.e() and 0xffffffffL).toInt()) / two - halfStroke
            p1.d.t(
                scope,
                borderColor,
                topLeft,
                borderSize,
                (borderRadius.toRawBits().toLong() and 0xffffffffL) or (borderRadius.toRawBits().toLong() shl 32),
                p1.h_2(strokeWidth, 0.0f, 0, 0, 30),
                224,
            )
            val canvas = scope.V().o()
            val labels = chart.labels
            val count = labels.size
            var index = 0
            // Each label must be a Pair of String text and a Number x; all labels share
            // chart.labelY and chart.labelPaint.
            while (index < count) {
                val item = labels[index]
                index++
                val label = item as Pair<*, *>
                val text = label.first as String
                val x = (label.second as Number).toFloat()
                n1.b_2.a(canvas).drawText(text, x, chart.labelY, chart.labelPaint)
            }
            Unit
        }
        else -> {
            (target as u0.v_2).y(line)
            // Any kind outside 0 to 28 hands line to target's y and returns Unit.
            Unit
        }
    }
}
