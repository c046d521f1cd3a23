/*
 * Runs the blocking manifest fetch on the IO dispatcher and wraps string resource lookups for
 * Composable code.
 */
package update

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchManifestText(manifestUrl: String): String =
    withContext(Dispatchers.IO) { fetchManifest(manifestUrl) }

object UpdateUtils {
    @Composable
    fun getStringRes(id: Int): String {
        return stringResource(id)
    }

    @Composable
    fun getStringResWithArgs(id: Int, args: Array<Any>): String {
        // The array is spread, so each element fills one format argument in order.
        return stringResource(id, *args)
    }
}
