package com.calreza.chute.diagnostics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.diagnostics.ConnectionReport
import app.diagnostics.DiagnosticCategory
import app.diagnostics.DiagnosticsCollector
import app.ui3.ConnectionInfoUi
import com.calreza.chute.ChuteTheme
import com.calreza.chute.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The report of one [category]; it is read off the main thread, again on each refresh. */
@Composable
fun DiagnosticsScreen(activity: DiagnosticsActivity, category: DiagnosticCategory) {
    val report = remember { mutableStateOf(ConnectionReport(emptyList())) }
    val generation = remember { mutableIntStateOf(0) }
    LaunchedEffect(generation.intValue) {
        report.value = withContext(Dispatchers.IO) {
            runCatching { DiagnosticsCollector.collect(activity, category) }.getOrElse { ConnectionReport(emptyList()) }
        }
    }
    val title = stringResource(
        when (category) {
            DiagnosticCategory.NETWORK -> R.string.set_network_diagnosis
            DiagnosticCategory.PROXY -> R.string.set_proxy_diagnosis
            DiagnosticCategory.ROUTE -> R.string.set_group_vpn_routing
        },
    )
    ChuteTheme {
        ConnectionInfoUi.renderCard(title, report.value) { generation.intValue++ }
    }
}
