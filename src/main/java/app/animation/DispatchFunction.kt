/*
 * Turns one captured value and one call argument into a single-argument function, and an integer
 * selector chosen at construction picks what each call does. Most selectors cast both values and
 * pass them to a static routine of the captured value's type. The rest do the work in place: they
 * build list rows, format strings, append under a lock, read a preference, exclude an app from the
 * VPN, recover from corrupt session data or draw a badge. The selector and captured value never
 * change after construction, so an instance always runs the same branch, and a wrong argument type
 * fails with a ClassCastException at the cast.
 */
package app.animation

import android.net.VpnService
import android.util.Log

import app.callbacks.BlockCallable
import app.chute.core.TrafficBreakdown
import app.chute.license.ContextTransform
import app.chute.license.SessionState
import app.chute.license.SessionStore
import app.license.ProBadgeMetrics
import app.license.colorBrand
import app.license.drawGradientBackground
import app.state.StateStore
import app.ui4.ModifierDefaults
import app.ui4.ModifierSource
import app.util2.RectFactory

import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSClient
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSSession
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.Rules.JQFunctionDispatcher
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Control.MCP.KLMCPSecretMasker
import com.CalreZa.KLNEKit.Manager.KLDBObject
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLKwikQUICSocket
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHJChannel
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHJSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListener
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.SSL.KLTUNTLSMiddler
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.TUN.KLTunTcpConnectionManager
import com.CalreZa.KLNEKit.TUN.KLTunTcpMetadata
import com.CalreZa.KLNEKit.TUN.TCP.KLTCPProxySocket
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.calreza.chute.vpn.ChuteLocalProxyService

import buckets.Bucket
import buckets.DrawRestorer
import composable.ContentLambda
import concurrency.ListenerScope
import descriptors.ItemLabels
import drawing.CanvasScope
import drawing.StrokeStyle
import kotlin.jvm.internal.z_2
import matching.ConfigurationMatch
import matching.IndexLookup
import render.PaintFactory
import render.PathShapes
import render.TextPainterFactory
import state.ValidatorHolder
import surface.DrawingContext
import sync.CorruptionException
import vpnfilter.VpnAppFilter

import java.io.BufferedWriter
import java.lang.ref.WeakReference
import java.net.DatagramSocket
import java.net.URLEncoder

/**
 * Any selector outside 0 through 28 runs the badge-drawing branch, so a caller that wants the
 * badge may pass any unused number.
 */
class DispatchFunction : (Any?) -> Any? {
    /**
     * Chooses the branch in invoke; it is fixed for the lifetime of the instance.
     */
    val selector: Int
    /**
     * Each branch casts this to the one type it expects, so the value must match the selector it
     * was built with.
     */
    val captured: Any?

    constructor(selector: Int, captured: Any?) {
        this.selector = selector
        this.captured = captured
    }

    /**
     * Always selects branch 20 and keeps only the builder, so invoking the result tries to exclude
     * the package name it is given.
     */
    constructor(filter: VpnAppFilter, builder: VpnService.Builder) {
        this.selector = 20
        this.captured = builder
    }

