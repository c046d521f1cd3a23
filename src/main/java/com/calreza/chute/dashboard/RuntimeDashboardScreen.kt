package com.calreza.chute.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui3.showTunnelDetail
import com.calreza.chute.ChuteTheme
import com.calreza.chute.R

/** The runtime dashboard: a title bar over the dashboard's tabs (statistics, tunnels, DNS, UDP, logs). */
@Composable
fun RuntimeDashboardScreen(activity: RuntimeDashboardActivity) {
    ChuteTheme {
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                .statusBarsPadding().navigationBarsPadding(),
        ) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { activity.finish() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.dash_back))
                }
                Text(
                    stringResource(R.string.dash_title),
                    modifier = Modifier.padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Nothing below the title until the first read of the engine is done.
            val snapshot = activity.snapshot.value ?: return@Column
            showTunnelDetail(
                snapshot = snapshot,
                onDeleteRecord = activity::deleteDnsRecord,
                onExportLogs = activity::exportLogs,
                onClearDns = activity::purgeDns,
                onTabSelected = {},
            )
        }
    }
}
