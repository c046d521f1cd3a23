/*
 * Holds one stored record: its id, JSON text, two status flags and lastTime.
 */
package com.CalreZa.KLNEKit.Manager

data class KLDBObject(
    val id: Long = 0L,
    val json: String = "",
    val complete: Boolean = false,
    val success: Boolean = false,
    val lastTime: Long = 0L,
)
