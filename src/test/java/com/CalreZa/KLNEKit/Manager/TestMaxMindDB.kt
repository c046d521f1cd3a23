package com.CalreZa.KLNEKit.Manager

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress

/**
 * Writes a small MaxMind DB file (IPv4 search tree, 24-bit records) for the GEOIP and IP-ASN rule
 * tests: each entry maps an IPv4 prefix such as "203.0.113.0/24" to a record map.
 */
internal object TestMaxMindDB {

    private class Node {
        val children = arrayOfNulls<Any>(2)
    }

    fun write(file: File, databaseType: String, entries: List<Pair<String, Map<String, Any>>>) {
        val data = ByteArrayOutputStream()
        val root = Node()
        for ((prefix, record) in entries) {
            val offset = data.size()
            encode(data, record)
            val (address, length) = prefix.split('/').let { it[0] to it[1].toInt() }
            val bits = InetAddress.getByName(address).address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
            var node = root
            for (depth in 0 until length) {
                val bit = ((bits shr (31 - depth)) and 1L).toInt()
                if (depth == length - 1) {
                    node.children[bit] = offset
                } else {
                    node = (node.children[bit] as? Node) ?: Node().also { node.children[bit] = it }
                }
            }
        }
        val nodes = ArrayList<Node>()
        fun number(node: Node) {
            nodes += node
            node.children.forEach { if (it is Node) number(it) }
        }
        number(root)
        val count = nodes.size
        val out = ByteArrayOutputStream()
        for (node in nodes) {
            for (child in node.children) {
                val value = when (child) {
                    is Node -> nodes.indexOf(child)
                    is Int -> count + 16 + child
                    else -> count
                }
                out.write(byteArrayOf((value shr 16).toByte(), (value shr 8).toByte(), value.toByte()))
            }
        }
        out.write(ByteArray(16))
        out.write(data.toByteArray())
        out.write(byteArrayOf(0xAB.toByte(), 0xCD.toByte(), 0xEF.toByte()))
        out.write("MaxMind.com".toByteArray(Charsets.US_ASCII))
        encode(
            out,
            linkedMapOf(
                "node_count" to count.toLong(),
                "record_size" to 24,
                "ip_version" to 4,
                "database_type" to databaseType,
                "languages" to listOf("en"),
                "binary_format_major_version" to 2,
                "binary_format_minor_version" to 0,
                "build_epoch" to Epoch(System.currentTimeMillis() / 1000),
                "description" to mapOf("en" to "test"),
            ),
        )
        file.writeBytes(out.toByteArray())
    }

    private class Epoch(val seconds: Long)

    /** Int is written as uint16, Long as uint32, Epoch as uint64. */
    private fun encode(out: ByteArrayOutputStream, value: Any) {
        when (value) {
            is String -> {
                val bytes = value.toByteArray(Charsets.UTF_8)
                control(out, 2, bytes.size)
                out.write(bytes)
            }
            is Int -> unsigned(out, 5, value.toLong(), 2)
            is Long -> unsigned(out, 6, value, 4)
            is Epoch -> unsigned(out, 9, value.seconds, 8)
            is Map<*, *> -> {
                control(out, 7, value.size)
                for ((key, item) in value) {
                    encode(out, key as String)
                    encode(out, item!!)
                }
            }
            is List<*> -> {
                control(out, 11, value.size)
                value.forEach { encode(out, it!!) }
            }
            else -> error("unsupported ${value.javaClass}")
        }
    }

    private fun unsigned(out: ByteArrayOutputStream, type: Int, value: Long, maxBytes: Int) {
        var size = maxBytes
        while (size > 0 && (value shr ((size - 1) * 8)) == 0L) size--
        control(out, type, size)
        for (i in size - 1 downTo 0) out.write((value shr (i * 8)).toInt() and 0xFF)
    }

    /** Sizes from 29 to 284 take one extra byte after the control byte (and the extended type). */
    private fun control(out: ByteArrayOutputStream, type: Int, size: Int) {
        require(size < 285)
        val head = if (size < 29) size else 29
        if (type <= 7) {
            out.write((type shl 5) or head)
        } else {
            out.write(head)
            out.write(type - 7)
        }
        if (size >= 29) out.write(size - 29)
    }
}
