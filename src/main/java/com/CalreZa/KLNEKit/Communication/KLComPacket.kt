package com.CalreZa.KLNEKit.Communication

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * One COM protocol packet. On the wire a frame is a 4-byte big-endian length followed by that many
 * bytes of UTF-8 JSON: {"id", "cmd", "code", "message", "data", "version"}. A reply keeps the id of
 * the command it answers; code 1 means success, 2 asks for the password, 777/888 are the heartbeat
 * and its answer, and negative codes are refusals.
 */
class KLComPacket(var id: Int = 0) {
    var cmd: Int = 0
    var code: Int = 1
    var message: String? = null
    var data: Map<String, Any?>? = null
    var version: Double = 1.0

    @Throws(KLComPacketFormatException::class)
    fun toData(): ByteArray {
        val json = JsonObject()
        json.addProperty("id", id)
        json.addProperty("cmd", cmd)
        json.addProperty("code", code)
        message?.let { json.addProperty("message", it) }
        json.addProperty("version", version)
        data?.let {
            json.add("data", runCatching { gson.toJsonTree(it) }.getOrElse { error ->
                throw KLComPacketFormatException("data of command $cmd is not JSON: ${error.message}")
            })
        }
        val body = json.toString().toByteArray(Charsets.UTF_8)
        if (body.size > MAXIMUM_FRAME_BYTES) {
            throw KLComPacketFormatException("packet of command $cmd is ${body.size} bytes, over $MAXIMUM_FRAME_BYTES")
        }
        return ByteBuffer.allocate(4 + body.size).putInt(body.size).put(body).array()
    }

    companion object {
        const val MAXIMUM_FRAME_BYTES = 16 * 1024 * 1024

        private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
        private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

        /** Decodes one frame body (without its length prefix); null when it is not a packet. */
        fun parse(bytes: ByteArray): KLComPacket? = runCatching {
            val json = JsonParser.parseString(bytes.toString(Charsets.UTF_8)).asJsonObject
            KLComPacket(json.get("id")?.takeIf { !it.isJsonNull }?.asInt ?: 0).apply {
                cmd = json.get("cmd")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                code = json.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: 1
                message = json.get("message")?.takeIf { !it.isJsonNull }?.asString
                version = json.get("version")?.takeIf { !it.isJsonNull }?.asDouble ?: 1.0
                data = json.get("data")?.takeIf { it.isJsonObject }?.let { gson.fromJson<Map<String, Any?>>(it, mapType) }
            }
        }.getOrNull()
    }
}

class KLComPacketFormatException(message: String) : java.io.IOException(message)

/**
 * Reads one frame body. Null at a clean end of stream before a frame starts; a frame whose length
 * is out of range or that ends early throws.
 */
fun InputStream.readComPacketBytes(): ByteArray? {
    val input = DataInputStream(this)
    val first = input.read()
    if (first < 0) return null
    val length = (first shl 24) or (input.readUnsignedByte() shl 16) or
        (input.readUnsignedByte() shl 8) or input.readUnsignedByte()
    if (length < 0 || length > KLComPacket.MAXIMUM_FRAME_BYTES) {
        throw KLComPacketFormatException("frame length $length is out of range")
    }
    val body = ByteArray(length)
    try {
        input.readFully(body)
    } catch (error: EOFException) {
        throw KLComPacketFormatException("the stream ended inside a frame")
    }
    return body
}
