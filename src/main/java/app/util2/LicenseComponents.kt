/*
 * Compose building blocks and helpers for screens that show a license and the devices activated on
 * it. DeviceItem draws one activated device with its platform version, country flag, masked IP,
 * last-seen time and expiry. LicenseBanner shows a warning whose kind normally comes from
 * resolveBannerStatus, and RefreshingIndicator can take its place while a refresh runs.
 * ActivationDialog and UnlockCountdown each run a one-second ticker against an expiry timestamp.
 * DeviceList lets the user pick devices to replace, naming them with buildDeviceNameMap. No state
 * is shared between these functions; every user action is passed back to the caller through
 * callbacks.
 */
package app.util2

import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import app.license.ChuteActivatedLicense
import app.license.BannerStatus
import app.license.LicenseState2
import app.license.LicenseStatus
import app.license.SeatLimit
import com.calreza.chute.R
import kotlinx.coroutines.delay
import java.util.Date
import java.util.Locale
import kotlin.math.min

@Composable
fun DeviceItem(
    license: ChuteActivatedLicense,
    label: String,
    showRemove: Boolean,
    enabled: Boolean,
    showDivider: Boolean,
    onRemove: () -> Unit
) {
    val context = LocalContext.current
    val validUntilMillis = license.expiresAtMillis
    val isCurrentDevice = license.isCurrent

    // The row is at least 56dp tall, so devices with no info lines still get the same height as
    // the others.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all width not used by the remove button, which keeps that
        // button at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight(1f, fill = false) the label only takes the width it needs, but
                // shrinks and ellipsizes when space is short, so the current-device tag after it
                // stays visible.
                Text(
                    text = label,
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (isCurrentDevice) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.lic_current_device),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                    )
                }
            }
            // Collects zero to two lines: the OS version if present, then a location line joining
            // country and masked IP with a middle dot.
            val infoLines = buildList {
                license.osVersion?.let { add(it) }
                val countryCode = license.lastCountry
                val country = if (countryCode != null) {
                    // Trimmed and uppercased only to test for a flag; the text shown after the
                    // flag is the untouched countryCode. For example, "de" passes the test as
                    // "DE", becomes two indicator symbols, and gives "<flag> de". A three-letter
                    // code gets no flag, so trim() leaves just the code.
                    val upper = countryCode.trim().uppercase(Locale.US)
                    // Two ASCII letters map onto regional indicator symbols, which render as a flag
                    val flag = if (upper.length == 2 && upper.all { it in 'A'..'Z' }) {
                        upper.map { String(Character.toChars(it.code + 127397)) }.joinToString("")
                    } else {
                        ""
                    }
                    "$flag $countryCode".trim()
                } else {
                    null
                }
                // listOfNotNull drops a missing country or IP, so a device with only an IP still
                // gets a location line.
                val location = listOfNotNull(country, license.lastIpMasked).joinToString(" \u00b7 ")
                if (location.isNotBlank()) {
                    add(location)
                }
            }
            // Lines are joined with newlines into a single SectionLabel rather than drawn as
            // separate Text calls.
            if (infoLines.isNotEmpty()) {
                SectionLabel(infoLines.joinToString("\n"))
            }
            // A last-seen time of zero or less is taken as absent and hides this line; the same
            // rule applies to the expiry below.
            if (license.lastSeenAtMillis > 0) {
                SectionLabel(lastSeenText(license.lastSeenAtMillis))
            }
            if (validUntilMillis > 0) {
                // The date is formatted with the device's medium date format from the current
                // Context, so order and month names follow user settings.
                val dateStr = DateFormat.getMediumDateFormat(context)
                    .format(Date(validUntilMillis))
                SectionLabel(
                    stringResource(
                        R.string.lic_device_valid_until,
                        dateStr
                    )
                )
            }
            if (license.status == LicenseStatus.EXPIRED) {
                Text(
                    text = stringResource(R.string.lic_device_expired),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }
        }
        // Hidden for the current device even when showRemove is true; enabled only greys the
        // button out.
        if (showRemove && !isCurrentDevice) {
            TextButton(
                onClick = onRemove,
                enabled = enabled,
            ) {
                Text(stringResource(R.string.rm))
            }
        }
    }

    // The divider is emitted after the Row as a sibling, not inside it, so it sits under the row
    // only when the caller places DeviceItem in a vertical layout.
    if (showDivider) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        )
    }
}

