/*
 * Renders one Text in a composable slot, with the integer kind choosing where the string comes
 * from and how it is laid out. The text field is shown as is, inserted into a string resource, or
 * used as a key that picks a resource. Kinds 0, 9 and 15 fall back to a resource title when text
 * is null, while most other kinds assert text non-null with !! and throw on null.
 */
package app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

/** Text slot content; [kind] selects which text is shown and how it is laid out. */
internal class TextContentLambda(
    @JvmField val text: String?,
    @JvmField val kind: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any kind outside 0 to 19 reaches else, where "rule" and "direct" map to their own mode
        // labels and any other text, null included, maps to the proxy label.
        when (kind) {
            0 -> {
                Text(
                    text ?: stringResource(R.string.cfg_remote_configurations_title),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            1 -> Text(text!!)
            2 -> Text(text!!)
            3 -> Text(text!!, maxLines = 1)
            4 -> Text(text!!, maxLines = 1, overflow = TextOverflow.Ellipsis)
            5 -> Text(text!!)
            // Here text is a format argument of the message resource, not shown by itself.
            6 -> Text(stringResource(R.string.main_deep_link_import_message, text!!))
            7 -> Text(text!!, maxLines = 1)
            8 -> Text(text!!, maxLines = 1, overflow = TextOverflow.Ellipsis)
            9 -> {
                Text(
                    text ?: stringResource(R.string.main_remote_configurations_title),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Kind 10 alone uses the onSurfaceVariant colour.
            10 -> Text(text!!, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            11 -> Text(text!!)
            12 -> Text(text!!)
            13 -> Text(stringResource(R.string.remote_upload_confirm_message, text!!))
            14 -> Text(text!!)
            15 -> {
                Text(text ?: stringResource(R.string.el_hostname))
            }
            16 -> Text(text!!)
            17 -> {
                // An empty string draws nothing, leaving the slot blank; null still throws.
                if (text!!.isNotEmpty()) Text(text)
            }
            18 -> Text(text!!)
            19 -> Text(text!!)
            else ->
                Text(
                    stringResource(
                        when (text) {
                            "rule" -> R.string.remote_mode_rule
                            "direct" -> R.string.remote_mode_direct
                            else -> R.string.remote_mode_proxy
                        }
                    ),
                    fontSize = 12.sp
                )
        }
    }
}
