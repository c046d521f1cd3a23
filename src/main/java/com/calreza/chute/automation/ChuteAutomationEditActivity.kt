/*
 * Builds the plug-in configure screen, where the user picks one of three actions and hands it back
 * to the host as a bundle. onCreate reads a saved action only for an edit request and uses it to
 * seed a Compose selection state. It then draws one ActionItem card per entry from actionItems().
 * Tapping a card stores that spec's literal. Save returns the literal under "chute.action", with
 * its blurb, and closes the screen. The literals START, STOP and TOGGLE are the values
 * AutomationReceiver's FIRE_SETTING branch switches on.
 */
package com.calreza.chute.automation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import com.calreza.chute.R
import app.language.LocaleSettings
import plugin.ActionSpec

/**
 * Configure screen for the automation plugin: one selectable card per action (start, stop,
 * toggle). When the host asks to edit an existing setting, the previously saved action is
 * pre-selected.
 */
class ChuteAutomationEditActivity : ComponentActivity() {
    /**
     * Wraps the incoming context with LocaleSettings before the activity uses it, so the string
     * lookups below go through that wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved action is only read back for an edit request.
        val initialAction =
            if (intent?.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING") {
                // A missing bundle or key leaves this null, and no card starts selected; a literal
                // that matches no spec also leaves every card unselected.
                intent?.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")?.getString("chute.action")
            } else {
                null
            }
        enableEdgeToEdge()
        setContent {
            // Seeded once from initialAction; remember keeps the choice across recompositions, and
            // each card's onClick overwrites it.
            var selected by remember { mutableStateOf(initialAction) }
            MaterialTheme {
                Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                    // actionItems() builds a fresh list on each call, and its order (start, stop,
                    // toggle) sets the card order on screen.
                    actionItems().forEach { spec ->
                        ActionItem(
                            label = stringResource(spec.titleRes),
                            subtitle = stringResource(spec.subtitleRes),
                            selected = selected == spec.literal,
                            onClick = { selected = spec.literal },
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                    // While nothing is selected the let block is skipped, so Save sets no result
                    // and the screen stays open.
                    TextButton(
                        onClick = {
                            selected?.let { action ->
                                // The host shows the blurb as the setting's summary.
                                val blurb = actionItems().firstOrNull { it.literal == action }?.let { getString(it.blurbRes) }
                                // The blurb is looked up by the same literal; it is null only when
                                // the literal matches no spec, and the extra is still put in that
                                // case.
                                setResult(
                                    Activity.RESULT_OK,
                                    Intent().putExtra(
                                        "com.twofortyfouram.locale.intent.extra.BUNDLE",
                                        Bundle().apply { putString("chute.action", action) },
                                    ).putExtra("com.twofortyfouram.locale.intent.extra.STRING_BLURB", blurb),
                                )
                                // Finishing right after setResult delivers RESULT_OK and the
                                // bundle to the host.
                                finish()
                            }
                        },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    ) {
                        Text(stringResource(R.string.plugin_save))
                    }
                }
            }
        }
    }

    /** One spec per configure-screen card: the stored action literal and its string resources. */
    fun actionItems(): List<ActionSpec> =
        listOf(
            ActionSpec("START", R.string.plugin_action_start, R.string.plugin_action_start_subtitle, R.string.plugin_blurb_start),
            ActionSpec("STOP", R.string.plugin_action_stop, R.string.plugin_action_stop_subtitle, R.string.plugin_blurb_stop),
            ActionSpec("TOGGLE", R.string.plugin_action_toggle, R.string.plugin_action_toggle_subtitle, R.string.plugin_blurb_toggle),
        )

    /**
     * Draws one selectable row: title above a smaller subtitle, with a radio button at the start.
     */
    @Composable
    fun ActionItem(
        label: String,
        subtitle: String,
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        // The whole row is clickable with the same callback as the radio button, so tapping either
        // one selects the action.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = onClick)
            Column(modifier = Modifier.padding(start = 10.dp)) {
                // The title uses onSurface at 15sp and the subtitle onSurfaceVariant at 12sp, so
                // the subtitle reads as secondary.
                Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}
