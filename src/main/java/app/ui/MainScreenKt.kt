/*
 * Builds the main-screen UI and its dialogs as stateless composables, plus shared size constants.
 * The caller owns all app state and passes it in as plain values or as `State` holders. The
 * composables read that state and report taps back through callbacks. `MainContent` stacks
 * `MainHeader`, `ConfigurationSelector`, `NoticeBanner` and `PolicyOptionItem` above the connect
 * button and the speed row. The dialogs keep only their own text-field state. Each dialog reports
 * confirm or dismiss to the caller and never closes itself, so the caller must stop composing a
 * dialog to hide it.
 */
package app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R
import kotlin.math.roundToInt
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.ChutePolicyOption
import remote.config.RemoteConfigurationDocument
import widget.ConnectButton

val MaxContentWidth: Dp = 480.dp
val HorizontalSpacing: Dp = 40.dp
/**
 * The halo is 154 dp and the button is 120 dp, both centred in one Box, so a 17 dp tinted ring
 * shows on each side of the button while connected.
 */
val ConnectHaloSize: Dp = 154.dp
val ConnectButtonSize: Dp = 120.dp
/**
 * Alias of ConnectButtonSize, so the two sizes cannot drift apart.
 */
val ConnectButtonMinSize: Dp = ConnectButtonSize
val StatusAreaHeight: Dp = 90.dp

/**
 * Full-screen gradient overlay with a notice and a single lock button. It only calls `onVerify`;
 * running the check and removing this screen afterwards are left to the caller.
 */
@Composable
fun BiometricLockScreen(onVerify: () -> Unit) {
  Box(
      modifier =
          Modifier.fillMaxSize()
              .background(Brush.linearGradient(listOf(Color(0xFF555555), Color(0xFF333333))))
              // swallow touches so nothing underneath the lock screen can be reached
              .clickable(
                  interactionSource = remember { MutableInteractionSource() },
                  indication = null,
                  onClick = {}),
      contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(horizontal = 44.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
              Text(
                  text = stringResource(R.string.bio_verify_notice),
                  color = Color.White,
                  fontSize = 15.sp,
                  textAlign = TextAlign.Center)
              Spacer(Modifier.height(30.dp))
              // The button's content is only the lock icon with a null content description, so the
              // notice text above is its only visible label.
              Button(
                  onClick = onVerify,
                  shape = RoundedCornerShape(15.dp),
                  colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0A84FF))) {
                    Icon(Icons.Default.Lock, contentDescription = null)
                  }
            }
      }
}

/**
 * Hidden whenever `message` is null. During the fade-out the content is still composed with the
 * now-null message, which is why `orEmpty()` hands `ActionButton` an empty string instead of null.
 * The top spacer sits inside the animated block, so the gap disappears along with the banner.
 */
@Composable
fun NoticeBanner(message: String?, onClick: () -> Unit, topPadding: Dp = 12.dp) {
  AnimatedVisibility(visible = message != null, enter = fadeIn(), exit = fadeOut()) {
    Column {
      Spacer(Modifier.height(topPadding))
      ActionButton(message.orEmpty(), Modifier.fillMaxWidth(), onClick)
    }
  }
}

/**
 * Receives connection, progress, shake and speed values as `State` holders and reads their
 * `.value` here. Each change therefore updates the label, the halo, the policy block and the speed
 * row together. Every tap is forwarded unchanged to the matching callback.
 */
