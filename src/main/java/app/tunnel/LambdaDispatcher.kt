/*
 * Packs many unrelated single-argument callbacks into one function type, selected by an integer
 * kind fixed at construction. The callbacks fall into a few groups. Some format values as text:
 * timing segments, report sections, routes, hex bytes and URL-encoded pairs. Some filter or map
 * network data: interfaces, addresses and host strings. Others draw into a scope using floats
 * packed two per Long, with x in the high 32 bits and y in the low 32 bits. No branch keeps state
 * between calls, so one instance can be reused for any number of elements.
 */
package app.tunnel

import android.net.LinkAddress
import android.net.RouteInfo
import app.license.BackgroundPainter
import app.license.Dimensions
import app.license.LicenseClient
import app.report.ReportSection
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import java.io.File
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URLEncoder
import java.util.Locale

/**
 * Single function object whose behaviour is picked by [kind]: each branch is one small
 * mapping, filtering, formatting or drawing callback.
 */
class LambdaDispatcher(val kind: Int) : (Any?) -> Any? {

    /**
     * This constructor fixes kind at 16, so an instance built from a LicenseClient always encodes
     * map entries as key=value pairs. The client itself is not kept.
     */
    constructor(client: LicenseClient) : this(16)

    /**
     * Every branch casts arg to its expected type first, so an argument of the wrong type throws
     * ClassCastException instead of returning null. Kinds below 0 or above 28 fall to the else
     * branch.
     */
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> return run { val segment = arg as TimingSegment
                "${segment.kind.label} ${formatSeconds(segment.seconds)}" }
            // Returns the element only when it is an mi.r_2 and null otherwise, which suits a
            // mapNotNull-style filter.
            1 -> return run { val element = arg as sh.f_2
                element as? mi.r_2 }
            2 -> return run { AmneziaConfig.parse(arg as String) }
            3 -> return run { val componentInfo = arg as File
                componentInfo.name }
            4 -> return run { val match = arg as MatchResult
                // getOrNull(1) is null when the pattern has no first group, leaving only the
                // marker. Given group 1 text "key=", the result is "key=<redacted>", so only group
                // 1 and the marker remain.
                val group = match.groupValues.getOrNull(1)
                (group ?: "") + "<redacted>" }
            5 -> return run { val section = arg as ReportSection
                // Builds the title line, then one "key: value" line per entry. trim drops the
                // final newline, so a section with no entries yields just its title.
                val lines = buildString {
                    append(section.title); append('\n')
                    for (option in section.entries) { append("${option.key}: ${option.value}"); append('\n') }
                }
                lines.trim() }
            // hostAddress is read through a nullable type, and the empty string keeps the result
            // non-null. Kinds 8 and 11 repeat this for their own argument types.
            6 -> return run { val address = arg as InetAddress
                address.hostAddress ?: "" }
            7 -> return run { val linkAddress = arg as LinkAddress
                linkAddress.toString() }
            8 -> return run { val byAddr = arg as InetAddress
                byAddr.hostAddress ?: "" }
            9 -> return run { val iface = arg as NetworkInterface
                // Keeps only interfaces that are up and not loopback. isUp can throw
                // SocketException, which reaches the caller.
                iface.isUp && !iface.isLoopback }
            10 -> return run { val iface = arg as NetworkInterface
                // Wraps the Enumeration lazily, so addresses are pulled only as the sequence is
                // consumed, which fits a flatMap over interfaces.
                iface.inetAddresses.iterator().asSequence() }
            11 -> return run { val inet4 = arg as Inet4Address
                inet4.hostAddress ?: "" }
            12 -> return run { val address = arg as String
                address.isNotBlank() && !address.startsWith("127.") }
            13 -> return run { val routeInfo = arg as RouteInfo
                val gw = routeInfo.gateway?.hostAddress?.let { " via $it" } ?: ""
                val iface = routeInfo.`interface`?.let { " dev $it" } ?: ""
                "${routeInfo.destination}$gw$iface" }
            14 -> return run { val reference = arg as WeakReference<*>
                KLNotificationCenter.checkReference(reference) }
            // Gives two lowercase hex digits per byte. Negative bytes are formatted unsigned, so
            // 10 gives "0a" and -1 gives "ff". Kind 17 is identical.
            15 -> return run { val arrayByte = arg as Byte
                "%02x".format(Locale.US, arrayByte) }
            16 -> return run { val entry = arg as Map.Entry<*, *>
                val key = entry.key as String
                val value = entry.value as String
                val charset = Charsets.UTF_8
                // Both parts are encoded as UTF-8 form data, so key "a b" with value "x&y" becomes
                // "a+b=x%26y". A non-String key or value throws at the cast above.
                val encodedKey = URLEncoder.encode(key, charset.name())
                val encodedValue = URLEncoder.encode(value, charset.name())
                "$encodedKey=$encodedValue" }
            17 -> return run { val int1 = arg as Byte
                "%02x".format(Locale.US, int1) }
            // This is the same two-digit hex as kinds 15 and 17, but with the default locale
            // instead of Locale.US. Kind 20 repeats it.
            18 -> return run { val numToHex = arg as Byte
                "%02x".format(numToHex) }
            19 -> return run { val throwable = arg as Throwable
                // Returns null when the throwable has no cause.
                throwable.cause }
            20 -> return run { val byte20 = arg as Byte
                "%02x".format(byte20) }
            21 -> return run { val placeable = arg as c2.w0_2
                placeable.d0() / 2 }
            22 -> return run { val scope = arg as e2.j0_2
                // Content first, then a rounded gradient border inset by half the stroke width
                scope.b()
                val strokeWidth = scope.W(1f)
                val base = n1.n_2.d_2
                val gradColors = listOf(n1.n_2(n1.n_2.b(base, 0.5f)), n1.n_2(n1.n_2.b(base, 0.08f)))
                val brush = h9.a0_2.o(gradColors, 0f, 0f, 14)
                val halfStroke = strokeWidth / 2
                // Packs two floats into one Long, with x bits in the high 32 and y bits in the low
                // 32. The code reads drawScope.e() back with this same layout. Here both halves
                // are halfStroke.
                val topLeft = (halfStroke.toRawBits().toLong() shl 32) or (halfStroke.toRawBits().toLong() and 0xffffffffL)
                val drawScope = scope.a
                // Width is read from the high half of drawScope.e() and height from the low half,
                // each minus one stroke width. Starting at half a stroke keeps the whole stroke
                // inside the bounds. For example, 100×40 with a stroke of 2 gives origin (1,1) and
                // size 98×38.
                val width = Float.fromBits((drawScope.e() shr 32).toInt()) - strokeWidth
                val height = Float.fromBits((drawScope.e() and 0xffffffffL).toInt()) - strokeWidth
                val borderSize = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
                // The radius is reduced by half a stroke to match the inset of the rectangle
                // above.
                val radius = scope.W(Dimensions.cornerRadius) - halfStroke
                p1.d.w0(scope, brush, topLeft, borderSize,
                    (radius.toRawBits().toLong() shl 32) or (radius.toRawBits().toLong() and 0xffffffffL),
                    p1.h_2(strokeWidth, 0f, 0, 0, 30), 208)
                Unit }
            // Ignores the argument after the cast and returns Unit. Kind 27 does the same for
            // n1.e0_2.
            23 -> return run { arg as m2.j
                Unit }
            24 -> return run { val scope = arg as p1.d
                BackgroundPainter.paint(scope)
                Unit }
            25 -> return run { val scope = arg as e2.j0_2
                // Vertical fade over the top 60% of the area, drawn behind the content
                val base = n1.n_2.d_2
                val screenColors = listOf(n1.n_2(n1.n_2.b(base, 0.32f)), n1.n_2(n1.n_2.b(base, 0f)))
                val drawScope = scope.a
                // The gradient runs from y 0 to 60% of the height, and the rectangle below covers
                // the same band from origin 0L. With a height of 200, both end at 120.
                val srcBrush = h9.a0_2.o(screenColors, 0f, Float.fromBits((drawScope.e() and 0xffffffffL).toInt()) * 0.6f, 8)
                val fadeWidth = Float.fromBits((drawScope.e() shr 32).toInt())
                val fadeHeight = Float.fromBits((drawScope.e() and 0xffffffffL).toInt()) * 0.6f
                p1.d.N(scope, srcBrush, 0L,
                    (fadeWidth.toRawBits().toLong() shl 32) or (fadeHeight.toRawBits().toLong() and 0xffffffffL),
                    0f, null, 122)
                // Then the content and a rounded border on top of it
                scope.b()
                val strokeWidth = scope.W(1f)
                val borderColor = n1.n_2.b(base, 0.45f)
                val halfStroke = strokeWidth / 2
                val topLeft = (halfStroke.toRawBits().toLong() shl 32) or (halfStroke.toRawBits().toLong() and 0xffffffffL)
                val width = Float.fromBits((drawScope.e() shr 32).toInt()) - strokeWidth
                val height = Float.fromBits((drawScope.e() and 0xffffffffL).toInt()) - strokeWidth
                val borderSize = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
                // Uses the same inset rule as kind 22, but with one colour instead of a brush and
                // with scope.W(11f) as the corner before half a stroke is subtracted.
                val radius = scope.W(11f) - halfStroke
                p1.d.v(scope, borderColor, topLeft, borderSize,
                    (radius.toRawBits().toLong() shl 32) or (radius.toRawBits().toLong() and 0xffffffffL),
                    p1.h_2(strokeWidth, 0f, 0, 0, 30), 224)
                Unit }
            26 -> return run { val scope = arg as p1.d
                // Translucent circle with a cross drawn through its centre
                val base = n1.n_2.d_2
                p1.d.L(scope, n1.n_2.b(base, 0.22f), 0f, 0L, null, 126)
                val armLength = scope.W(4f)
                val strokeWidth = scope.W(2f)
                // l0() is unpacked with the same high/low float layout. With centre (50,50) and
                // armLength 4, the strokes run (46,46)-(54,54) and (54,46)-(46,54), forming an X.
                val center = scope.l0()
                val centerXBits = (center shr 32).toInt()
                val centerYBits = (center and 0xffffffffL).toInt()
                val firstStartX = Float.fromBits(centerXBits) - armLength
                val firstStartY = Float.fromBits(centerYBits) - armLength
                val firstStart = (firstStartX.toRawBits().toLong() shl 32) or (firstStartY.toRawBits().toLong() and 0xffffffffL)
                val firstEndX = Float.fromBits(centerXBits) + armLength
                val firstEndY = Float.fromBits(centerYBits) + armLength
                p1.d.T(scope, base, firstStart,
                    (firstEndX.toRawBits().toLong() shl 32) or (firstEndY.toRawBits().toLong() and 0xffffffffL),
                    strokeWidth, 480)
                val secondStartX = Float.fromBits(centerXBits) + armLength
                val secondStartY = Float.fromBits(centerYBits) - armLength
                val secondStart = (secondStartX.toRawBits().toLong() shl 32) or (secondStartY.toRawBits().toLong() and 0xffffffffL)
                val secondEndX = Float.fromBits(centerXBits) - armLength
                val secondEndY = Float.fromBits(centerYBits) + armLength
                p1.d.T(scope, base, secondStart,
                    (secondEndX.toRawBits().toLong() shl 32) or (secondEndY.toRawBits().toLong() and 0xffffffffL),
                    strokeWidth, 480)
                Unit }
            27 -> return run { arg as n1.e0_2
                Unit }
            28 -> return run { val semantics = arg as m2.j
                // Kind 28 and the else branch make the identical call, so any unknown kind behaves
                // like 28.
                semantics.e(m2.r_2.h, Unit)
                Unit }
            else -> return run { val semantics = arg as m2.j
                semantics.e(m2.r_2.h, Unit)
                Unit }
        }
    }
}
