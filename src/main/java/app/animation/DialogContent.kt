/*
 * Renders one text element whose content depends on a nullable string and on an index fixed at
 * construction. Most branches show the string as given and differ only in line limit, font size,
 * color or overflow setting. Some insert the string into a formatted resource message, some fall
 * back to a resource title when it is null, and one maps a mode keyword to a localized label.
 */
package app.animation

import androidx.compose.runtime.Composable
import app.util2.FontSizes
import app.util2.StringResources
import com.calreza.chute.R
import r0.b1_2
import r0.x5_2
import t2.p_2

/**
 * Holds no state beyond the two constructor values, so every recomposition draws the same branch
 * for a given instance.
 */
internal class DialogContent(
    private val value: String?,
    private val index: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Branches that use value!! throw NullPointerException when value is null. Only branches
        // 3, 5, 11, 14, 15, 21, 22 and the else branch accept null.
        when (index) {
            0 -> {
                // Limited to one line, and colored from the s field of b1_2.a's current value.
                x5_2.b(
                    text = value!!,
                    color = b1_2.a.current.s,
                    maxLines = 1,
                )
            }

            1 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            2 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            3 -> {
                // The value goes into the resource message without a null check, so a null reaches
                // format as is.
                x5_2.b(
                    text = StringResources.format(
                        R.string.remote_upload_confirm_message,
                        value
                    )
                )
            }

            4 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            5 -> {
                x5_2.b(
                    text = value ?: StringResources.string(R.string.el_hostname),
                )
            }

            6 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            7 -> {
                // An empty string draws nothing, so no text element is emitted for it.
                if (value!!.isNotEmpty()) x5_2.b(
                    text = value,
                )
            }

            8 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            9 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            10 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            11 -> {
                // Any value other than "rule" or "direct", including null, gets the proxy mode
                // label.
                val modeText = when (value) {
                    "rule" -> {
                        StringResources.string(R.string.remote_mode_rule)
                    }

                    "direct" -> {
                        StringResources.string(R.string.remote_mode_direct)
                    }

                    else -> {
                        StringResources.string(R.string.remote_mode_proxy)
                    }
                }
                x5_2.b(
                    text = modeText,
                    fontSize = FontSizes.sp(12),
                )
            }

            12 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            13 -> {
                // Uses a 12 sp size, the same theme color as branch 0, and font family p_2.c.
                x5_2.b(
                    text = value!!,
                    color = b1_2.a.current.s,
                    fontSize = FontSizes.sp(12),
                    fontFamily = p_2.c,
                )
            }

            14 -> {
                x5_2.b(
                    text = value ?: StringResources.string(R.string.cfg_remote_configurations_title),
                    overflow = 2,
                    maxLines = 1,
                )
            }

            15 -> {
                x5_2.b(
                    text = StringResources.format(
                        R.string.el_delete_refs_message,
                        value
                    )
                )
            }

            16 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            17 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            18 -> {
                // The text is kept to a single line.
                x5_2.b(
                    text = value!!,
                    maxLines = 1,
                )
            }

            19 -> {
                x5_2.b(
                    text = value!!,
                    overflow = 2,
                    maxLines = 1,
                )
            }

            20 -> {
                x5_2.b(
                    text = value!!,
                )
            }

            21 -> {
                x5_2.b(
                    text = StringResources.format(
                        R.string.lic_device_removed_message,
                        value
                    )
                )
            }

            22 -> {
                x5_2.b(
                    text = StringResources.format(
                        R.string.main_deep_link_import_message,
                        value
                    )
                )
            }

            23 -> {
                x5_2.b(
                    text = value!!,
                    maxLines = 1,
                )
            }

            24 -> {
                x5_2.b(
                    text = value!!,
                    overflow = 2,
                    maxLines = 1,
                )
            }

            else -> {
                x5_2.b(
                    text = value ?: StringResources.string(R.string.main_remote_configurations_title),
                    overflow = 2,
                    maxLines = 1,
                )
            }
        }
    }
}
