/*
 * Frees the memory behind a mapped buffer right away instead of waiting for garbage collection. It
 * tries Unsafe.invokeCleaner first and, if that lookup or call throws, the buffer's own
 * cleaner().clean(). It returns true only when one of the two ran.
 */
@file:JvmName("KLRuleFileReaderKt")

package com.CalreZa.KLNEKit.Utils

import java.nio.ByteBuffer
import java.nio.MappedByteBuffer

/**
 * 释放内存映射Buffer
 */
internal fun unmapMappedBuffer(buffer: MappedByteBuffer): Boolean {
    return try {
        val clazz = Class.forName("sun.misc.Unsafe")
        val f = clazz.getDeclaredField("theUnsafe")
        f.isAccessible = true
        val unsafe = f.get(null)
        val cleaner = clazz.getMethod("invokeCleaner", ByteBuffer::class.java)
        cleaner.invoke(unsafe, buffer)
        true
    } catch (_: Exception) {
        try {
            val cleaner = buffer.javaClass.getMethod("cleaner").invoke(buffer)
            if (cleaner != null) {
                cleaner.javaClass.getMethod("clean").invoke(cleaner)
                true
            } else false
        } catch (_: Exception) { false }
    }
}
