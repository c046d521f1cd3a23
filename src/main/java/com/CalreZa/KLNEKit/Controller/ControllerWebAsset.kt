package com.CalreZa.KLNEKit.Controller

// A bundled controller-UI asset: its resource path plus the `Content-Type` it is served with.
internal data class ControllerWebAsset(
    val resourcePath: String,
    val contentType: String
)
