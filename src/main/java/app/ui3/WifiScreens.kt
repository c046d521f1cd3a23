/*
 * Builds the Wi-Fi sharing screen and small text helpers in Compose, plus a routine that copies
 * bytes from a read buffer into a ByteBuffer. WifiShareContent stacks a top bar, the address
 * group, the PIN group and, when present, the uploaded files in one scrolling column, with a
 * caption under each group. The address and PIN groups share the same onCopy callback. The text
 * helpers differ in color, size and padding, and CopyableRow adds a click target and a copy label.
 * readBufferContent checks the available length before touching dst, narrows dst for the copy,
 * then discards the copied bytes from the source.
 */
package app.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.ComposeContentLambda2
import app.ui.DefaultStyleHolder
import app.ui.SettingsSections
import app.ui.WifiAddressListContent
import com.calreza.chute.R
import f2.LocalDensity
import lh.ByteReadBuffer
import q6.ByteBuffers
import q6.rememberScrollState
import q6.verticalScroll
import r0.ActionButton
import r0.ButtonComponents
import r0.LocalColorScheme
import t2.FontFamilies
import t2.TextDecorations
import update.UpdateUtils
import z.insetsPadding
import java.io.EOFException
import java.nio.ByteBuffer

object WifiScreens {

  @Composable
  fun WifiShareContent(
    port: Int,
    pin: String,
    addresses: List<*>,
    uploadedFiles: List<*>,
    onBack: () -> Unit,
    onCopy: () -> Unit,
  ) {
    // Read once and passed to both the address and the PIN groups.
    val density = LocalDensity.current
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(LocalColorScheme.colors.current.background)
    ) {
      Column(
        Modifier
          .fillMaxSize()
          .insetsPadding()
          .padding(horizontal = 8.dp)
          .verticalScroll(rememberScrollState(), true)
      ) {
        // Fixed 56dp top bar with the back button followed by the title in the accent font at
        // 24sp.
        Row(
          Modifier.fillMaxWidth().height(56.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          ButtonComponents.IconButton(onBack, null, false, null, DefaultStyleHolder.primaryInstance)
          ActionButton.Label(
            text = UpdateUtils.getStringRes(R.string.wifi_title),
            modifier = Modifier.padding(start = 4.dp),
            color = LocalColorScheme.colors.current.onBackground,
            fontSize = TextUnits.sp(24),
            fontFamily = FontFamilies.accent,
            fontStyle = null,
            fontWeight = 0L,
            textDecoration = null,
            lineHeight = 0L,
            maxLines = 0,
            multilinePlaceholder = false,
            overflow = 0,
            textAlign = 0,
            textIndent = null,
          )
        }
        Spacer(Modifier.height(12.dp))

        SettingsComponents.LabeledContent(null, null, DefaultStyleHolder.secondaryInstance)

        SettingsComponents.LabeledContent(
          label = UpdateUtils.getStringRes(R.string.wifi_group_url),
          secondaryStyle = null,
        ) {
          WifiAddressListContent(addresses, port, density, onCopy)
        }
        CaptionText(UpdateUtils.getStringRes(R.string.wifi_tap_to_copy))

        SettingsComponents.LabeledContent(
          label = UpdateUtils.getStringRes(R.string.wifi_group_pin),
          secondaryStyle = null,
        ) {
          SettingsSections(pin, density, onCopy, 5)
        }
        CaptionText(UpdateUtils.getStringRes(R.string.wifi_pin_footer))

        // The uploaded group and its caption appear only when the list is non-empty, while the URL
        // and PIN groups always show.
        if (uploadedFiles.isNotEmpty()) {
          SettingsComponents.LabeledContent(
            label = UpdateUtils.getStringRes(R.string.wifi_group_uploaded),
            secondaryStyle = null,
          ) {
            ComposeContentLambda2(4, uploadedFiles)
          }
          CaptionText(UpdateUtils.getStringRes(R.string.wifi_uploaded_footer))
        }
        Spacer(Modifier.height(24.dp))
      }
    }
  }

  @Composable
  fun CaptionText(str: String) {
    // A 12sp caption in the surface-variant color, indented 8dp to sit under a group.
    ActionButton.Label(
      text = str,
      modifier = Modifier.padding(horizontal = 8.dp),
      color = LocalColorScheme.colors.current.onSurfaceVariant,
      fontSize = TextUnits.sp(12),
      fontFamily = null,
      fontStyle = null,
      fontWeight = 0L,
      textDecoration = null,
      lineHeight = 0L,
      maxLines = 0,
      multilinePlaceholder = false,
      overflow = 0,
      textAlign = 0,
      textIndent = null,
    )
  }

  @Composable
  fun BodyText(str: String) {
    ActionButton.Label(
      text = str,
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
      color = LocalColorScheme.colors.current.onSurface,
      fontSize = TextUnits.sp(15),
      fontFamily = null,
      fontStyle = null,
      fontWeight = 0L,
      textDecoration = null,
      lineHeight = 0L,
      maxLines = 0,
      multilinePlaceholder = false,
      overflow = 0,
      textAlign = 0,
      textIndent = null,
    )
  }

  /**
   * The whole row is the click target, so tapping either the text or the copy label calls onCopy.
   */
  @Composable
  fun CopyableRow(text: String, onCopy: () -> Unit) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onCopy)
        .padding(horizontal = 16.dp, vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1 with fill true gives the text all the width the copy label leaves free.
      ActionButton.Label(
        text = text,
        modifier = Modifier.weight(1f, true),
        color = LocalColorScheme.colors.current.onSurface,
        fontSize = TextUnits.sp(15),
        fontFamily = null,
        fontStyle = TextDecorations.copyable,
        fontWeight = 0L,
        textDecoration = null,
        lineHeight = 0L,
        maxLines = 0,
        multilinePlaceholder = false,
        overflow = 0,
        textAlign = 0,
        textIndent = null,
      )
      ActionButton.Label(
        text = UpdateUtils.getStringRes(R.string.wifi_copy),
        modifier = null,
        color = LocalColorScheme.colors.current.primary,
        fontSize = TextUnits.sp(12),
        fontFamily = FontFamilies.accent,
        fontStyle = null,
        fontWeight = 0L,
        textDecoration = null,
        lineHeight = 0L,
        maxLines = 0,
        multilinePlaceholder = false,
        overflow = 0,
        textAlign = 0,
        textIndent = null,
      )
    }
  }

  @Throws(EOFException::class)
  fun readBufferContent(buffer: ByteReadBuffer, dst: ByteBuffer, length: Int) {
    val memory = buffer.memory
    val offset = buffer.readPosition
    // The available byte count is writePosition minus readPosition; for example, positions 10 and
    // 4 leave 6, so a length of 7 throws here before dst is touched.
    if (buffer.writePosition - offset < length) {
      throw EOFException("Not enough bytes to read a buffer content of size $length.")
    }
    // The caller's limit is saved and restored in finally, so dst gets its limit back even if the
    // copy throws.
    val limit = dst.limit()
    try {
      // Narrows dst to exactly length bytes past its position for the copy. If position plus
      // length exceeds dst's capacity, limit throws IllegalArgumentException before any copy
      // happens.
      dst.limit(dst.position() + length)
      ByteBuffers.copyInto(memory, dst, offset)
    } finally {
      dst.limit(limit)
    }
    // Called only after the copy returns, so a failed copy leaves the source buffer's bytes
    // undiscarded.
    buffer.discard(length)
  }

}
