/*
 * Picks which section set to show for a tab index: the index is mapped through tabIds to a
 * string-resource id. The request and response tab ids get their own sections. Any other id, or an
 * index outside the list, falls back to the detail sections, which also get tunnelId.
 */
package app.tunnel

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.util2.DetailSections
import app.util2.RequestSections
import app.util2.ResponseSections
import com.calreza.chute.R

class DashboardTabContent(
    val tabIds: List<Int>,
    val session: TunnelInfo,
    val tunnelId: Long?
) : @Composable AnimatedContentScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, index: Int) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // getOrNull yields null for an out-of-range index, such as 5 with three tabs, which
            // then shows DetailSections.
            val tabId = tabIds.getOrNull(index)
            if (tabId != null && tabId == R.string.dash_tab_request) {
                RequestSections(
                    detail = session
                )
            } else if (tabId != null && tabId == R.string.dash_tab_response) {
                ResponseSections(
                    detail = session
                )
            } else {
                DetailSections(
                    session = session,
                    tunnelId = tunnelId
                )
            }
        }
    }
}