    override fun invoke(p1: Any?): Any? {
        return when (selector) {
            // Adds one lazy-list item per breakdown row, keyed and typed per row, and then a
            // single footer item after all the rows.
            0 -> {
                val breakdown = captured as TrafficBreakdown
                val scope = p1 as BlockCallable
                val rows = breakdown.rows
                val keySelector = KeySelectorLambda(3)
                val size = rows.size
                val key = ItemKeyLambda(keySelector, 0, rows)
                val contentType = ItemTypeLambda(rows, 0)
                val content = OnboardingPage(rows, 0)
                scope.items(size, key, contentType, ContentLambda(-632812321, content, true))
                val footer = RejectionCounterMapper(breakdown, 0)
                BlockCallable.item(scope, ContentLambda(1792626623, footer, true), 3)
                Unit
            }
            1 -> {
                val labels = (captured as ItemLabels)
                val index = p1 as Int
                // The index must be valid for both the label list and itemAt; for example, tag
                // "Host" with entry text "a.com" yields "Host: a.com".
                val tag = labels.labels[index]
                val entry = labels.itemAt(index)
                "$tag: ${entry.text()}"
            }
            2 -> {
                (KLAnyTLSClient.releaseSession(captured as KLAnyTLSClient, p1 as KLAnyTLSSession))
            }
            3 -> {
                (KLPolicy.captureValue(captured as z_2<*>, p1 as String))
            }
            4 -> {
                (KLMCPSecretMasker.maskConfigurationMatch(captured as KLMCPSecretMasker, p1 as ConfigurationMatch))
            }
            5 -> {
                (KLRecordManager.matchesRecordMap(captured as Int, p1 as Map<*, *>))
            }
            6 -> {
                (KLRecordManager.matchesRecordObject(captured as Long, p1 as KLDBObject))
            }
            7 -> {
                (KLRuleManager.evaluateRule((captured as KLRule), (p1 as KLRuleManager.MatchState)))
            }
            8 -> {
                (KLRuleSetManager.writeLine(captured as BufferedWriter, p1 as String))
            }
            9 -> {
                (KLKwikQUICSocket.createSalamanderSocket(p1 as Int, captured as ByteArray))
            }
            10 -> {
                (KLSSHJSession.removeChannelAndTouchActivity(captured as KLSSHJSession, p1 as KLSSHJChannel))
            }
            11 -> {
                (KLTCPListener.handleAcceptFailure(captured as ListenerScope, p1 as Throwable))
            }
            12 -> {
                (KLUDPSocket.configureSocket(captured as DatagramSocket, p1 as Int))
            }
            13 -> {
                (KLTUNTLSMiddler.handleStatus(captured as KLTUNTLSMiddler, p1 as Int))
            }
            14 -> {
                (KLTunProxySocket.writeBytes(captured as KLTunProxySocket, (p1 as ByteArray)))
            }
            15 -> {
                (KLTunTcpConnectionManager.notifyTunSocketClosed(captured as KLTunTcpConnectionManager, p1 as KLTunTcpMetadata))
            }
            16 -> {
                (KLTCPProxySocket.writeClientBytes(captured as KLTCPProxySocket, p1 as ByteArray))
            }
            17 -> {
                val validator = (captured as ValidatorHolder).validator
                // With no validator present, every value is accepted and the branch returns true.
                if (validator != null) validator.validate(p1) else true
            }
            18 -> {
                val store = captured as StateStore
                // Reading the entry, creating its bucket and appending all happen under the store
                // lock, so two concurrent calls cannot both create a bucket for the same entry.
                synchronized(store.lock) {
                    // Both the entry and its key must already be set; either being null throws a
                    // NullPointerException here.
                    val entry = store.entry!!
                    val cid = entry.key!!
                    val seq = entry.index
                    var s = entry.bucket
                    // The bucket is created lazily on first use and stored both on the entry and
                    // in its map under the entry key, so later calls reuse the same bucket.
                    if (s == null) {
                        s = Bucket()
                        entry.bucket = s
                        entry.map[cid] = s
                    }
                    entry.append(p1, seq, cid, s)
                }
                Unit
            }
            19 -> {
                val id = p1 as String
                // The preference key is built from the id, so id "abc" reads
                // "selected_policy_group_index_abc", and 0 is returned when that key was never
                // stored.
                val default = (captured as ChuteLocalProxyService).settings.prefs.getInt("selected_policy_group_index_$id", 0)
                default
            }
            20 -> {
                val pkg = p1 as String
                val builder = captured as VpnService.Builder
                // addDisallowedApplication throws when, for example, the package is not installed;
                // runCatching turns that into a failed Result instead of aborting the caller.
                val result = kotlin.runCatching { builder.addDisallowedApplication(pkg) }
                result.exceptionOrNull()?.let {
                    Log.w("VpnAppFilter", "VPN app filter failed to disallow $pkg", it)
                }
                // Returns true only when the package was actually excluded, and false after
                // logging any failure.
                result.isSuccess
            }
            21 -> {
                val store = captured as SessionStore
                val ex = p1 as CorruptionException
                Log.w("FirebaseSessions", "CorruptionException in session data DataStore", ex)
                // Rebuilds the session state from a fresh dataStore read, with the other two
                // fields null, in place of the corrupt data.
                SessionState(store.dataStore.read(null), null, null)
            }
            22 -> {
                @Suppress("UNCHECKED_CAST")
                val (key, value) = p1 as Map.Entry<String, String>
                // Both parts are form-encoded in UTF-8, so key "a b" with value "x&y" becomes
                // "a+b=x%26y", ready to join with '&'.
                val encKey = URLEncoder.encode(key, Charsets.UTF_8.name())
                val encValue = URLEncoder.encode(value, Charsets.UTF_8.name())
                "$encKey=$encValue"
            }
            23 -> {
                (captured as JQFunctionDispatcher).invoke(p1)
                // The dispatcher runs only for its side effect and the original argument is passed
                // through unchanged.
                p1
            }
            24 -> {
                (captured as IndexLookup).lookup(p1 as Int)
            }
            25 -> {
                // The cast still throws if the argument is not a Float.
                p1 as Float
                (captured as ModifierSource).modifier().applyTo(ModifierDefaults.DEFAULT)
            }
            26 -> {
                // An element that is the collection itself prints as a placeholder instead of
                // calling its own toString, which would recurse without end.
                if (p1 === captured) "(this Collection)" else p1.toString()
            }
            27 -> {
                val map = captured
                val entry = p1 as Map.Entry<*, *>
                (if (entry.key === map) "(this Map)" else entry.key.toString()) +
                        '=' +
                        (if (entry.value === map) "(this Map)" else entry.value.toString())
            }
            28 -> {
                KLNotificationCenter.isStaleOrMatching(captured as KLNotificationDelegate, p1 as WeakReference<*>)
            }
            else -> {
                // Pill-shaped badge: gradient clipped to a rounded rect, a stroked outline, then the text labels.
                // Sizes, offsets and corner radii are two floats packed into one long (high word x, low word y).
                val metrics = captured as ProBadgeMetrics
                val scope = p1 as CanvasScope
                // The scope's size packs width in the high 32 bits and height in the low 32 bits,
                // so masking the low word recovers the height.
                val height = Float.fromBits((scope.packedSize() and 0xffffffffL).toInt())
                val two = 2f
                // Half the height as the corner radius makes the ends fully round; a 20 px tall
                // badge gets a 10 px radius.
                val cornerRadius = height / two
                // The same radius is packed into both halves, giving circular rather than
                // elliptical corners.
                val outerCorner = (cornerRadius.toRawBits().toLong() shl 32) or
                        (cornerRadius.toRawBits().toLong() and 0xffffffffL)
                val path = PaintFactory.create()
                PathShapes.applyRect(
                    path,
                    RectFactory.create(
                        0.0f,
                        0.0f,
                        Float.fromBits((scope.packedSize() shr 32).toInt()),
                        Float.fromBits((scope.packedSize() and 0xffffffffL).toInt()),
                        outerCorner
                    )
                )
                val context = scope.drawContext()
                val savedSize = context.currentSize()
                // The clip is applied only between this save and the restore, so the stroke and
                // labels drawn afterwards are not clipped.
                context.canvas().save()
                try {
                    ((context.transform as ContextTransform).context as DrawingContext).canvas().clipPath(path)
                    drawGradientBackground(scope)
                } finally {
                    // The restore runs in finally, so the clip and size are reset even if the
                    // gradient drawing throws.
                    DrawRestorer.restore(context, savedSize)
                }
                val strokePx = scope.toPx(0.5f)
                val color = colorBrand
                // The outline is inset by half its width so the stroke stays inside the bounds;
                // with a 1 px stroke on a 100 by 20 badge, it starts at (0.5, 0.5) and is 99 by
                // 19.
                val halfStroke = strokePx / two
                val topLeft = (halfStroke.toRawBits().toLong() shl 32) or
                        (halfStroke.toRawBits().toLong() and 0xffffffffL)
                val innerWidth = Float.fromBits((scope.packedSize() shr 32).toInt()) - strokePx
                val innerHeight = Float.fromBits((scope.packedSize() and 0xffffffffL).toInt()) - strokePx
                val innerSize = (innerWidth.toRawBits().toLong() shl 32) or
                        (innerHeight.toRawBits().toLong() and 0xffffffffL)
                // The inner radius is the outer radius minus half the stroke, 10 − 0.5 = 9.5 in
                // that example, so the outline follows the clipped gradient edge.
                val innerRadius = Float.fromBits((scope.packedSize() and 0xffffffffL).toInt()) / two - halfStroke
                val innerCorner = (innerRadius.toRawBits().toLong() shl 32) or
                        (innerRadius.toRawBits().toLong() and 0xffffffffL)
                CanvasScope.drawRoundRect(
                    scope,
                    color,
                    topLeft,
                    innerSize,
                    innerCorner,
                    StrokeStyle(strokePx, 0.0f, 0, 0, 30),
                    224
                )
                val canvas = scope.drawContext().canvas()
                // Each label is drawn at its paired horizontal position, and all labels share one
                // baseline and paint from the metrics.
                for ((name, w) in metrics.labels) {
                    TextPainterFactory.create(canvas).drawText(name, w, metrics.baselineY, metrics.paint)
                }
                Unit
            }
        }
    }
}
