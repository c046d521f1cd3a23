/*
 * Shows a server status block as four spaced text lines: starting or running, the URL, the PIN and
 * a hint. A null wifiAddress puts the no-address string in the URL line. A null pinCode shows as
 * two dashes.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.chute.R

@Composable
fun ServerStatusContent(uploadStarting: Boolean, wifiAddress: String?, pinCode: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val statusText = if (uploadStarting) stringResource(R.string.main_starting_upload_server) else stringResource(R.string.main_status_running)
        Text(text = statusText)
        Text(text = stringResource(R.string.main_url_value, wifiAddress ?: stringResource(R.string.main_no_wifi_address)))
        Text(text = stringResource(R.string.main_pin_value, pinCode ?: "--"))
        Text(text = stringResource(R.string.main_upload_server_stops_hint))
    }
}
