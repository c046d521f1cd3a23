/*
 * Converts editor and license data: a TextFieldValue becomes an ExtractedText for the input
 * method, and a loosely typed map becomes InactiveItems counts and flags.
 */
package app.ui3

import android.view.inputmethod.ExtractedText
import androidx.compose.ui.text.input.TextFieldValue
import app.license.InactiveItems

fun TextFieldValue.toExtractedText(): ExtractedText =
    ExtractedText().also {
        val body = annotatedString.text
        it.text = body
        it.startOffset = 0
        it.partialEndOffset = body.length
        // A partial start of -1 together with offsets covering the whole body reports the full
        // text as replaced.
        it.partialStartOffset = -1
        val sel = selection
        it.selectionStart = sel.start
        it.selectionEnd = sel.end
        it.flags = if ('\n' in annotatedString.text) 0 else ExtractedText.FLAG_SINGLE_LINE
    }

/**
 * Missing or wrongly typed entries fall back to 0 or false, so a count stored as a Long also reads
 * as 0.
 */
fun parseScriptInfo(info: Map<*, *>): InactiveItems = InactiveItems(
    scripts = info["scripts"] as? Int ?: 0,
    scriptRules = info["scriptRules"] as? Int ?: 0,
    dnsScripts = info["dnsScripts"] as? Int ?: 0,
    rewrites = info["rewrites"] as? Int ?: 0,
    mapLocals = info["mapLocals"] as? Int ?: 0,
    mitm = info["mitm"] as? Boolean ?: false,
    bodyCapture = info["bodyCapture"] as? Boolean ?: false,
    lanProxy = info["lanProxy"] as? Boolean ?: false
)
