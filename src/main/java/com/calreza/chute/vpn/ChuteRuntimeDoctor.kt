package com.calreza.chute.vpn

import android.content.Context
import app.chute.core.ChuteCoreManager

/** Makes sure the engine has its directories before a service uses it. */
object ChuteRuntimeDoctor {
    fun ensureReady(context: Context) {
        ChuteCoreManager.start(context, "android")
    }

    fun ensureReadyBackground(context: Context) = ensureReady(context)

    fun ensureEssentialBackground(context: Context) = ensureReady(context)
}
