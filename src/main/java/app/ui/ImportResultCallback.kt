/*
 * Handles results returned to the structured configuration editor, with the branch chosen by
 * `kind`. Kind 0 takes a picked document `Uri`, reads it as a CA P12 of at most 1 MiB, and stores
 * it Base64-encoded in `caP12Base64`, with a status line naming the file. Any other kind takes the
 * text editor's `ActivityResult`, reads the draft file it points to into `returnedDraftContent`,
 * and then discards that draft. In both branches, failures are shown as text in a message state
 * and are not thrown.
 */
package app.ui

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.util.DraftFiles
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import java.io.ByteArrayOutputStream
import java.util.Base64

class ImportResultCallback(private val activity: ConfigurationStructuredEditorActivity, private val kind: Int) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        val host = activity
        when (kind) {
            0 -> {
                // A null `Uri` (nothing picked) leaves every state unchanged.
                val uri = result as Uri?
                if (uri != null) {
                    val statusState = host.p12ImportMessage
                    val imported = runCatching {
                        // Reads at most 1 MiB; empty or larger files are rejected.
                        val bs: ByteArray? = host.contentResolver.openInputStream(uri)?.use { input ->
                                val out = ByteArrayOutputStream()
                                val buf = ByteArray(8192)
                                // The loop keeps reading while the total is at most 1,048,576
                                // bytes. An exactly 1 MiB file reaches that size, reads -1 and is
                                // kept. A larger file pushes `out` past the limit, which ends the
                                // loop; `takeIf` then rejects it.
                                while (out.size() <= 1024 * 1024) {
                                    val read = input.read(buf)
                                    if (read < 0) break
                                    out.write(buf, 0, read)
                                }
                                out.toByteArray()
                            }?.takeIf { it.isNotEmpty() && it.size <= 1024 * 1024 }
                        // A stream that could not be opened and a size that was rejected both give
                        // the same error message.
                        val p12 = bs ?: throw IllegalArgumentException(host.getString(R.string.el_could_not_open_p12))
                        val encoded = Base64.getEncoder().encodeToString(p12)
                        // If the display name cannot be queried, the name becomes the empty
                        // string, and the label below then falls back to "P12".
                        val name = runCatching {
                            host.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                                if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
                            } ?: ""
                        }.getOrDefault("")
                        Pair(encoded, if (name.isBlank()) "P12" else name)
                    }
                    imported.onSuccess { pair ->
                        host.caP12Base64.value = pair.first
                        statusState.value = host.getString(R.string.el_imported_ca_p12, pair.second)
                    }
                    // On failure, `caP12Base64` keeps its earlier value, and only the status line
                    // shows the error.
                    val error = imported.exceptionOrNull()
                    if (error != null) statusState.value = error.message ?: error.toString()
                }
            }
            else -> {
                val data = result as ActivityResult
                val path = data.data?.getStringExtra("com.calreza.chute.extra.DRAFT_PATH")
                // Only `RESULT_OK` with a non-blank path reads the draft. Any other outcome shows
                // nothing.
                if (data.resultCode == Activity.RESULT_OK && path != null && !path.isBlank()) {
                    val read = runCatching { DraftFiles.resolveDraft(host, path).readText(Charsets.UTF_8) }
                    read.onSuccess { host.returnedDraftContent.value = it }
                    val error = read.exceptionOrNull()
                    if (error != null) host.draftError.value = error.message ?: error.toString()
                }
                // Runs on every outcome of this branch, including a failed read and a null path.
                DraftFiles.discardDraft(host, path)
            }
        }
    }
}
