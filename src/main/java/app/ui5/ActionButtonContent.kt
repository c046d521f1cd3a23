/*
 * Provides ready-made slot lambdas for Compose buttons and for one column. Each button lambda runs
 * in RowScope and draws one localized string in a Text. The Wi-Fi lambda runs in ColumnScope and
 * lays out three step captions with a Section() between each pair. Several values show the same
 * string as another (three cancel labels and three close labels), but each one is its own lambda
 * value.
 */
package app.ui5

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R

// Labels shown inside TextButtons, plus the Wi-Fi steps group content.

internal val CANCEL_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_cancel))
}

internal val CLOSE_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_close))
}

internal val PURCHASE_LICENSE_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.lic_purchase_license))
}

internal val STOP_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_stop))
}

internal val CANCEL_BUTTON_2: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_cancel))
}

/**
 * This is the only label here with its own color. The fixed ARGB value goes straight to Text, so
 * it does not follow the theme.
 */
internal val ERROR_VIEW_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cfg_error_view_errors), color = Color(0xFFB3261E))
}

internal val SAVE_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_save))
}

internal val CANCEL_BUTTON_3: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_cancel))
}

internal val CLOSE_BUTTON_2: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_close))
}

internal val VPN_LOCKDOWN_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_vpn_lockdown_settings))
}

internal val CLOSE_BUTTON_3: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_close))
}

internal val IMPORT_BUTTON: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.main_import))
}

/**
 * The order is fixed as step 1, Section, step 2, Section, step 3. A new step needs its own Section
 * before it to keep that alternating pattern.
 */
internal val WIFI_STEPS_CONTENT: @Composable ColumnScope.() -> Unit = {
    CaptionText(stringResource(R.string.wifi_step_1))
    Section()
    CaptionText(stringResource(R.string.wifi_step_2))
    Section()
    CaptionText(stringResource(R.string.wifi_step_3))
}
