/*
 * Picks a Content-Type for a file path from its extension, using a fixed table, and falls back to
 * application/octet-stream for unknown extensions. Text types in the table carry a utf-8 charset,
 * while binary types carry none.
 */
package com.CalreZa.KLNEKit.HTTPServer

object KLMimeType {
    private val mimeMap = mapOf(
        "html" to "text/html; charset=utf-8",
        "htm" to "text/html; charset=utf-8",
        "css" to "text/css; charset=utf-8",
        "js" to "application/javascript; charset=utf-8",
        "json" to "application/json; charset=utf-8",
        "xml" to "application/xml; charset=utf-8",
        "txt" to "text/plain; charset=utf-8",
        "csv" to "text/csv; charset=utf-8",
        "md" to "text/markdown; charset=utf-8",
        "yaml" to "text/yaml; charset=utf-8",
        "yml" to "text/yaml; charset=utf-8",

        "png" to "image/png",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "gif" to "image/gif",
        "svg" to "image/svg+xml",
        "ico" to "image/x-icon",
        "webp" to "image/webp",
        "bmp" to "image/bmp",

        "woff" to "font/woff",
        "woff2" to "font/woff2",
        "ttf" to "font/ttf",
        "otf" to "font/otf",
        "eot" to "application/vnd.ms-fontobject",

        "mp3" to "audio/mpeg",
        "mp4" to "video/mp4",
        "webm" to "video/webm",
        "ogg" to "audio/ogg",
        "wav" to "audio/wav",

        "pdf" to "application/pdf",
        "zip" to "application/zip",
        "gz" to "application/gzip",
        "tar" to "application/x-tar",
        "wasm" to "application/wasm",
        "plist" to "application/x-plist",
        "mobileconfig" to "application/x-apple-aspen-config"
    )

    fun mimeTypeForPath(path: String): String {
        // Takes the text after the last dot, lowercased, or empty if there is no dot: "Index.HTML"
        // gives "html", "a.tar.gz" gives "gz", and "v1.2/readme" gives "2/readme", which falls
        // back.
        val ext = path.substringAfterLast('.', "").lowercase()
        return mimeMap[ext] ?: "application/octet-stream"
    }
}