@Composable
fun MainContent(
    connected: State<Boolean>,
    selectedPolicy: State<ChutePolicyOption?>,
    onPolicyClick: (ChutePolicyOption) -> Unit,
    configName: String?,
    onConfigurationClick: () -> Unit,
    notice: String?,
    onNoticeClick: () -> Unit,
    onAddClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onRefreshClick: () -> Unit,
    onPolicyListClick: () -> Unit,
    onConnectToggle: (Boolean) -> Unit,
    shakeTrigger: State<Int>,
    connecting: State<Boolean>,
    uploadSpeed: State<String>,
    downloadSpeed: State<String>,
    modifier: Modifier
) {
  Column(modifier = modifier.fillMaxWidth()) {
    // `weight(1f)` gives this scrolling section whatever height is left after the fixed connect
    // area and speed row. The connect button therefore stays at the bottom while the header,
    // selector and policy block scroll when they are taller than the space left.
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
          MainHeader(onAddClick, onSettingsClick)
          Spacer(Modifier.height(8.dp))
          ConfigurationSelector(configName, onConfigurationClick)
          NoticeBanner(notice, onNoticeClick, 8.dp)
          Spacer(Modifier.height(8.dp))
          // Shown only while connected. A null selected policy still shows the refresh and list
          // buttons, just without a policy row.
          AnimatedVisibility(visible = connected.value, enter = fadeIn(), exit = fadeOut()) {
            Column {
              selectedPolicy.value?.let { PolicyOptionItem(it, onPolicyClick) }
              Row {
                IconButton(onClick = onRefreshClick) {
                  Icon(Icons.Default.Refresh, contentDescription = null)
                }
                IconButton(onClick = onPolicyListClick) {
                  Icon(Icons.Default.Menu, contentDescription = null)
                }
              }
            }
          }
        }
    Spacer(Modifier.height(20.dp))
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally) {
          Text(
              text =
                  stringResource(
                      if (connected.value) R.string.main_tap_to_disconnect
                      else R.string.main_tap_to_start_vpn),
              modifier = Modifier.padding(bottom = 10.dp),
              color = Color(0xCCFFFFFF),
              fontSize = 12.sp,
              textAlign = TextAlign.Center)
          // Children of a Box are drawn in order, so the halo is drawn beneath the connect button
          // that follows it.
          Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            androidx.compose.animation.AnimatedVisibility(visible = connected.value, enter = fadeIn(), exit = fadeOut()) {
              Box(
                  Modifier.size(ConnectHaloSize)
                      .clip(CircleShape)
                      .background(Color(0x330A84FF)))
            }
            // `remember` keeps the same Animatable across recompositions. The effect restarts
            // whenever `shakeTrigger` changes value, and the initial value of 0 is skipped so
            // nothing shakes on first display. For example, going from 2 to 3 snaps the button 16
            // px right, then springs it back to 0 with high bounce, overshooting left. Setting the
            // same value again does not shake, so the caller has to change the number for every
            // shake.
            val shakeOffset = remember { Animatable(0f) }
            LaunchedEffect(shakeTrigger.value) {
              if (shakeTrigger.value > 0) {
                shakeOffset.snapTo(16f)
                shakeOffset.animateTo(0f, spring(dampingRatio = Spring.DampingRatioHighBouncy))
              }
            }
            // The lambda form of `offset` reads the animated value when the button is placed, so
            // each animation frame moves it without recomposing `ConnectButton`. `roundToInt`
            // turns the float pixel offset into the whole pixels that IntOffset needs.
            ConnectButton(
                Modifier.size(120.dp).offset { IntOffset(shakeOffset.value.roundToInt(), 0) },
                connected,
                connecting,
                onConnectToggle)
          }
        }
    Spacer(Modifier.height(20.dp))
    // A fixed 54 dp height reserves the space even when disconnected, so the speed row fading in
    // or out never shifts the connect button above it.
    Box(
        modifier = Modifier.fillMaxWidth().height(54.dp),
        contentAlignment = Alignment.TopStart) {
          androidx.compose.animation.AnimatedVisibility(visible = connected.value, enter = fadeIn(), exit = fadeOut()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly) {
                  // The speed strings are shown exactly as given, so any units or formatting come
                  // from the caller.
                  Text(text = uploadSpeed.value, color = Color.White, fontSize = 12.sp)
                  Text(text = downloadSpeed.value, color = Color.White, fontSize = 12.sp)
                }
          }
        }
    Spacer(Modifier.height(8.dp))
  }
}