@Composable
fun LicenseBanner(
    status: BannerStatus,
    expiresAtMillis: Long,
    showRefreshButton: Boolean,
    onRefresh: () -> Unit,
    onActivate: () -> Unit,
    modifier: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
) {
    val context = LocalContext.current

    // The when covers every BannerStatus case and yields a headline/body pair. NEEDS_UPGRADE and
    // NEEDS_REFRESH share a title and differ only in body text.
    val (headline, body) = when (status) {
        BannerStatus.NEEDS_UPGRADE -> {
            val title = stringResource(R.string.lic_banner_expired_title)
            val body = stringResource(R.string.lic_banner_upgrade_message)
            title to body
        }
        BannerStatus.NEEDS_REFRESH -> {
            val title = stringResource(R.string.lic_banner_expired_title)
            val body = stringResource(R.string.lic_banner_expired_message)
            title to body
        }
        BannerStatus.EXPIRES_SOON -> {
            val title = stringResource(R.string.lic_banner_expiring_title)
            // Only EXPIRES_SOON reads expiresAtMillis; for the other statuses the value is
            // ignored.
            val dateStr = DateFormat.getMediumDateFormat(context)
                .format(Date(expiresAtMillis))
            val body = stringResource(
                R.string.lic_cert_refresh_due,
                dateStr
            )
            title to body
        }

        BannerStatus.CLOCK -> {
            val title = stringResource(R.string.lic_banner_clock_title)
            val body = stringResource(R.string.lic_banner_clock_message)
            title to body
        }

        BannerStatus.OTHER_DEVICE -> {
            val title = stringResource(R.string.lic_banner_other_device_title)
            val body = stringResource(R.string.lic_banner_other_device_message)
            title to body
        }

        BannerStatus.INVALID -> {
            val title = stringResource(R.string.lic_banner_invalid_title)
            val body = stringResource(R.string.lic_banner_invalid_message)
            title to body
        }
    }

    // Every status except EXPIRES_SOON uses the error colours; the expiring-soon notice uses the
    // softer secondary container.
    val containerColor = if (status != BannerStatus.EXPIRES_SOON) {
        MaterialTheme.colorScheme.errorContainer
    } else {
        MaterialTheme.colorScheme.secondaryContainer
    }
    val contentColor = if (status != BannerStatus.EXPIRES_SOON) {
        MaterialTheme.colorScheme.onErrorContainer
    } else {
        MaterialTheme.colorScheme.onSecondaryContainer
    }

    // The PaddingValues parameter is applied before the background, so it works as an outer margin
    // outside the rounded box. The second padding is the inner padding around the text.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(modifier)
            .background(containerColor, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(headline, color = contentColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(body, color = contentColor, fontSize = 14.sp)
        Spacer(modifier = Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // OTHER_DEVICE and INVALID offer a log-in button wired to onActivate; every other
            // status offers refresh. showRefreshButton enables whichever button is shown.
            if (status != BannerStatus.OTHER_DEVICE && status != BannerStatus.INVALID) {
                TextButton(onClick = onRefresh, enabled = showRefreshButton) {
                    Text(stringResource(R.string.lic_refresh), color = contentColor)
                }
            } else {
                TextButton(onClick = onActivate, enabled = showRefreshButton) {
                    Text(stringResource(R.string.lic_log_in), color = contentColor)
                }
            }
        }
    }
}

@Composable
fun RefreshingIndicator(modifier: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
    // Uses the same default outer padding and 12dp corner radius as LicenseBanner, so the
    // indicator fills the same space when shown in the banner's place.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(modifier)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            strokeWidth = 2.dp,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            stringResource(R.string.lic_banner_refreshing),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }
}

@Composable
fun ActivationDialog(
    showInput: Boolean,
    code: String,
    expiresAtMillis: Long,
    isActivating: Boolean,
    isLockExpired: Boolean,
    activationError: String?,
    onSubmit: (String) -> Unit,
    onResend: () -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the typed code across configuration changes such as rotation.
    val enteredCode = rememberSaveable { mutableStateOf("") }

    // Clears the field once isLockExpired turns true; a later change back to false leaves the
    // field as it is.
    LaunchedEffect(isLockExpired) { if (isLockExpired) { enteredCode.value = "" } }

    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever expiresAtMillis changes and loops until the dialog leaves composition.
    // Each write to nowMillis triggers a recomposition, which refreshes the countdown once per
    // second.
    LaunchedEffect(expiresAtMillis) {
        while (true) {
            nowMillis.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Rounds up to whole seconds and clamps at zero. For example, 2500 ms left gives (2500 + 999)
    // / 1000 = 3, so "0:03" is shown, and a past expiry shows "0:00" instead of a negative value.
    val secondsLeft = ((expiresAtMillis - nowMillis.longValue + 999) / 1000).coerceAtLeast(0)

    // When isLockExpired is true, the spinner body wins over any error text. When neither case
    // holds, no extra body is drawn.
    val bodyContent: (@Composable () -> Unit)? = when {
        isLockExpired -> {{
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    strokeWidth = 2.dp,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    stringResource(R.string.lic_activating),
                    fontWeight = FontWeight.Medium,
                )
            }
        }}
        activationError != null -> {{
            SectionLabel(activationError)
        }}
        else -> null
    }

    // Dismiss requests are ignored while isActivating is true. Outside taps are turned off through
    // DialogProperties, so without activation in progress only the back gesture and the Cancel
    // button close the dialog.
    AlertDialog(
        onDismissRequest = { if (!isActivating) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { onSubmit(enteredCode.value.trim()) },
                enabled = enteredCode.value.trim().length == 6 && !isActivating,
            ) {
                Text(stringResource(R.string.activate))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isActivating,
            ) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(
                stringResource(R.string.lic_manage_locked_title),
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The code parameter is shown as a grey label above the input field.
                SectionLabel(code)
                // The onValueChange callback drops any edit that would exceed six characters
                // instead of cutting it down. A numeric keyboard is requested, but non-digit input
                // is not rejected here.
                OutlinedTextField(
                    value = enteredCode.value,
                    onValueChange = { if (it.length <= 6) enteredCode.value = it },
                    placeholder = { Text("000000") },
                    enabled = !isActivating,
                    isError = activationError != null,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                    ),
                )
                bodyContent?.invoke()
                // The countdown is hidden while isLockExpired shows the spinner.
                if (!isLockExpired) {
                    SectionLabel(
                        stringResource(
                            R.string.lic_activation_countdown,
                            String.format(Locale.US, "%d:%02d", secondsLeft / 60, secondsLeft % 60),
                        )
                    )
                }
                // Resend stays available while the countdown runs and is disabled only during
                // activation.
                TextButton(onClick = onResend, enabled = !isActivating) {
                    Text(stringResource(R.string.lic_resend_code))
                }
            }
        },
        properties = DialogProperties(dismissOnClickOutside = false),
    )
}

