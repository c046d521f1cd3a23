/*
 * Immutable pair of an active session count and a byte total.
 */
package com.CalreZa.KLNEKit.Controller

data class KLControllerResourceSnapshot(val activeSessions: Int, val residentRequestBytes: Long)