/**
 * OK passes the edited text to `onConfirm`. Cancel, back or an outside tap calls `onDismiss` and
 * drops the edits.
 */
@Composable
fun EditConfigurationDialog(
    document: ChuteConfigurationDocument,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
  // Keyed on the file name only: typed edits survive recomposition and reset when another document
  // is shown, but new content for the same document does not replace the text being edited.
  val content = remember(document.fileName) { mutableStateOf(document.content) }
  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(onClick = { onConfirm(content.value) }) {
          Text(stringResource(android.R.string.ok))
        }
      },
      dismissButton = {
        TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
      },
      title = { Text(document.fileName) },
      text = {
        OutlinedTextField(
            value = content.value,
            onValueChange = { content.value = it },
            modifier = Modifier.fillMaxWidth())
      })
}

/**
 * A null `configName` is shown as "--" inside the formatted label. Clipping comes before
 * `background` and `clickable`, so the fill and the ripple share the 10 dp corners. Padding after
 * `clickable` keeps the padded edges tappable.
 */
@Composable
fun ConfigurationSelector(configName: String?, onClick: () -> Unit) {
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .height(44.dp)
              .clip(RoundedCornerShape(10.dp))
              .background(Color(0x2EFFFFFF))
              .clickable(onClick = onClick)
              .padding(horizontal = 11.dp),
      verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(R.drawable.icon_server),
            contentDescription = stringResource(R.string.main_configuration),
            modifier = Modifier.size(20.dp),
            tint = Color(0xE6FFFFFF))
        Spacer(Modifier.width(11.dp))
        Text(
            text = stringResource(R.string.main_config_label, configName ?: "--"),
            color = Color.White,
            fontSize = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1)
      }
}

/**
 * The input starts empty and has no remember keys, so it lasts as long as the dialog stays
 * composed. OK passes the text as typed, even when it is empty, so any check is up to `onConfirm`.
 */
@Composable
fun TextInputDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
  val input = remember { mutableStateOf("") }
  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(onClick = { onConfirm(input.value) }) {
          Text(stringResource(android.R.string.ok))
        }
      },
      dismissButton = {
        TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
      },
      title = { Text(stringResource(R.string.main_configuration)) },
      text = {
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true)
      })
}

/**
 * SpaceBetween pushes the title column to the left edge and the add and settings buttons to the
 * right edge.
 */
