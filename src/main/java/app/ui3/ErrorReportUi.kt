/*
 * Writes values into an android.os.Parcel as tagged, length-prefixed fields, and draws a Compose
 * screen that lists configuration error lines. Each field writer skips a null value entirely.
 * Otherwise it calls beginHeader, writes the payload with the matching Parcel call, then calls
 * finishHeader, which goes back and fills in the payload's byte length. The parcel's data position
 * is the only state these helpers share, so those three steps must run in that order on one
 * parcel. On the UI side, ErrorCard owns the layout, passes each KLLine to errorLine, and reports
 * taps back through its callbacks.
 */
package app.ui3

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.calreza.chute.R

/**
 * Packs two values into one int, with high in the upper 16 bits and low in the lower 16; for
 * example, low 3 and high 2 give 0x00020003, which is 131075.
 */
fun writeShortPair(parcel: android.os.Parcel, low: Int, high: Int) {
    parcel.writeInt((high shl 16) or low)
}

/**
 * Writes a two-int header and returns the position just after it, which finishHeader needs in
 * order to back-patch the length.
 */
fun beginHeader(parcel: android.os.Parcel, marker: Int): Int {
    parcel.writeInt(0xFFFF0000.toInt() or marker)
    // This 0 is a placeholder for the payload length and stays 0 unless finishHeader is later
    // called with the returned position.
    parcel.writeInt(0)
    return parcel.dataPosition()
}

/**
 * The payload length is the distance from start to the current position. It is written over the
 * placeholder four bytes before start, and then the position is restored so later writes append
 * after the payload.
 */
fun finishHeader(parcel: android.os.Parcel, start: Int) {
    val end = parcel.dataPosition()
    // Example: if start is 8 and a 20-byte payload leaves the position at 28, then 20 is written
    // at offset 4 and the position goes back to 28.
    parcel.setDataPosition(start - 4)
    parcel.writeInt(end - start)
    parcel.setDataPosition(end)
}

fun writeBundle(parcel: android.os.Parcel, marker: Int, value: Bundle?) {
    // A null value writes nothing at all, not even a header, so the field is simply absent; every
    // writer below follows this same rule.
    if (value == null) return
    val start = beginHeader(parcel, marker)
    parcel.writeBundle(value)
    finishHeader(parcel, start)
}

fun writeByteArray(parcel: android.os.Parcel, marker: Int, value: ByteArray?) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    parcel.writeByteArray(value)
    finishHeader(parcel, start)
}

/**
 * Writes the element count first, then each element through Parcel.writeByteArray; an empty array
 * produces a field holding only the count 0.
 */
fun writeByteArrayArray(parcel: android.os.Parcel, marker: Int, value: Array<ByteArray?>?) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    val size = value.size
    parcel.writeInt(size)
    var index = 0
    while (index < size) {
        parcel.writeByteArray(value[index])
        index++
    }
    finishHeader(parcel, start)
}

fun writeIBinder(parcel: android.os.Parcel, marker: Int, value: IBinder?) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    parcel.writeStrongBinder(value)
    finishHeader(parcel, start)
}

fun writeIntArray(parcel: android.os.Parcel, marker: Int, value: IntArray?) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    parcel.writeIntArray(value)
    finishHeader(parcel, start)
}

fun writeParcelable(parcel: android.os.Parcel, marker: Int, value: Parcelable?, flags: Int) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    value.writeToParcel(parcel, flags)
    finishHeader(parcel, start)
}

fun writeString(parcel: android.os.Parcel, marker: Int, value: String?) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    parcel.writeString(value)
    finishHeader(parcel, start)
}

fun writeStringArray(parcel: android.os.Parcel, marker: Int, value: Array<String>?) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    parcel.writeStringArray(value)
    finishHeader(parcel, start)
}

/**
 * Writes the count, then one entry per element. Each entry starts with an int: 0 for a null
 * element, or else the byte length of the element's content followed by that content.
 */
fun writeParcelableArray(parcel: android.os.Parcel, marker: Int, value: Array<Parcelable?>?, flags: Int) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    val size = value.size
    parcel.writeInt(size)
    var index = 0
    while (index < size) {
        val item = value[index]
        if (item == null) {
            parcel.writeInt(0)
        } else {
            val itemHeaderPos = parcel.dataPosition()
            // The 1 is only a placeholder and is overwritten below with the content length, so a
            // reader sees the length rather than the value 1.
            parcel.writeInt(1)
            val contentStart = parcel.dataPosition()
            item.writeToParcel(parcel, flags)
            val contentEnd = parcel.dataPosition()
            // Jumps back to the placeholder, stores contentEnd minus contentStart, then returns to
            // contentEnd so the next element follows this one. For example, content written from
            // 40 to 64 stores 24.
            parcel.setDataPosition(itemHeaderPos)
            parcel.writeInt(contentEnd - contentStart)
            parcel.setDataPosition(contentEnd)
        }
        index++
    }
    finishHeader(parcel, start)
}

