package com.calreza.chute

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.core.Info
import app.language.LocaleSettings
import app.util2.SettingsGroup
import notice.NoticeMessage
import app.ui2.NoticeType

class GeoIpDatabaseActivity : ComponentActivity() {

    /**
     * Holds the notice currently shown; null means no notice.
     */
    val progressState = mutableStateOf<NoticeMessage?>(null)

    /**
     * Every resource and string lookup in this activity goes through the app's locale.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    fun setProgressState(message: String, type: NoticeType) {
        // Each call replaces the previous entry rather than queueing behind it.
        progressState.value = NoticeMessage(type, message, 1.6f)
    }

    companion object {
        /** Shows [message] over the screen as a notice of [type]. */
        @JvmStatic
        fun showMessage(activity: GeoIpDatabaseActivity, message: String, type: NoticeType) =
            activity.setProgressState(message, type)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            GeoIpDatabaseScreen(this)
        }
    }

    /** Dialog asking for a text value, pre-filled with [initialValue]. */
    @Composable
    fun DatabaseScreen(
        title: String,
        initialValue: String,
        onDismiss: () -> Unit,
        onConfirm: (String) -> Unit
    ) {
        // Keyed on initialValue: typed text survives recomposition, but a new initialValue
        // value discards the edit and restarts from that value.
        var input by remember(initialValue) { mutableStateOf(initialValue) }

        // Tapping outside and Cancel both call onDismiss. OK only passes the text to onConfirm,
        // so the caller must stop showing the dialog itself.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { onConfirm(input) }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(title) },
            text = {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it }
                )
            }
        )
    }

    /** One database's section: its details, its download URL and the actions, then the format note. */
    @Composable
    fun ProviderNotice(
        title: String,
        info: Info,
        downloading: Boolean,
        importing: Boolean,
        url: String,
        onCustomUrl: () -> Unit,
        onImport: () -> Unit,
        onDownload: () -> Unit
    ) {
        SettingsGroup(title) {
            // Arguments are passed in GeoIpDatabaseDetails' order, not this function's: url
            // comes before downloading and the three callbacks are reversed. Keep this order if
            // either signature changes.
            GeoIpDatabaseDetails(
                this@GeoIpDatabaseActivity,
                info,
                url,
                downloading,
                importing,
                onDownload,
                onImport,
                onCustomUrl
            )
        }
        // Placed after the section, not inside it, so the notice shows below the section's
        // content.
        Text(
            text = stringResource(R.string.geoip_maxmind_notice),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }

    @Composable
    fun DetailRow(label: String, value: String) {
        // The 50dp height is fixed. Long labels or values get no extra room.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp
            )
            Text(
                text = value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp
            )
        }
        // Thin divider line under the row
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .padding(horizontal = 16.dp)
                .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        ) {
        }
    }
}