@Composable
fun MainHeader(onAddClick: () -> Unit, onSettingsClick: () -> Unit) {
  Row(
      modifier = Modifier.fillMaxWidth().height(56.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically) {
        Column {
          Text(
              text = stringResource(R.string.app_name),
              color = Color.White,
              fontSize = 24.sp,
              fontWeight = FontWeight.Bold)
          Text(
              text = stringResource(R.string.main_configuration_based_tunnel),
              color = Color(0xBFFFFFFF),
              fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
          IconButton(onClick = onAddClick) { Icon(Icons.Default.Add, contentDescription = null) }
          IconButton(onClick = onSettingsClick) {
            Icon(Icons.Default.Settings, contentDescription = null)
          }
        }
      }
}

/**
 * Two fixed tabs with indices 0 and 1. A `selectedIndex` outside that range highlights neither
 * tab, and tapping the tab already selected still calls `onSelect`.
 */
@Composable
fun MainTabBar(selectedIndex: Int, onSelect: (Int) -> Unit) {
  NavigationBar(modifier = Modifier.fillMaxWidth(), tonalElevation = 0.dp) {
    NavigationBarItem(
        selected = selectedIndex == 0,
        onClick = { onSelect(0) },
        icon = { Icon(Icons.Default.Home, contentDescription = null) })
    NavigationBarItem(
        selected = selectedIndex == 1,
        onClick = { onSelect(1) },
        icon = { Icon(Icons.Default.Menu, contentDescription = null) })
  }
}

/**
 * Uses the same null-to-empty handling as `NoticeBanner`, so the box fades out with blank text
 * rather than failing on null.
 */
@Composable
fun ErrorMessage(message: String?) {
  AnimatedVisibility(visible = message != null, enter = fadeIn(), exit = fadeOut()) {
    MessageBox(message.orEmpty())
  }
}

/**
 * Fixed 160 dp height whatever the message length, with the text centred inside 18 dp of padding.
 */
@Composable
fun MessageBox(message: String) {
  Box(
      modifier =
          Modifier.fillMaxWidth()
              .height(160.dp)
              .clip(RoundedCornerShape(14.dp))
              .background(Color(0x0F111827)),
      contentAlignment = Alignment.Center) {
        Text(
            text = message,
            modifier = Modifier.padding(18.dp),
            color = Color(0xFF4B5563),
            fontSize = 13.sp,
            textAlign = TextAlign.Center)
      }
}

/**
 * The whole row is the touch target and passes its own option back. A selected option gets a light
 * blue fill and a trailing label, and an unselected one stays transparent.
 */
@Composable
fun PolicyOptionItem(option: ChutePolicyOption, onClick: (ChutePolicyOption) -> Unit) {
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(14.dp))
              .background(if (option.selected) Color(0x2250B7FF) else Color.Transparent)
              .clickable { onClick(option) }
              .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
          Text(
              text = option.displayName,
              color = Color(0xFF111827),
              fontWeight = FontWeight.Bold,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1)
          // Groups report their selected member's delay instead of their own; a null value hides the
          // delay line entirely.
          val delay = if (option.hasDistinctEndpoint) option.endpointPing else option.ping
          if (delay != null) {
            // a negative delay marks a timed-out test
            val delayText =
                if (delay >= 0f) {
                  // The delay is multiplied by 1000 and truncated, so 0.2359 gives 235 in the ms
                  // string. Exactly 0 counts as a measured delay and shows 0.
                  stringResource(R.string.main_ping_ms, (delay * 1000).toInt())
                } else {
                  stringResource(R.string.main_timeout)
                }
            Text(
                text = delayText,
                color = Color(0xFF4B5563),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1)
          }
        }
        if (option.selected) {
          Text(
              text = stringResource(R.string.main_selected),
              color = Color(0xFF0B75B7),
              fontSize = 12.sp,
              fontWeight = FontWeight.Bold)
        }
      }
}

/**
 * The dialog has no confirm button, so choosing happens only by tapping a row, which calls
 * `onSelect`. Closing the dialog after a choice is left to the caller.
 */
@Composable
fun PolicySelectionDialog(
    title: String,
    options: List<ChutePolicyOption>,
    onDismiss: () -> Unit,
    onSelect: (ChutePolicyOption) -> Unit
) {
  // The search text resets to empty whenever the title or the option list changes, and survives
  // other recompositions.
  val query = remember(title, options) { mutableStateOf("") }
  // Sorts by the natural, case-sensitive String order, so uppercase sorts before lowercase. For
  // example, "beta", "Alpha", "alpha" becomes "Alpha", "alpha", "beta". The sort reruns only when
  // a new options list arrives.
  val sortedOptions =
      remember(options) { options.sortedWith(compareBy<ChutePolicyOption> { it.displayName }) }
  // `derivedStateOf` recomputes the filtered list only when `query.value` or `sortedOptions`
  // changes. Typing reuses the remembered state because the `query` holder itself stays the same
  // object.
  val filteredOptions =
      remember(sortedOptions, query) {
        derivedStateOf {
          // A case-insensitive substring match, so "ALP" keeps "Alpha" and "alpha". An empty query
          // keeps every option.
          sortedOptions.filter { it.displayName.contains(query.value, ignoreCase = true) }
        }
      }
  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {},
      dismissButton = {
        TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
      },
      title = { Text(title) },
      text = {
        Column {
          OutlinedTextField(
              value = query.value,
              onValueChange = { query.value = it },
              modifier = Modifier.fillMaxWidth(),
              singleLine = true)
          // Options are listed in sorted order without item keys, and each row reuses
          // `PolicyOptionItem` with `onSelect` as its click handler.
          LazyColumn { items(filteredOptions.value) { option -> PolicyOptionItem(option, onSelect) } }
        }
      })
}