/**
 * Uses the same entry layout as writeParcelableArray, but takes a List and has no flags parameter.
 */
fun writeParcelableList(parcel: android.os.Parcel, marker: Int, value: List<Parcelable?>?) {
    if (value == null) return
    val start = beginHeader(parcel, marker)
    val size = value.size
    parcel.writeInt(size)
    var index = 0
    while (index < size) {
        val item = value[index]
        if (item == null) {
            parcel.writeInt(0)
        } else {
            val itemHeaderPos = parcel.dataPosition()
            parcel.writeInt(1)
            val contentStart = parcel.dataPosition()
            // Elements are always written with flags 0 here.
            item.writeToParcel(parcel, 0)
            val contentEnd = parcel.dataPosition()
            parcel.setDataPosition(itemHeaderPos)
            parcel.writeInt(contentEnd - contentStart)
            parcel.setDataPosition(contentEnd)
        }
        index++
    }
    finishHeader(parcel, start)
}

@Composable
fun errorSubtitle() {
    Text(
        text = stringResource(R.string.cfg_error_report_subtitle),
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Builds a full-screen report with a top bar of copy and close actions above a scrolling list. The
 * list's first row holds the subtitle and summary, followed by one card per KLLine in list order.
 * Clicking a card calls dismiss with that line; this function never changes errorList itself.
 */
@Composable
fun ErrorCard(
    reportUrl: String,
    errorList: List<KLLine>,
    copyToClipboard: () -> Unit,
    dismiss: (KLLine) -> Unit,
    close: () -> Unit
) {
    // The copy button is enabled only while errorList has at least one entry, and both buttons use
    // weight 1f so they split the row width equally.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            // 按钮组
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 复制按钮
                TextButton(
                    onClick = copyToClipboard,
                    modifier = Modifier.weight(1f),
                    enabled = errorList.isNotEmpty()
                ) {
                    Text(text = stringResource(R.string.cfg_error_report_copy))
                }
                // 关闭按钮
                TextButton(
                    onClick = close,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(text = stringResource(R.string.cfg_error_report_close))
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        // 错误列表
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 14.dp)
        ) {
            // 标题
            item {
                // The subtitle and summary share a single lazy item, so they scroll away together
                // with the list; the count shown is errorList.size.
                errorSubtitle()
                errorSummary(reportUrl, errorList.size)
            }
            // Each card gets its own click lambda that captures its line, and an 8dp spacer
            // follows every card, including the last one.
            items(errorList) { line ->
                errorLine(line) { dismiss(line) }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Renders one KLLine as a card: a severity badge and the line number on one row, then the error
 * message, then the original text. A null error is shown as empty text.
 */
@Composable
fun errorLine(line: KLLine, onClick: () -> Unit) {
    val cardShape = RoundedCornerShape(14.dp)
    // clip comes before background and clickable, so both the fill and the click feedback follow
    // the 14dp corners; the final padding sits inside the clickable area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), cardShape)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge shows the same fixed string for every line; only the text beside it
            // varies, using line.lineNum.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.error)
                    .padding(horizontal = 6.dp)
            ) {
                Text(
                    text = stringResource(R.string.cfg_error_report_severity_error),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onError
                )
            }

            Spacer(Modifier.width(8.dp))

            // 行号和位置信息
            Text(
                text = stringResource(R.string.cfg_error_report_line_number, line.lineNum),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        Spacer(Modifier.height(6.dp))

        // 错误消息
        Text(
          text = line.error ?: "",
          fontSize = 14.sp,
          color = MaterialTheme.colorScheme.onSurface
        )

        // The original text, together with its 4dp gap, appears only when oriString is non-null
        // and contains a non-whitespace character; otherwise the card ends after the error
        // message.
        line.oriString?.let { code ->
            if (!code.isBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                  text = code,
                  fontSize = 12.sp,
                  fontFamily = FontFamily.Monospace,
                  color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Shows the error count through a formatted string resource, then reportUrl in small text capped
 * at two lines and ellipsized when longer.
 */
@Composable
fun errorSummary(reportUrl: String, errorCount: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    ) {
        Text(
          text = stringResource(R.string.cfg_error_report_error_count, errorCount),
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
          color = MaterialTheme.colorScheme.onSurface
        )

        Spacer(Modifier.height(4.dp))

        Text(
          text = reportUrl,
          fontSize = 11.sp,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          overflow = TextOverflow.Ellipsis,
          maxLines = 2
        )
    }
}