@Composable
fun UnlockCountdown(
    expiresAtMillis: Long,
    onLock: () -> Unit,
    onExpired: () -> Unit,
) {
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Checks the clock before each one-second wait. If expiresAtMillis has already passed at
    // launch, onExpired runs right away. After onExpired runs once the loop exits, and it starts
    // again only when expiresAtMillis changes.
    LaunchedEffect(expiresAtMillis) {
        while (true) {
            nowMillis.longValue = System.currentTimeMillis()
            if (nowMillis.longValue >= expiresAtMillis) {
                onExpired()
                break
            }
            delay(1000)
        }
    }

    // Clamps before dividing and then rounds down, unlike ActivationDialog's rounding up. For
    // example, 2500 ms left shows "0:02", and 999 ms left already shows "0:00".
    val secondsLeft = ((expiresAtMillis - nowMillis.longValue).coerceAtLeast(0)) / 1000
    val minutes = secondsLeft / 60
    val seconds = secondsLeft % 60

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(
                R.string.lic_manage_unlocked,
                String.format(Locale.US, "%d:%02d", minutes, seconds),
            ),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
        )
        // onLock is called directly; the countdown keeps running until the caller removes this
        // composable or changes expiresAtMillis.
        TextButton(onClick = onLock) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = "Lock",
            )
        }
    }
}

