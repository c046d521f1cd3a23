/*
 * Compose UI that tells the user which remote host receives an upload: a banner and a
 * skip-or-upload dialog, both naming the host through extractHost. The banner draws nothing
 * without a config. uploadCompressedJson runs on the caller's scope and calls onFailure for blank
 * JSON, and onSuccess otherwise.
 */
package app.collections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R
import remote.config.ManagedRemoteSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URI

@Composable
fun RemoteUploadBanner(config: ManagedRemoteSource?) {
  if (config == null) {
    return
  }
  // The string resource is formatted with the host alone, not the full base URL.
  val value = stringResource(R.string.remote_upload_banner, extractHost(config.baseUrl))
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .background(MaterialTheme.colorScheme.secondaryContainer)
      .padding(horizontal = 12.dp, vertical = 8.dp),
  ) {
    Text(text = value, color = MaterialTheme.colorScheme.onSecondaryContainer, fontSize = 12.sp)
  }
}

@Composable
fun UploadPrompt(
  config: ManagedRemoteSource,
  onUpload: () -> Unit,
  onSkip: () -> Unit,
) {
  val host = extractHost(config.baseUrl)
  AlertDialog(
    onDismissRequest = onSkip,
    confirmButton = {
      TextButton(onClick = onUpload) {
        Text(stringResource(id = R.string.remote_upload_code))
      }
    },
    dismissButton = {
      TextButton(onClick = onSkip) {
        Text(stringResource(id = R.string.remote_upload_skip))
      }
    },
    title = { Text(stringResource(id = R.string.remote_upload_prompt_title)) },
    text = { Text(stringResource(R.string.remote_upload_prompt_body, host)) },
  )
}

fun uploadCompressedJson(scope: CoroutineScope, json: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
  scope.launch {
    // The callbacks run inside the launched coroutine, on whatever dispatcher the scope uses.
    if (json.isBlank()) onFailure() else onSuccess()
  }
}

fun extractHost(value: String): String {
  return runCatching { URI(value).host }.getOrNull()?.takeIf { it.isNotBlank() } ?: value
}
