/*
 * Collects unrelated helpers: step alignment for progressions, moving the WorkManager database out
 * of the backed-up databases folder, float formatting, and completing a TaskCompletionSource from
 * a Play services Status.
 */
package app.ui3

import android.content.Context
import app.background.WorkDatabaseNames
import app.background.WorkLogger
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import java.io.File
import kotlin.math.pow

// Last value of the progression starting at [from] with [step] that does not pass [to]
fun alignToStep(from: Int, to: Int, step: Int): Int { require(step != 0) { "Step is zero." }
    // Worked example: from 0, to 10, step 3 gives t 1, f 0 and res 1, and returns 9, the last of
    // 0, 3, 6, 9.
    if (step > 0) {
        if (from >= to) return to
        // Go forward
        var t = to % step; if (t < 0) t += step
        var f = from % step; if (f < 0) f += step
        var res = (t - f) % step; if (res < 0) res += step
        return to - res
    }
    // Otherwise go back
    if (from <= to) return to
    var f2 = from % -step; if (f2 < 0) f2 += -step
    var t2 = to % -step; if (t2 < 0) t2 += -step
    // Worked example: from 10, to 0, step -3 gives f2 1, t2 0 and res2 1, and returns 1, the last
    // of 10, 7, 4, 1.
    var res2 = (f2 - t2) % -step; if (res2 < 0) res2 += -step
    return res2 + to
}

fun migrateWorkDatabase(context: Context) {
    val legacy = context.getDatabasePath("androidx.work.workdb")
    if (!legacy.exists()) return
    val newRoot = File(context.noBackupFilesDir, "androidx.work.workdb")
    // Pairs each suffixed companion file with its target and adds the main file, so every one that
    // exists is renamed into noBackupFilesDir, replacing any file already there after logging.
    val oldPaths = WorkDatabaseNames.SUFFIXES.associate { suffix ->
        File("${legacy.path}$suffix") to File("${newRoot.path}$suffix")
    }.plus(legacy to newRoot)
    for ((oldFile, newFile) in oldPaths) {
        if (oldFile.exists()) {
            if (newFile.exists()) WorkLogger.get().e(WorkDatabaseNames.TAG, "Over-writing contents of $newFile")
            oldFile.renameTo(newFile)
        }
    }
}

// ─── Common ──────────────────────────────────────────────────────────────────

fun formatFloat(v: Float, decimals: Int = 1): String {
    if (v.isNaN()) return "NaN"
    if (v.isInfinite()) return if (v < 0) "-Infinity" else "Infinity"

    // Negative decimals are treated as 0, and with 0 places the result prints as an integer with
    // no trailing .0, so 2.6 gives 3.
    val places = decimals.coerceAtLeast(0)
    val factor = 10.0.pow(places).toFloat()
    val scaled = v * factor
    val truncated = scaled.toInt()
    // Rounds half away from zero on the scaled value: 1.25 gives 12.5, then 13, then 1.3, and
    // -1.25 gives -1.3.
    val rounded = (if (scaled - truncated >= 0.5f) truncated + 1 else if (scaled - truncated <= -0.5f) truncated - 1 else truncated) / factor

    return if (places > 0) {
        rounded.toString()
    } else {
        rounded.toInt().toString()
    }
}
fun <T> completeWithResult(status: Status?, result: T, source: com.google.android.gms.tasks.TaskCompletionSource<T>) {
    // A status code of zero or below counts as success and passes result to source.a.j. A failure
    // carries a ResolvableApiException when the status has a resolution, else an ApiException. A
    // null status throws.
    if (status!!.statusCode <= 0)
        source.a.j(result)
    else
        source.a.l(if (status.resolution != null ) ResolvableApiException(status) else ApiException(status))
}
fun <T> completeWithValue(status: Status?, result: T, source: com.google.android.gms.tasks.TaskCompletionSource<T>) {
    // Same success and exception rule as completeWithResult, but routed through source.a.k and
    // source.a itself.
    if (status!!.statusCode <= 0)
        source.a.k(result)
    else
        source.a(if (status.resolution != null) ResolvableApiException(status) else ApiException(status))
}
