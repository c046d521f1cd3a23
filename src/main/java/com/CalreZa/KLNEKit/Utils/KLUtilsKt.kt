@file:JvmName("KLUtilsKt")

package com.CalreZa.KLNEKit.Utils

/**
 * toInt() sign-extends, so 0x80.toByte() and 0xFF gives 128, while a negative byte and -1 stays
 * negative.
 */
internal infix fun Byte.and(other: Byte): Int = this.toInt() and other.toInt()
/**
 * The shift is done on Int, so bits above 8 are kept rather than truncated.
 */
internal infix fun Byte.shl(bitCount: Byte): Int = this.toInt() shl bitCount.toInt()

internal infix fun Byte.and(other: Int): Int = this.toInt() and other
internal infix fun Byte.shl(bitCount: Int): Int = this.toInt() shl bitCount

internal infix fun Int.and(other: Byte): Int = this and other.toInt()
internal infix fun Int.shl(bitCount: Byte): Int = this shl bitCount.toInt()

internal fun bytesArrayOf(vararg elements: Int): ByteArray = KLUtils.byteFromInts(elements)

internal fun ByteArray.toHex(): String = KLUtils.bytesToHex(this).orEmpty()

/**
 * Odd length throws IllegalStateException; a non-hex pair throws NumberFormatException.
 */
internal fun String.decodeHex(): ByteArray =
    if (this.length % 2 != 0) error("Must have an even length")
    else this.chunked(2).map { Integer.parseInt(it, 16).toByte() }.toByteArray()

/**
 * Decodes a UUID string (hyphenated or compact 32-hex-char form) to its 16 bytes, so both forms
 * of the same UUID resolve to the same bytes. Any other string is hashed to a name-based UUID.
 */
internal fun String.decodeUUID(): ByteArray {
  // Every dash is dropped wherever it sits, so any dash layout of 32 hex chars decodes.
  val stripped = this.replace("-", "")
  // Already in a form we can decode directly (32 hex chars, canonical once dashes are removed).
  if (stripped.length == 32 && stripped.all { ch -> ch in '0'..'9' || ch in 'a'..'f' || ch in 'A'..'F' }) {
    return stripped.decodeHex()
  }
  // Otherwise treat it as a name and hash it deterministically (SHA-1) to a fixed 16-byte UUID.
  val digest = java.security.MessageDigest.getInstance("SHA-1")
  digest.update(ByteArray(16)) // all-zero namespace prefix
  digest.update(this.toByteArray(Charsets.UTF_8))
  var hash = digest.digest()
  // Stamp the version (5, name-based) and RFC 4122 variant bits.
  hash = hash.copyOf(16)
  // High nibble becomes 5. For example 0xAB becomes 0x5B.
  hash[6] = ((hash[6].toInt() and 0x0F) or 0x50).toByte()
  // Top two bits become 10. For example 0xFF becomes 0xBF.
  hash[8] = ((hash[8].toInt() and 0x3F) or 0x80).toByte()
  return hash
}

/**
 * Index of the first occurrence of [sequence] within [this] at or after [startIndex] (KMP search),
 * -1 for an empty [sequence], or null when not found or when [startIndex] is out of range.
 */
internal fun ByteArray.findFirst(sequence: ByteArray, startIndex: Int = 0): Int? {
  if (sequence.isEmpty()) return -1
  if (startIndex < 0 || startIndex > size || sequence.size > size - startIndex) return null
  // lps[i] is the length of the longest proper prefix of sequence[0..i] that is also its suffix.
  // For example "ABAB" gives [0,0,1,2].
  val lps = IntArray(sequence.size)
  var length = 0; var i = 1
  while (i < lps.size) {
    if (sequence[i] == sequence[length]) {
      length++
      lps[i] = length; i++
    } else {
      if (length > 0) {
        length = lps[length - 1]
      } else {
        lps[i] = 0; i++
      }
    }
  }
  var i_text = startIndex; var i_pat = 0
  while (i_text < size) {
    // On mismatch, fall back along lps instead of rescanning text, which keeps the search linear.
    while (i_pat > 0 && this[i_text] != sequence[i_pat]) {
      i_pat = lps[i_pat - 1]
    }
    if (this[i_text] == sequence[i_pat]) {
      i_pat++
    }
    if (i_pat == sequence.size) {
      // i_text is the last matched byte, so the match began size - 1 bytes earlier.
      return i_text - sequence.size + 1
    }
    i_text++
  }
  return null
}

/**
 * "cond then x" yields x when cond holds, otherwise null.
 */
internal infix fun <T> Boolean.then(value: T): T? = if (this) value else null
