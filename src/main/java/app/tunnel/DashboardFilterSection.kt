/*
 * Renders a searchable list of connection records inside a column: a search field bound to
 * filterText, then either a hint message or up to 80 clickable rows. The caller passes both the
 * full list and the already filtered list; this code does no filtering itself and only uses the
 * two lists to decide which message or rows to show. Kind 0 uses the tunnel-session texts and any
 * other kind uses the UDP-session texts.
 */
package app.tunnel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.tunnel.ListRowLambda
import app.util2.ConnectionRow
import app.util2.EmptyHint
import app.util2.SearchField
import com.calreza.chute.R

/**
 * Each row click forwards its ConnectionRecord to onTunnelClick; filterText is shared state that
 * the search field's handler receives.
 */
class DashboardFilterSection(
    val filterText: MutableState<String>,
    val tunnels: List<ConnectionRecord>,
    val filteredTunnels: List<ConnectionRecord>,
    val onTunnelClick: (ConnectionRecord) -> Unit,
    val kind: Int
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        when (kind) {
            // Tunnel sessions
            0 -> {
                // Remembered without keys, so one handler instance is built for this call site and
                // reused on every recomposition.
                val onTextChange = remember { ListRowLambda(filterText, 27) }
                SearchField(
                    text = filterText.value,
                    onTextChange = onTextChange,
                    placeholder = stringResource(R.string.dash_filter_tunnels_placeholder),
                    icon = null
                )
                // The full list is checked before the filtered one, so with no sessions at all and
                // filter text "abc" the no-sessions hint wins over the no-matches hint.
                if (tunnels.isEmpty()) {
                    EmptyHint(
                        text = stringResource(R.string.dash_empty_no_tun_sessions)
                    )
                } else if (filteredTunnels.isEmpty()) {
                    EmptyHint(
                        text = stringResource(R.string.dash_empty_tunnels_filter)
                    )
                } else {
                    // Caps rendering at 80 rows in list order; with 200 matches only the first 80
                    // appear.
                    filteredTunnels.take(80).forEach { tunnel ->
                        ConnectionRow(tunnel, onTunnelClick)
                    }
                }
            }
            // UDP sessions
            else -> {
                // Same remembered-handler pattern as the tunnel branch, with its own argument.
                val onTextChange = remember { ListRowLambda(filterText, 28) }
                SearchField(
                    text = filterText.value,
                    onTextChange = onTextChange,
                    placeholder = stringResource(R.string.dash_search_udp_placeholder),
                    icon = null
                )
                // Same precedence as the tunnel branch: an empty full list shows the "no current
                // sessions" hint before any filter result is considered.
                if (tunnels.isEmpty()) {
                    EmptyHint(
                        text = stringResource(R.string.dash_empty_udp_current)
                    )
                } else if (filteredTunnels.isEmpty()) {
                    EmptyHint(
                        text = stringResource(R.string.dash_empty_udp_filter)
                    )
                } else {
                    filteredTunnels.take(80).forEach { tunnel ->
                        ConnectionRow(tunnel, onTunnelClick)
                    }
                }
            }
        }
    }
}
