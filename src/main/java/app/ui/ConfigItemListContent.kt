package app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import remote.config.RemoteConfigurationDocument
import app.ui3.DownloadItemRow

/**
 * Renders one row of the remote configuration list for the config and main screens.
 * @param items rows to render.
 * @param loading whether remote configurations are being loaded; rows are disabled meanwhile.
 * @param onSelect callback invoked for a selected row.
 * @param kind render-mode selector: 0 for the config screen, otherwise the main screen.
 */
class ConfigItemListContent(
    private val items: List<RemoteConfigurationDocument>,
    private val loading: Boolean,
    private val onSelect: (RemoteConfigurationDocument) -> Unit,
    private val kind: Int
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Called by the lazy list once per row; index must stay below items.size, so the count given
     * to items() has to come from this same list.
     */
    override fun invoke(listScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        when (kind) {
            // Rows are disabled while loading, so onSelect cannot fire for a row during a fetch.
            0 -> DownloadItemRow(item = items[index], enabled = !loading, onSelect = onSelect, composer = composer, changed = 8)
            else -> DownloadItem(item = items[index], enabled = !loading, onSelect = onSelect, composer = composer, changed = 8)
        }
    }
}
