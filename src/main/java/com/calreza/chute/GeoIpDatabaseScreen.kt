package com.calreza.chute

import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.chute.core.GeoIpDatabaseManager
import app.chute.core.GeoIpSource
import app.chute.core.Info
import app.util2.PanelScreen
import config.SettingsStore
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui2.NoticeType
import spinner.Spinner

private fun label(activity: GeoIpDatabaseActivity, source: GeoIpSource): String =
    activity.getString(if (source == GeoIpSource.GEOIP) R.string.geoip_label_geoip else R.string.geoip_label_ipasn)

/**
 * The GeoIP and IP ASN databases: each one's state, its download URL (a setting) and the actions
 * download, import from a file and set the URL. Results show as a notice over the screen.
 */
@Composable
fun GeoIpDatabaseScreen(activity: GeoIpDatabaseActivity) {
    val scope = rememberCoroutineScope()
    val settings = remember { SettingsStore(activity.applicationContext) }
    val infos = GeoIpSource.entries.associateWith { source ->
        remember { mutableStateOf(GeoIpDatabaseManager.getInfo(activity.applicationContext, source)) }
    }
    val urls = GeoIpSource.entries.associateWith { source ->
        remember { mutableStateOf(settings.prefs.getString(source.urlKey, "").orEmpty()) }
    }
    val busy = GeoIpSource.entries.associateWith { remember { mutableStateOf(false) } }
    val importing = rememberSaveable { mutableStateOf<GeoIpSource?>(null) }
    val editingUrl = remember { mutableStateOf<GeoIpSource?>(null) }

    fun run(source: GeoIpSource, done: Int, failed: Int, work: () -> Info) {
        busy.getValue(source).value = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching(work) }
            result.onSuccess {
                infos.getValue(source).value = it
                activity.setProgressState(activity.getString(done, label(activity, source)), NoticeType.SUCCESS)
            }.onFailure {
                activity.setProgressState(it.message ?: activity.getString(failed, label(activity, source)), NoticeType.FAIL)
            }
            busy.getValue(source).value = false
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val source = importing.value
        importing.value = null
        if (uri != null && source != null) {
            run(source, R.string.geoip_database_imported, R.string.geoip_import_failed) {
                GeoIpDatabaseManager.importDatabase(activity, source, uri)
            }
        }
    }

    ChuteTheme {
        Spinner(activity.progressState) {
            PanelScreen(stringResource(R.string.set_geoip_database)) {
                for (source in GeoIpSource.entries) {
                    activity.ProviderNotice(
                        stringResource(if (source == GeoIpSource.GEOIP) R.string.geoip_group_geoip else R.string.geoip_group_ipasn),
                        infos.getValue(source).value,
                        busy.getValue(source).value,
                        importing.value == source,
                        urls.getValue(source).value,
                        onCustomUrl = { editingUrl.value = source },
                        onImport = {
                            importing.value = source
                            picker.launch(arrayOf("*/*"))
                        },
                        onDownload = {
                            run(source, R.string.geoip_database_updated, R.string.geoip_database_update_failed) {
                                GeoIpDatabaseManager.updateDatabase(activity, source)
                            }
                        },
                    )
                }
            }
            val source = editingUrl.value
            if (source != null) {
                activity.DatabaseScreen(
                    stringResource(R.string.geoip_custom_url_title, label(activity, source)),
                    urls.getValue(source).value,
                    { editingUrl.value = null },
                ) { url ->
                    saveUrl(activity, settings, source, url, urls.getValue(source))
                    editingUrl.value = null
                }
            }
        }
    }
}

/** Keeps [url] as typed on screen and stores it trimmed; says so. */
private fun saveUrl(activity: GeoIpDatabaseActivity, settings: SettingsStore, source: GeoIpSource, url: String, state: MutableState<String>) {
    state.value = url
    settings.prefs.edit().putString(source.urlKey, url.trim()).apply()
    activity.setProgressState(activity.getString(R.string.geoip_custom_url_saved, label(activity, source)), NoticeType.SUCCESS)
}

/** A database's rows (state, size, last update, path, download URL) and its three actions. */
@Composable
fun GeoIpDatabaseDetails(
    activity: GeoIpDatabaseActivity,
    info: Info,
    url: String,
    downloading: Boolean,
    importing: Boolean,
    onDownload: () -> Unit,
    onImport: () -> Unit,
    onCustomUrl: () -> Unit,
) {
    activity.DetailRow(
        stringResource(R.string.sess_label_status),
        stringResource(if (info.loaded) R.string.geoip_status_loaded else R.string.geoip_status_not_loaded),
    )
    activity.DetailRow(
        stringResource(R.string.geoip_label_size),
        if (info.exists) Formatter.formatFileSize(activity, info.sizeBytes) else stringResource(R.string.el_none),
    )
    activity.DetailRow(
        stringResource(R.string.dash_label_updated),
        if (info.exists) DateFormat.getDateFormat(activity).format(Date(info.lastModified)) else stringResource(R.string.el_none),
    )
    activity.DetailRow(stringResource(R.string.ef_label_path), info.path)
    activity.DetailRow(stringResource(R.string.geoip_custom_url_label), url.ifBlank { stringResource(R.string.el_none) })
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onDownload, enabled = !downloading && !importing) {
            if (downloading) CircularProgressIndicator(Modifier.padding(end = 6.dp)) else Text(stringResource(R.string.cfg_download))
        }
        OutlinedButton(onClick = onImport, enabled = !downloading && !importing) { Text(stringResource(R.string.cfg_import)) }
        OutlinedButton(onClick = onCustomUrl) { Text(stringResource(R.string.geoip_custom_url_label)) }
    }
}
