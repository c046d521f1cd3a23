/*
 * Supplies the content of a row-scoped button. The kind picks one of three labels: refresh now,
 * activate again, or resend code, where the resend label shows the remaining cooldown.
 */
package app.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.calreza.chute.R

internal class ResendButtonLambda(
    private val cooldownSeconds: Long,
    private val kind: Int,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Any kind other than 0 or 1 falls through to the resend text, which uses the value as
        // seconds and ignores color and weight.
        when (kind) {
            // Kinds 0 and 1 carry a packed text color instead of a cooldown.
            0 -> Text(
                text = stringResource(R.string.lic_refresh_now),
                color = Color(cooldownSeconds.toULong()),
                fontWeight = FontWeight.f,
            )
            1 -> Text(
                text = stringResource(R.string.lic_activate_again),
                color = Color(cooldownSeconds.toULong()),
                fontWeight = FontWeight.f,
            )
            else -> Text(if (cooldownSeconds > 0) {
                val s1 = stringResource(R.string.lic_code_resend_in, cooldownSeconds.toInt())
                s1
            } else {
                // This label is used when the cooldown is zero or negative, for example once the
                // countdown has run out.
                val s = stringResource(R.string.lic_code_resend)
                s
            })
        }
    }
}
