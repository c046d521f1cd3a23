/*
 * Builds STUN Binding requests and reads the mapped public address and port out of Binding success
 * responses. buildBindingRequest writes a 20-byte header, a SOFTWARE attribute holding the
 * signature and a FINGERPRINT attribute computed with the local CRC-32. parseResponse checks the
 * header, walks the attributes and decodes addresses through parseAddress, formatIPv4 and
 * formatIPv6. The shared SecureRandom only feeds transaction IDs; handing the request's ID to
 * parseResponse ties a response to that request.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.security.SecureRandom

object KLTailscaleSTUNClient {
	/**
	 * The fixed STUN magic cookie, written into every request header and required in every
	 * accepted response; its top 16 bits also unmask XOR-mapped ports.
	 */
	const val MAGIC_COOKIE = 0x2112A442
	private const val TYPE_BINDING_REQUEST = 0x0001
	private const val TYPE_BINDING_SUCCESS = 0x0101
	private const val ATTR_MAPPED_ADDRESS = 0x0001
	private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
	private const val ATTR_SOFTWARE = 0x8022
	private const val ATTR_FINGERPRINT = 0x8028
	private const val FINGERPRINT_XOR = 0x5354554EL
	private const val FAMILY_IPV4 = 0x01
	private const val FAMILY_IPV6 = 0x02
	/**
	 * Its length (8) is a multiple of 4, and no padding is written after it, so the request layout
	 * relies on that.
	 */
	private val signature = "tailnode".encodeToByteArray()
	private val secureRandom = SecureRandom()

	/**
	 * Twelve random bytes, the transaction ID size the header reserves at offsets 8 to 19.
	 */
	fun randomTransactionId(): ByteArray = ByteArray(12).also { secureRandom.nextBytes(it) }

	fun buildBindingRequest(transactionId: ByteArray = randomTransactionId()): ByteArray {
		require(transactionId.size == 12) { "transaction ID must be 12 bytes" }
		// SOFTWARE attribute (4 + value) plus FINGERPRINT attribute (8)
		val messageLength = signature.size + 12
		// 20 header bytes, 4 SOFTWARE header bytes, the signature, then 8 FINGERPRINT bytes: 40
		// bytes in total for the 8-byte signature.
		val data = ByteArray(signature.size + 32)
		data[0] = ((TYPE_BINDING_REQUEST ushr 8) and 0xFF).toByte()
		data[1] = (TYPE_BINDING_REQUEST and 0xFF).toByte()
		data[2] = ((messageLength ushr 8) and 0xFF).toByte()
		data[3] = (messageLength and 0xFF).toByte()
		data[4] = ((MAGIC_COOKIE ushr 24) and 0xFF).toByte()
		data[5] = ((MAGIC_COOKIE ushr 16) and 0xFF).toByte()
		data[6] = ((MAGIC_COOKIE ushr 8) and 0xFF).toByte()
		data[7] = (MAGIC_COOKIE and 0xFF).toByte()
		transactionId.copyInto(data, destinationOffset = 8)
		var position = 20
		data[position++] = ((ATTR_SOFTWARE ushr 8) and 0xFF).toByte()
		data[position++] = (ATTR_SOFTWARE and 0xFF).toByte()
		data[position++] = ((signature.size ushr 8) and 0xFF).toByte()
		data[position++] = (signature.size and 0xFF).toByte()
		signature.copyInto(data, destinationOffset = position)
		position += signature.size
		val fingerprintStart = 0
		// The CRC covers every byte written so far, including the header whose length field
		// already counts the fingerprint, so the fingerprint must be appended last.
		val fingerprint = (crc32(data, fingerprintStart, position).toLong() and 0xFFFFFFFFL) xor FINGERPRINT_XOR
		data[position++] = ((ATTR_FINGERPRINT ushr 8) and 0xFF).toByte()
		data[position++] = (ATTR_FINGERPRINT and 0xFF).toByte()
		data[position++] = 0
		data[position++] = 4
		data[position++] = ((fingerprint ushr 24) and 0xFF).toByte()
		data[position++] = ((fingerprint ushr 16) and 0xFF).toByte()
		data[position++] = ((fingerprint ushr 8) and 0xFF).toByte()
		data[position] = (fingerprint and 0xFF).toByte()
		return data
	}

	/**
	 * Returns null for a short buffer, a message type other than Binding success, a wrong cookie,
	 * a transaction ID mismatch, or when no usable address attribute is found.
	 */
	fun parseResponse(
		response: ByteArray,
		expectedTransactionId: ByteArray? = null,
	): KLTailscaleSTUNResult? {
		if (response.size < 20) return null
		if (response.readInt16(0) != TYPE_BINDING_SUCCESS) return null
		if (response.readInt32(4) != MAGIC_COOKIE.toLong()) return null
		if (expectedTransactionId != null) {
			for (index in 0 until 12) {
				if (response[8 + index] != expectedTransactionId[index]) return null
			}
		}
		// The declared length is capped at the bytes actually received, so a header claiming more
		// cannot push the loop past the buffer.
		val attributesLength = response.readInt16(2).coerceAtMost(response.size - 20)
		var position = 20
		val end = 20 + attributesLength
		var xorMapped: KLTailscaleSTUNResult? = null
		var mapped: KLTailscaleSTUNResult? = null
		while (position + 4 <= end) {
			val type = response.readInt16(position)
			position += 2
			val length = response.readInt16(position)
			position += 2
			// An attribute whose value runs past the buffer ends parsing; anything found before it
			// is still returned.
			if (position + length > response.size) break
			when (type) {
				ATTR_XOR_MAPPED_ADDRESS ->
					if (xorMapped == null) {
						xorMapped = parseAddress(response, position, length, xor = true, response, expectedTransactionId)
					}
				ATTR_MAPPED_ADDRESS ->
					if (mapped == null) {
						mapped = parseAddress(response, position, length, xor = false, response, expectedTransactionId)
					}
			}
			// attribute values are padded to a multiple of 4 bytes
			position += length + ((4 - (length % 4)) % 4)
		}
		// XOR-MAPPED-ADDRESS wins over MAPPED-ADDRESS when both are present.
		return xorMapped ?: mapped
	}

	private fun parseAddress(
		data: ByteArray,
		offset: Int,
		length: Int,
		xor: Boolean,
		fullResponse: ByteArray,
		expectedTransactionId: ByteArray?,
	): KLTailscaleSTUNResult? {
		// Eight bytes are the minimum for an IPv4 value: a reserved byte, the family, a 2-byte
		// port and 4 address bytes.
		if (length < 8) return null
		val family = data[offset + 1].toInt() and 0xFF
		var port = data.readInt16(offset + 2)
		// For example, wire port 0xA1A3 xor 0x2112 gives 0x80B1, which is 32945.
		if (xor) port = port xor 0x2112
		return when (family) {
			FAMILY_IPV4 -> {
				val address = data.copyOfRange(offset + 4, offset + 4 + 4)
				val xorKey = MAGIC_COOKIE.toBytes()
				// For example, wire bytes E1 BA A5 43 xor the cookie bytes 21 12 A4 42 give
				// 192.168.1.1.
				KLTailscaleSTUNResult(address = formatIPv4(if (xor) xorBytes(address, xorKey) else address), port = port)
			}
			FAMILY_IPV6 -> {
				if (length < 20) return null
				val address = data.copyOfRange(offset + 4, offset + 20)
				// magic cookie followed by the transaction ID
				val xorKey = ByteArray(16).also {
					MAGIC_COOKIE.toBytes().copyInto(it)
					// The transaction ID is taken from the response itself, so this decoding works
					// even when no expected ID was passed.
					fullResponse.copyInto(it, destinationOffset = 4, startIndex = 8, endIndex = 20)
				}
				KLTailscaleSTUNResult(
					address = formatIPv6(if (xor) xorBytes(address, xorKey) else address),
					port = port,
				)
			}
			else -> null
		}
	}

	private fun ByteArray.readInt16(offset: Int): Int =
		((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

	private fun ByteArray.readInt32(offset: Int): Long =
		((this[offset].toLong() and 0xFF) shl 24) or
			((this[offset + 1].toLong() and 0xFF) shl 16) or
			((this[offset + 2].toLong() and 0xFF) shl 8) or
			(this[offset + 3].toLong() and 0xFF)

	private fun Int.toBytes(): ByteArray =
		byteArrayOf(
			((this ushr 24) and 0xFF).toByte(),
			((this ushr 16) and 0xFF).toByte(),
			((this ushr 8) and 0xFF).toByte(),
			(this and 0xFF).toByte(),
		)

	private fun xorBytes(first: ByteArray, second: ByteArray): ByteArray =
		ByteArray(first.size) { index -> (first[index].toInt() xor second[index].toInt()).toByte() }

	/**
	 * Bitwise reflected CRC-32 with polynomial 0xEDB88320, starting from all ones and inverted at
	 * the end; the range is start inclusive, end exclusive.
	 */
	private fun crc32(data: ByteArray, start: Int, end: Int): Int {
		var crc = 0xFFFFFFFF.toInt()
		for (index in start until end) {
			crc = crc xor (data[index].toInt() and 0xFF)
			repeat(8) {
				// Negating the low bit gives either all ones or zero, so the polynomial is XORed
				// in only when the bit shifted out was 1.
				crc = (crc ushr 1) xor (0xEDB88320.toInt() and -(crc and 1))
			}
		}
		return crc.inv()
	}

	private fun formatIPv4(address: ByteArray): String =
		"${address[0].toInt() and 0xFF}.${address[1].toInt() and 0xFF}.${address[2].toInt() and 0xFF}.${address[3].toInt() and 0xFF}"

	private fun formatIPv6(address: ByteArray): String {
		// IPv4-mapped addresses are returned in dotted IPv4 form
		if (address.size == 16 && (0 until 10).all { address[it].toInt() == 0 } && address[10].toInt() == -1 && address[11].toInt() == -1) {
			return "${address[12].toInt() and 0xFF}.${address[13].toInt() and 0xFF}.${address[14].toInt() and 0xFF}.${address[15].toInt() and 0xFF}"
		}
		val segments = buildList {
			for (index in 0 until 16 step 2) {
				// Each pair of bytes becomes one lowercase hex group without leading zeros, so a
				// zero group reads exactly "0", which compressIPv6 relies on.
				add((((address[index].toInt() and 0xFF) shl 8) or (address[index + 1].toInt() and 0xFF)).toString(16))
			}
		}
		return compressIPv6(segments)
	}

	/**
	 * Replaces the longest run of "0" groups with "::"; on a tie the earliest run wins because
	 * only a strictly longer run replaces it.
	 */
	private fun compressIPv6(segments: List<String>): String {
		var bestStart = -1
		var bestLength = 0
		var start = -1
		var length = 0
		for (index in segments.indices) {
			if (segments[index] == "0") {
				if (start < 0) start = index
				length += 1
				if (length > bestLength) {
					bestStart = start
					bestLength = length
				}
			} else {
				start = -1
				length = 0
			}
		}
		// A single zero group is left as "0". For example, 2001, db8, 0, 0, 1, 0, 0, 0 gives a
		// best run at index 5 of length 3, so the result is "2001:db8:0:0:1::".
		if (bestLength < 2) return segments.joinToString(":")
		val prefix = segments.subList(0, bestStart).joinToString(":")
		val suffix = segments.subList(bestStart + bestLength, segments.size).joinToString(":")
		return when {
			prefix.isEmpty() && suffix.isEmpty() -> "::"
			prefix.isEmpty() -> "::$suffix"
			suffix.isEmpty() -> "$prefix::"
			else -> "$prefix::$suffix"
		}
	}

	data class KLTailscaleSTUNResult(
		val address: String,
		val port: Int,
	)
}