@Composable
fun DeviceList(
    seats: SeatLimit,
    onConfirm: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val devices = seats.devices
    // When replacement is not allowed, or there are no devices, only an informational dialog with
    // a single Cancel button is shown, and the function returns before any selection state is
    // created.
    if (!seats.canReplace || devices.isEmpty()) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.lic_cancel)) }
            },
            title = { Text(stringResource(R.string.lic_seat_cannot_replace)) },
            text = { Text(stringResource(R.string.lic_seat_cannot_replace_body)) },
        )
        return
    }

    // Keyed on seats, so names are rebuilt only when a new SeatLimit is passed in.
    val enrichedNames = remember(seats) { buildDeviceNameMap(devices) }

    // The number of devices that must be chosen. For example, a limit of 2 with 5 devices means
    // exactly 2; a limit of 5 with 3 devices means all 3.
    val replaceCount = minOf(seats.limit, devices.size)
    // Starts with the first replaceCount devices in list order already checked, and resets to that
    // default when seats changes.
    val selectedIds = remember(seats) {
        mutableStateOf(devices.take(replaceCount).map { it.id })
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (selectedIds.value.size == replaceCount) {
                        onConfirm(selectedIds.value.toList())
                    }
                },
                enabled = selectedIds.value.size == replaceCount,
            ) {
                Text(stringResource(R.string.lic_replace), color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.lic_cancel)) }
        },
        title = { Text(stringResource(R.string.lic_replace_device_title)) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.lic_replace_device_prompt, "${replaceCount}"))
                Spacer(modifier = Modifier.height(16.dp))
                devices.forEachIndexed { index, device ->
                    val id = device.id
                    val isSelected = id in selectedIds.value
                    // Once replaceCount boxes are checked, unchecked boxes are disabled until one
                    // is cleared, so the selection can never grow past the required count.
                    val canSelect = isSelected || selectedIds.value.size < replaceCount
                    // The platform name plus a 1-based list position is used only when the id has
                    // no entry in enrichedNames.
                    val name = enrichedNames[id] ?: "${platformName(device.typeCode)} ${index + 1}"
                    val lastSeenText = if (device.lastSeenAtMillis > 0) {
                        " ${lastSeenText(device.lastSeenAtMillis)}"
                    } else {""}
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = isSelected,
                            enabled = canSelect,
                            onCheckedChange = {
                                selectedIds.value = if (isSelected) selectedIds.value - id else selectedIds.value + id
                            },
                        )
                        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                            Text(name)
                            Text(lastSeenText, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Shows progress as selected count against required count, for example 1 of 2,
                // while the confirm button stays disabled.
                Text(
                    stringResource(R.string.lic_selected_of, selectedIds.value.size, replaceCount),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}


@Composable
fun SectionLabel(
    text: String,
) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

/**
 * Returns null, meaning no banner, when there is no certificate or no case matches. Cases are
 * tried in order, so a device mismatch or unknown status wins over clock or expiry problems. When
 * allowClockAnomaly is true and hasUsableStatus() holds, CLOCK is returned even without a detected
 * clock anomaly.
 */
fun LicenseState2.resolveBannerStatus(allowClockAnomaly: Boolean = false): BannerStatus? {
    val now  = System.currentTimeMillis()
    if (certificate.isBlank()) return null
    return when {
        status == LicenseStatus.DEVICE_MISMATCH -> BannerStatus.OTHER_DEVICE
        status == LicenseStatus.UNKNOWN -> BannerStatus.INVALID
        isClockAnomaly(now) -> BannerStatus.CLOCK
        allowClockAnomaly && hasUsableStatus() -> BannerStatus.CLOCK
        needsUpgrade && isExpiredLicense(now) -> BannerStatus.NEEDS_UPGRADE
        isExpiredLicense(now) -> BannerStatus.NEEDS_REFRESH
        // Seven days is 604,800,000 ms. A non-trial license expiring 3 days from now gets
        // EXPIRES_SOON; one expiring in 8 days gets null. A zero expiry is taken as unset and
        // never triggers this case.
        isLicensed(now) && expiresAtMillis > 0 && expiresAtMillis - now < 7 * 24 * 3600 * 1000L && !trial -> BannerStatus.EXPIRES_SOON
        else -> null
    }
}

/**
 * Any code not listed falls back to the generic name "Chute".
 */
fun platformName(type: Int): String {
    return when (type) {
        8 -> "Chute Desktop"
        1 -> "iOS"
        7 -> "Android"
        4 -> "tvOS"
        2 -> "macOS"
        else -> "Chute"
    }
}

fun buildDeviceNameMap(devices: List<ChuteActivatedLicense>): LinkedHashMap<String, String> {
    // Name priority is deviceName, then deviceModelName, then deviceModel with the platform, then
    // the platform alone. If ids repeat, associate keeps the last device.
    val raw = devices.associate { d ->
        d.id to (d.deviceName ?: d.deviceModelName
            ?: d.deviceModel?.let { "$it \u00b7 ${platformName(d.typeCode)}" }
            ?: platformName(d.typeCode))
    }
    // Counts how often each name appears among the resolved names. For example, two devices both
    // named "Pixel" with ids a and b become "Pixel #a" and "Pixel #b", while a name that appears
    // once is left as it is. The LinkedHashMap keeps the order of the input list.
    val duplicates = raw.values.groupingBy { it }.eachCount()
    // Names shared by several devices get the license id appended
    return raw.mapValuesTo(LinkedHashMap()) { (id, name) ->
        if ((duplicates[name] ?: 0) > 1) "$name #$id" else name
    }
}

fun ChuteActivatedLicense.isCurrentDevice(localKeyId: String): Boolean {
    // A device counts as current if flagged isCurrent or if its id equals localKeyId. A
    // blank localKeyId never matches.
    return isCurrent || (localKeyId.isNotBlank() && id == localKeyId)
}

/**
 * A timestamp in the future is clamped to nowMillis, so its delta is zero and justNow is returned.
 * Any delta under one minute also returns justNow.
 */
fun formatRelativeTime(epochMillis: Long, nowMillis: Long, justNow: String): String {
    val locale = Locale.getDefault()
    val safeEpoch = min(epochMillis, nowMillis)
    val delta = nowMillis - safeEpoch
    if (delta < 60 * 1000L) {
        return justNow
    }

    // Minute resolution means seconds are never shown, and the wording and language come from
    // DateUtils and the default locale.
    val relative = DateUtils.getRelativeTimeSpanString(
        safeEpoch,
        nowMillis,
        60 * 1000L,
    ).toString()

    // Under a week, the first character is lowercased so the phrase reads well inside the
    // last-seen sentence; for example, "Yesterday" becomes "yesterday". Older values come back as
    // formatted dates and keep their case.
    return if (delta < 7 * 24 * 3600 * 1000L && relative.isNotEmpty()) {
        relative.substring(0, 1).lowercase(locale) + relative.substring(1)
    } else {
        relative
    }
}

@Composable
fun lastSeenText(epochMillis: Long): String {
    val justNow = stringResource(R.string.lic_just_now)
    // The current time is read only during composition, so the text updates only when the caller
    // recomposes; it does not tick by itself.
    return stringResource(R.string.lic_device_last_seen, formatRelativeTime(epochMillis, System.currentTimeMillis(), justNow))
}

/**
 * Returns a new list in the original order without any device that isCurrentDevice matches. With a
 * blank localKeyId, only devices flagged isCurrent are removed.
 */
fun excludeCurrentDevice(localKeyId: String, devices: List<ChuteActivatedLicense>): ArrayList<ChuteActivatedLicense> {
    val c = ArrayList<ChuteActivatedLicense>()
    devices.forEach {
        if (!it.isCurrentDevice(localKeyId)) {
            c.add(it)
        }
    }
    return c
}
