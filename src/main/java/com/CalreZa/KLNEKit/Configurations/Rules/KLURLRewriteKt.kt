@file:JvmName("KLURLRewriteKt")

package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * Matching ignores case, so "REJECT" and "Reject-IMG" are accepted too; any unknown keyword yields
 * null.
 */
internal fun kLURLRewriteTypeForKeyword(kind: String): KLURLRewriteType? {
    return when (kind.lowercase()) {
        "reject" -> KLURLRewriteType.Reject
        "reject-200" -> KLURLRewriteType.Reject200
        "reject-img" -> KLURLRewriteType.RejectImg
        "302" -> KLURLRewriteType.C302
        "307" -> KLURLRewriteType.C307
        "reject-tinygif" -> KLURLRewriteType.RejectTinyGif
        "reject-array" -> KLURLRewriteType.RejectArray
        "reject-dict" -> KLURLRewriteType.RejectDict
        "header" -> KLURLRewriteType.Header
        else -> null
    }
}

/**
 * Maps a `reject-*` keyword to its rewrite type, or null for an unknown one. `reject-video` is
 * approximated as `reject-200`; `reject-drop` and `reject-no-drop` both mean plain `reject`.
 */
internal fun kLURLRewriteRejectTypeForKeyword(kind: String): KLURLRewriteType? {
    // Unlike the general mapper, "302", "307" and "header" return null here, so only reject
    // keywords pass.
    return when (kind.lowercase()) {
        "reject" -> KLURLRewriteType.Reject

        "reject-200" -> KLURLRewriteType.Reject200

        "reject-img" -> KLURLRewriteType.RejectImg

        "reject-tinygif" -> KLURLRewriteType.RejectTinyGif

        "reject-array" -> KLURLRewriteType.RejectArray

        "reject-dict" -> KLURLRewriteType.RejectDict

        "reject-video" -> {
            // Notify-level message, written only when the file log level and log sections admit it.
            val level = KLLogLevel.Notify
            // The message is written only when Notify's priority does not exceed the file log
            // level and some log section is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "URLRewrite type reject-video approximated as reject-200" }, level)
            }
            // Reject200 is returned whether or not the message was logged.
            KLURLRewriteType.Reject200
        }
        "reject-drop", "reject-no-drop" -> KLURLRewriteType.Reject
        else -> null
    }
}
