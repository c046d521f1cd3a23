/*
 * Builds the column content of the connection form: text fields for host, port and token, an HTTPS
 * switch, a connect button and a web UI button. It holds no state of its own. Every value comes in
 * as a parameter, and each edit goes back through its callback, so the caller owns the state and
 * must recompose with the new values. While probing, the connect button is disabled and shows a
 * spinner instead of its label. The web UI button is enabled only for a nonblank host and a port
 * from 1 to 65535.
 */
package remote.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Connection form shown inside the remote dashboard card */
internal fun remoteConnectionCardContent(
    host: String,
    onHostChange: (String) -> Unit,
    port: String,
    onPortChange: (String) -> Unit,
    token: String,
    onTokenChange: (String) -> Unit,
    isProbing: Boolean,
    onProbe: () -> Unit,
    onOpenWebUi: () -> Unit,
    useHttps: Boolean,
    onUseHttpsChange: (Boolean) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    val fillWidth = Modifier.fillMaxWidth()
    OutlinedTextField(value = host, onValueChange = onHostChange, modifier = fillWidth, label = { Text("Host") }, singleLine = true)
    OutlinedTextField(value = port, onValueChange = onPortChange, modifier = fillWidth, label = { Text("Port") }, singleLine = true)
    OutlinedTextField(value = token, onValueChange = onTokenChange, modifier = fillWidth, label = { Text("Token") }, singleLine = true)
    Row(
        modifier = fillWidth.height(48.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("HTTPS", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
        // The switch only reports changes. It keeps showing useHttps until the caller supplies a
        // new value.
        Switch(checked = useHttps, onCheckedChange = onUseHttpsChange)
    }
    Button(
        onClick = onProbe,
        modifier = fillWidth.height(44.dp),
        enabled = !isProbing,
        shape = RoundedCornerShape(18.dp),
    ) {
        // isProbing also disables this button, so the spinner only ever shows on a button that
        // can't be pressed again until the probe ends.
        if (isProbing) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text("Connect")
        }
    }
    // The web UI needs a host and a port in the valid TCP range
    val canOpen = if (host.isBlank()) {
        false
    } else {
        // Non-numeric text such as "80a" parses to null, which leaves the button disabled.
        val portNumber = port.toIntOrNull()
        // Zero and numbers above 65535, such as 70000, parse but fall outside the range, so the
        // button stays disabled.
        portNumber != null && portNumber in 1..65535
    }
    OutlinedButton(
        onClick = onOpenWebUi,
        modifier = fillWidth.height(44.dp),
        enabled = canOpen,
        shape = RoundedCornerShape(18.dp),
        content = RemoteButtonContent.webUiButton,
    )
}
