package luminance

import androidx.datastore.preferences.protobuf.k_2
import c1.l_2
import u0.a_2
import u0.c_2
import u0.y1_2
import v0.i0_2

/// Common interface for reading a 2D grid of byte luminance data (grayscale).
///
/// The same class also carries an operation contract ([render], [createSnapshot]);
/// [mode] selects which behaviour [toString] uses.
abstract class LuminanceSource(width: Int, height: Int, mode: Int) {
  /**
   * Defaults mode to 1, so toString gives the class name unless mode is later set to 0.
   */
  constructor(width: Int = 0, height: Int = 0) : this(width, height, 1)

  /// @return The width of the bitmap.
  val width: Int = width

  /// @return The height of the bitmap.
  val height: Int = height

  /// @return Whether this subclass supports cropping.
  open fun isCropSupported(): Boolean {
    return false
  }

  open fun createSnapshot(
    buffer: k_2,
  ): a_2? {
    return null
  }

  /// @return ByteArray Array whose values are sourced directly from the luminance data.
  abstract val matrix: ByteArray

  /// Fetches one row of luminance data. Callers have to bitwise and with 0xff for each value.
  ///
  /// @param y The row to fetch, which must be in [0,getHeight())
  /// @param row An optional preallocated array. Always use the returned object.
  /// @return An array containing the luminance data.
  abstract fun getRow(y: Int, row: ByteArray?): ByteArray

  /// Runs this operation against the given buffer, target and state.
  abstract fun render(
    buffer: k_2,
    target: c_2,
    state: y1_2,
    frame: l_2,
    sink: i0_2,
  )

  /// Returns a version of this source rotated by 90 degrees counterclockwise.
  ///
  /// @throws UnsupportedOperationException unless a subclass supports rotation
  open fun rotateCounterClockwise(): LuminanceSource {
    throw UnsupportedOperationException("This luminance source does not support rotation by 90 degrees.")
  }

  /// Mode 0 renders the luminance data as text (darker pixels as '#', '+', '.', lightest as ' ');
  /// any other mode yields the class name.
  final override fun toString(): String {
    when (mode) {
      0 -> {
        val width = width
        var row = ByteArray(width)
        // One char per pixel plus one newline per row, so a 3x2 source reserves 3*2+2 = 8 chars.
        val result = StringBuilder(width * height + height)
        for (y in 0 until height) {
          // The returned array must be kept, since getRow may hand back a different array than the
          // one passed in; it is then reused for the next row.
          row = getRow(y, row)
          for (x in 0 until width) {
            // Kotlin bytes are signed, so masking with 0xff turns -1 into 255 and keeps the
            // thresholds below working on 0..255.
            val luminance = row[x].toInt() and 0xff
            val c: Char = when {
              // Four bands of 64: below 64 '#', below 128 '+', below 192 '.', and 192..255 a
              // space.
              luminance < 0x40 -> '#'
              luminance < 0x80 -> '+'
              luminance < 0xc0 -> '.'
              else -> ' '
            }
            result.append(c)
          }
          result.append('\n')
        }
        return result.toString()
      }

      else -> return this::class.simpleName ?: ""
    }
  }

  var mode: Int = mode

}
