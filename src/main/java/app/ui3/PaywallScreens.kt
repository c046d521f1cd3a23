/*
 * Compose license screens plus two standalone helpers: the products screen wraps the website
 * license group in a labeled section using the current Android context, and the helpers measure a
 * path's root prefix and copy a chain of buffer segments into one array.
 */
package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.ui.LicenseSettingsGroup2
import update.getStringRes
import com.calreza.chute.R
import java.io.EOFException
import java.io.File
import kh.d
import lh.b_2
import lh.c_2

@Composable
fun paywallScreen(
    show: Boolean,
    onDismiss: () -> Unit,
    onRestoreStore: () -> Unit,
    onActivateWithEmail: () -> Unit,
) {
    // Renders nothing.
}

@Composable
fun productsScreen(
    show: Boolean,
    s: String?,
    products: List<Any>,
    disabled: Boolean,
    onRetryProducts: () -> Unit,
    onPurchase: (Any) -> Unit,
    onRestoreStore: () -> Unit,
    onActivateWithEmail: () -> Unit,
    onOpenPurchaseFailed: () -> Unit,
) {
    val context = LocalContext.current
    LabeledContent(
        title = getStringRes(R.string.lic_group_website),
    ) {
        LicenseSettingsGroup2(
            disabled = disabled,
            context = context,
            onActivateWithEmail = onActivateWithEmail,
            onOpenPurchaseFailed = onOpenPurchaseFailed,
        )
    }
}

/**
 * Returns the length of the root prefix, with '/' as separator: "/a" gives 1, "//host/share/x"
 * gives 13 (through the share's trailing slash), "C:/x" gives 3, a separator-free "C:" gives its
 * whole length, and relative paths give 0.
 */
fun rootLength(path: String): Int {
    val slash = path.indexOf(File.separatorChar, startIndex = 0)
    if (slash == 0) {
        if (path.length > 1 && path[1] == File.separatorChar) {
            val next = path.indexOf(File.separatorChar, startIndex = 2)
            return if (next >= 0) {
                val end = path.indexOf(File.separatorChar, startIndex = next + 1)
                if (end >= 0) end + 1 else path.length
            } else {
                // A leading double separator with no further separator, such as "//host", counts
                // as a 1-character root.
                1
            }
        }
        return 1
    }
    if (slash > 0 && path[slash - 1] == ':') return slash + 1
    if (slash == -1 && path.contains(':')) return path.length
    return 0
}

fun readPacketBytes(packet: d): ByteArray {
    // The byte count is (d - c) + e, taken as a Long, so sizes above Int.MAX_VALUE are rejected
    // before allocating.
    val remaining = (packet.d - packet.c) + packet.e
    if (remaining > Int.MAX_VALUE) throw IllegalArgumentException("Unable to convert to a ByteArray: packet is too big")
    var size = remaining.toInt()
    if (size == 0) return c_2.a
    val bytes = ByteArray(size)
    var offset = 0
    var current: b_2? = packet.i(packet.g())
    while (current != null) {
        // Each segment gives at most the bytes still owed, so the last segment may be copied only
        // in part.
        val copyCount = minOf(size, current.c - current.b)
        try {
            readBytesInto(current, bytes, offset, copyCount)
        } catch (e: Throwable) {
            c_2.a(packet, current)
            throw e
        }
        size -= copyCount
        offset += copyCount
        if (size <= 0) {
            c_2.a(packet, current)
            break
        }
        current = if (current === packet) {
            if (packet.c == packet.d && packet.e == 0L) null else packet as b_2
        } else {
            packet.a(current)
        }
    }
    // Running out of segments with bytes still owed raises EOFException stating how many were
    // missing.
    if (size > 0) throw EOFException("Premature end of stream: expected $size bytes")
    return bytes
}