/**
 * The URL is owned by the caller and comes back through `onUrlChange`. OK calls `onFetch`, and the
 * caller later supplies `documents` and clears `loading`. While `loading` is true the OK and
 * cancel buttons, the field and every document row are disabled.
 */
@Composable
fun RemoteConfigurationDialog(
    url: String,
    loading: Boolean,
    title: String,
    documents: List<RemoteConfigurationDocument>,
    onUrlChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onFetch: () -> Unit,
    onDownload: (RemoteConfigurationDocument) -> Unit
) {
  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        TextButton(onClick = onFetch, enabled = !loading) {
          Text(stringResource(android.R.string.ok))
        }
      },
      dismissButton = {
        TextButton(onClick = onDismiss, enabled = !loading) {
          Text(stringResource(android.R.string.cancel))
        }
      },
      title = { Text(title) },
      text = {
        Column {
          OutlinedTextField(
              value = url,
              onValueChange = onUrlChange,
              modifier = Modifier.fillMaxWidth(),
              enabled = !loading,
              singleLine = true)
          // Documents are composed eagerly with `forEach`, not lazily, and each row is enabled
          // only while no load is running.
          documents.forEach { RemoteConfigurationItem(it, !loading, onDownload) }
        }
      })
}

/**
 * A tap anywhere on the row calls `onDownload` with this document, unless `enabled` is false.
 */
@Composable
fun RemoteConfigurationItem(
    document: RemoteConfigurationDocument,
    enabled: Boolean,
    onDownload: (RemoteConfigurationDocument) -> Unit
) {
  Row(
      modifier =
          Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(14.dp))
              .background(Color(0x0F111827))
              .clickable(enabled = enabled) { onDownload(document) }
              .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
          Text(
              text = document.resolveName(),
              color = Color(0xFF111827),
              fontWeight = FontWeight.Bold,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1)
          val description = document.info
          // `isBlank` treats empty and whitespace-only text alike. For example, an info value of "
          // " falls back to showing the document path, cut to two lines.
          Text(
              text = if (description.isBlank()) document.path else description,
              color = Color(0xFF4B5563),
              fontSize = 12.sp,
              overflow = TextOverflow.Ellipsis,
              maxLines = 2)
        }
        Text(
            text = stringResource(R.string.main_download),
            color = Color(0xFF0B75B7),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold)
      }
}

/**
 * The height is fixed at 44 dp and the width comes from the caller's modifier. `NoticeBanner`, for
 * instance, passes `fillMaxWidth` to stretch it across the row.
 */
@Composable
fun ActionButton(text: String, modifier: Modifier, onClick: () -> Unit) {
  Button(
      onClick = onClick,
      modifier = modifier.height(44.dp),
      shape = RoundedCornerShape(14.dp),
      colors = ButtonDefaults.buttonColors(containerColor = Color(0x2AFFFFFF))) {
        Text(text)
      }
}

/**
 * The progress bar appears only while `inProgress` is true, and cancel is disabled for that time.
 * With no confirm button, cancel or `onDismissRequest` are the ways the dialog reports back.
 */
@Composable
fun ProgressDialog(message: String, detail: String, inProgress: Boolean, onDismiss: () -> Unit) {
  AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {},
      dismissButton = {
        TextButton(onClick = onDismiss, enabled = !inProgress) {
          Text(stringResource(android.R.string.cancel))
        }
      },
      title = { Icon(Icons.Default.Info, contentDescription = null) },
      text = {
        Column {
          // The message and detail lines below stay visible after progress ends, so the same
          // dialog can show the final result.
          if (inProgress) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
          }
          Text(message)
          Text(detail)
        }
      })
}
