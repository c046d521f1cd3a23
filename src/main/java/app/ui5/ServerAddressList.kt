package app.ui5

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.state.CopyState
import app.util2.CopyRow
import app.ui6.DetailSectionScope
import app.util2.FooterText
import app.util2.Section
import app.util2.stringRes
import com.calreza.chute.R

/**
 * Vertical stack of address rows: each row is a [CopyRow] for one
 * reachable LAN URL, with a [Section] separator between rows.
 * When the list is empty it shows `wifi_no_address` for a positive
 * port, or `wifi_starting_server` otherwise.
 */
@Composable
internal fun DetailSectionScope.ServerAddressList(
    addresses: List<String>,
    port: Int,
    copyState: CopyState,
    onCopy: () -> Unit,
) {
    // With no addresses, a positive port means the server is up but unreachable; zero or less
    // shows the starting message.
    if (addresses.isEmpty()) {
        FooterText(
            stringRes(
                if (port > 0) R.string.wifi_no_address else R.string.wifi_starting_server,
            ),
        )
    } else {
        addresses.forEachIndexed { i, host ->
            val url = "http://$host:$port/"
            // The callback is remembered per copyState, url and onCopy, so it is rebuilt only when
            // one of them changes.
            CopyRow(
                label = url,
                onCopy = remember(copyState, url, onCopy) { NotifyAction(copyState, url, onCopy) },
            )
            // Separators go only between rows. For example, 3 addresses give 2 separators and none
            // after the last.
            if (i < addresses.size - 1) {
                Section()
            }
        }
    }
}
