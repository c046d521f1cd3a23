/*
 * Maps license failures to localized strings and provides helpers to close and write to a
 * WriteChannel, which first cast the channel to BufferedWriteChannel.
 */
package app.util2

import android.content.Context
import app.channel.BufferedWriteChannel
import app.channel.WriteChannel
import app.license.ChuteLicenseException
import app.license.LicenseArgumentException
import app.license.LicenseErrorMessages
import app.license.LicenseReason
import com.calreza.chute.R

/**
 * Closes the sink with a null cause. Any WriteChannel that is not a BufferedWriteChannel makes the
 * cast throw ClassCastException.
 */
internal fun clearSink(sink: WriteChannel) {
    (sink as BufferedWriteChannel).close(null)
}

/**
 * Checks for a ChuteLicenseException first and uses its negated code as the index, so code -3
 * reads errorMessages[3]. A code of zero or above yields null there and falls through to the
 * LicenseArgumentException check. A null receiver or any other throwable returns null.
 */
internal fun Throwable?.getErrorMessage(context: Context): String? {
    return (this as? ChuteLicenseException)?.let {
        (if (it.code < 0) LicenseErrorMessages.errorMessages[-it.code] else null)
            ?.let { resId -> context.getString(resId) }
    } ?: (this as? LicenseArgumentException)?.reason?.let { reason ->
        context.getString(
            when (reason) {
                LicenseReason.BadKey,
                LicenseReason.Unknown,
                LicenseReason.Tampered -> R.string.lic_banner_invalid_message

                LicenseReason.Expired -> R.string.lic_banner_expired_message
                LicenseReason.NetworkRequired -> R.string.lic_banner_upgrade_message
                LicenseReason.ClockTampered -> R.string.lic_banner_clock_message
                LicenseReason.OtherDevice -> R.string.lic_notice_other_device_message
            }
        )
    }
}

/**
 * For example, with 10 bytes, if writeAvailable writes 6 and then 0, the loop stops at offset 6
 * and writeRemaining gets the last 4 bytes.
 */
internal suspend fun WriteChannel.writeFully(bytes: ByteArray) {
    var length = bytes.size
    val channel = this as BufferedWriteChannel
    var offset = 0
    while (length > 0) {
        val written = channel.writeAvailable(offset, length, bytes)
        if (written == 0) break
        offset += written
        length -= written
    }
    // Whatever could not be written without suspending is written here
    if (length != 0) {
        channel.writeRemaining(bytes, offset, length)
    }
}
