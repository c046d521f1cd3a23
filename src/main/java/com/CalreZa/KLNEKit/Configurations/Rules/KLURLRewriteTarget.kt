package com.CalreZa.KLNEKit.Configurations.Rules

/**
 * The rewritten request destination; [destinationChanged] tells whether the rewrite moved it.
 */
class KLURLRewriteTarget(
    val absoluteURL: String,
    val host: String,
    val port: Int,
    val path: String,
    val isSSL: Boolean,
    val destinationChanged: Boolean,
)
