/*
 * Lays out the body of a remote configuration dialog: a URL field above either a status message or
 * a scrolling list of configurations. Variant 0 picks the Cfg texts, and any other value picks
 * Main. The same variant is passed on as kind to ConfigItemListContent to choose the row style.
 * The caller owns the URL text and the list; edits go out through onUrlChange and picks through
 * onConfigSelected.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import remote.config.RemoteConfigurationDocument
import com.calreza.chute.R

/**
 * Renders config dialog body content for Cfg and Main screens.
 * @param loading loading state flag.
 * @param url source URL text value.
 * @param onUrlChange callback to update URL text.
 * @param configs list of configuration documents.
 * @param onConfigSelected callback when a config is selected.
 * @param variant UI variant: 0 for Cfg, otherwise Main.
 */
class RemoteConfigDialogContent(
    private val loading: Boolean,
    private val url: String,
    private val onUrlChange: (String) -> Unit,
    private val configs: List<RemoteConfigurationDocument>,
    private val onConfigSelected: (RemoteConfigurationDocument) -> Unit,
    private val variant: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The fixed 440dp height keeps the dialog the same size whether the list is empty or long;
        // the list scrolls within the space below the field.
        Column(modifier = Modifier.fillMaxWidth().height(440.dp)) {
            // While loading, the field is disabled, so the URL cannot change during a fetch.
            OutlinedTextField(
                value = url,
                onValueChange = onUrlChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
                label = if (variant == 0) cfgRemoteUrlLabel else mainRemoteUrlLabel,
                singleLine = true
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            // An empty list shows a message instead of rows: the loading text while loading is
            // true, otherwise a hint to enter a source.
            if (configs.isEmpty()) when (variant) {
                0 -> {
                    ConfigHeading(
                        text = stringResource(if (loading) R.string.cfg_loading_remote_configurations else R.string.cfg_remote_dialog_hint),
                        composer = composer,
                        changed = 0
                    )
                }
                else -> {
                    // The Main variant shows the message in a TitleCard, while Cfg uses a
                    // ConfigHeading.
                    TitleCard(
                        text = if (loading) stringResource(R.string.main_loading_remote_configurations) else stringResource(R.string.main_enter_remote_repository_hint),
                        composer = composer,
                        changed = 0
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The count is configs.size and each index is looked up in the same configs
                    // list by ConfigItemListContent, so every index stays in range.
                    items(
                        configs.size,
                        itemContent = ConfigItemListContent(
                            items = configs,
                            loading = loading,
                            onSelect = onConfigSelected,
                            kind = variant
                        )
                    )
                }
            }
        }
    }
}
