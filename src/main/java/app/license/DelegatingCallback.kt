/*
 * Packs three unrelated callbacks into one Function1, chosen by kind: 0 styles a graphics layer
 * from animation values, 1 fills a lazy list with licence rows, and any other kind turns a licence
 * error into a DelayedStateSetter. Each branch casts captured1 to captured5 and value to its own
 * types. The caller must supply them in that order, or invoke throws ClassCastException.
 */
package app.license

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import app.ui5.LicenseEntryRow
import app.util2.LicenseViewModel
import com.CalreZa.KLNEKit.Network.DelayedStateSetter

/**
 * The captured slots have no fixed meaning; each branch of invoke gives them one. Kinds 0 and 1
 * return Unit, and the error branch returns a setter or null.
 */
internal class DelegatingCallback(
    private val kind: Int,
    private val captured1: Any?,
    private val captured2: Any?,
    private val captured3: Any?,
    private val captured4: Any?,
    private val captured5: Any?,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            val alpha = captured1 as Animatable<Float, AnimationVector1D>
            val scale = captured2 as Animatable<Float, AnimationVector1D>
            val offset = captured3 as Animatable<Float, AnimationVector1D>
            val density = captured4 as Density
            val baseScale = captured5 as State<Float>
            val layer = value as GraphicsLayerScope
            layer.alpha = alpha.value
            val scaleValue = scale.value
            // The animated scale multiplies the base scale, so base 1.0 with an animated 0.9 gives
            // 0.9 on both axes.
            val layerScale = baseScale.value * scaleValue
            layer.scaleX = layerScale
            layer.scaleY = layerScale
            val offsetValue = offset.value
            // The offset is converted from dp to pixels: offset 8 at density 2.75 moves the layer
            // 22 px down.
            layer.translationY = density.density * offsetValue
            // ModulateAlpha applies alpha to each draw call instead of an offscreen buffer.
            layer.compositingStrategy = CompositingStrategy.ModulateAlpha
            Unit
        }
        1 -> {
            val entries = captured1 as List<Any>
            val selectedKey = captured2 as String
            val onPrimaryAction = captured3 as (Any) -> Unit
            val onSecondaryAction = captured4 as (Any) -> Unit
            val onTertiaryAction = captured5 as (Any) -> Unit
            val listScope = value as LazyListScope
            // Each row's key is the entry itself, so entries must be distinct to avoid duplicate
            // keys.
            listScope.items(
                count = entries.size,
                key = { index -> entries[index] },
                itemContent = { index ->
                    LicenseEntryRow(entries[index], selectedKey, onPrimaryAction, onSecondaryAction, onTertiaryAction)
                },
            )
            Unit
        }
        else -> {
            val licenseOperation = captured1 as LicenseResetMode
            val viewModel = captured2 as LicenseViewModel
            val authError = captured3 as MutableState<String?>
            val scanState = captured4 as MutableState<*>
            val isLoggingIn = captured5 as MutableState<Boolean>
            val error = value as Throwable
            // A non-ChuteLicenseException, or one with no parsed cooldown, yields null; otherwise
            // the seconds become a Long for DelayedStateSetter.
            val result = (error as? ChuteLicenseException)?.let { licenseException ->
                LicenseResponseParser.parseCooldown(licenseException)?.let { seconds ->
                    DelayedStateSetter(
                        licenseOperation,
                        seconds.toLong(),
                        viewModel,
                        authError,
                        scanState,
                        isLoggingIn,
                    )
                }
            }
            result
        }
    }
}
