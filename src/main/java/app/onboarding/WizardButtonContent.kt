/*
 * Holds reusable button labels, each a composable RowScope lambda that shows one string resource.
 * The discard labels use the theme's error color, and the skip label uses the primary color at 15
 * sp.
 */
package app.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

/** Content lambdas for the wizard's text buttons. */
internal object WizardButtonContent {
    /**
     * Uses the cfg_large_rule_table_continue string, unlike the other labels, which use onboard_wz
     * strings.
     */
    val LARGE_RULE_CONTINUE: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cfg_large_rule_table_continue))
    }
    val CONTINUE: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onboard_wz_continue))
    }
    val DISCARD_COLORED: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onboard_wz_discard), color = MaterialTheme.colorScheme.error)
    }
    /**
     * Shows the same text as CONTINUE with the default style.
     */
    val CONTINUE2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onboard_wz_continue))
    }
    val SKIP: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onboard_wz_skip), color = MaterialTheme.colorScheme.primary, fontSize = 15.sp)
    }
    /**
     * Shows the subscription paste string with the default style.
     */
    val PASTE: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onboard_wz_subscription_paste))
    }
    val ADD_DOMAIN: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onboard_wz_websites_add_domain))
    }
    /**
     * Same text and error color as DISCARD_COLORED.
     */
    val DISCARD: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.onboard_wz_discard), color = MaterialTheme.colorScheme.error)
    }
}
