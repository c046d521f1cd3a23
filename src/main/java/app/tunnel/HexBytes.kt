/*
 * Wraps a byte array as a row whose text lists each byte value.
 */
package app.tunnel

import app.util2.MailItemRow
import java.util.Arrays

data class HexBytes(val bytes: ByteArray) : MailItemRow() {
    override fun toString(): String = "Hex(bytes=" + Arrays.toString(bytes) + ")"
}
