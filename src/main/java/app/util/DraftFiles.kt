package app.util

import android.content.Context
import java.io.File

/**
 * The files that carry a configuration between the structured editor and the text editor. They
 * live in cacheDir/configuration-editor-transfer; a path elsewhere is refused.
 */
object DraftFiles {
    fun directory(context: Context): File = File(context.cacheDir, "configuration-editor-transfer")

    fun resolveDraft(context: Context, path: String): File {
        val directory = directory(context).canonicalFile
        val file = File(path).canonicalFile
        require(file.parentFile == directory) { "Not a draft file: $path" }
        return file
    }

    // A blank, foreign or missing path is ignored.
    fun discardDraft(context: Context, path: String?) {
        if (path.isNullOrBlank()) return
        runCatching { resolveDraft(context, path).delete() }
    }
}
