/*
 * Compose pieces that show license status and offer the Pro upgrade. A badge drawn on a Canvas
 * from remembered ProBadgeMetrics becomes a clickable button that opens the purchase dialog. The
 * banner places that button beside its message, lined up with the capital letters, above a
 * purchase button wired to the caller's callback. rememberLicenseState keeps the license check
 * result as Compose state and verifies again on every resume.
 */
package app.license

import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calreza.chute.R
import kotlin.math.roundToInt

val proCream = Color(0xFFFFEAAA)
val proAmber = Color(0xFFF5C04A)
val proOrange = Color(0xFFD69226)
val proBrown = Color(0xFF4A2C00)
/**
 * The integer channels are red, green, blue and alpha, so an alpha of 115 out of 255 is about 45%
 * opaque.
 */
val proTranslucentBrown = Color(150, 96, 12, 115)
val proBadgeSize = 18.dp
val paddingMedium = 16.dp
val buttonHeight = 34.dp

@Composable
fun proButton(size: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val title = stringResource(R.string.lic_chute_pro)
    // Clipping to a circle before clickable keeps the press indication inside the round badge.
    val buttonModifier = modifier
        .clip(CircleShape)
        .semantics { contentDescription = title }
        .clickable(
            onClickLabel = stringResource(R.string.lic_purchase_license),
            role = Role.Button,
        ) { showBuyChuteProDialog(context) }
    proBadge(size, buttonModifier)
}

@Composable
fun proBadge(size: Dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // The metrics are rebuilt only when the requested size or the screen density changes.
    val metrics = remember(size, density.density) { ProBadgeMetrics(size, density.density) }
    Canvas(modifier.size(metrics.width, metrics.height)) {
        drawProBadge(metrics)
    }
}

@Composable
fun licenseBanner(text: String, onGetChutePro: () -> Unit, modifier: Modifier = Modifier) {
    // A background with luminance under 0.5 counts as dark and gets the lighter 0.16 amber tint
    // instead of 0.2.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val fontSize = 13.sp
    val fontSizePx = with(LocalDensity.current) { fontSize.toPx() }
    // Half the cap height of the label font, used to line the badge up with the text.
    val bounds = Rect()
    val paint = Paint()
    paint.textSize = fontSizePx
    paint.getTextBounds("H", 0, 1, bounds)
    // Text bounds are measured from the baseline, so the top of "H" is negative; a top of -9 px
    // gives a cap height of 9 and a half of 4.5.
    val capHeight = -bounds.top.toFloat()
    val halfCapHeight = capHeight / 2
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(proAmber.copy(alpha = if (isDark) 0.16f else 0.2f))
            .padding(start = 12.dp, top = 11.dp, end = 6.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = g1.c_2.n,
    ) {
        Row(verticalAlignment = g1.c_2.k) {
            // The badge aligns by its vertical center, which is 9 dp down for an 18 dp badge, and
            // the Row matches that to the text's line.
            proButton(proBadgeSize, Modifier.alignBy { it.measuredHeight / 2 })
            Text(
                text,
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 8.dp)
                    .alignBy { (it[FirstBaseline] - halfCapHeight).roundToInt() },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = fontSize,
            )
        }
        // The badge opens the dialog itself, but this button passes the click to the caller.
        TextButton(onClick = onGetChutePro, modifier = Modifier.align(g1.c_2.q)) {
            Text(stringResource(R.string.lic_purchase_license))
        }
    }
}

@Composable
fun fontSizeFor(fontSize: TextUnit): Float {
    val size = with(LocalDensity.current) { fontSize.toDp() }
    // The dp value already includes font scaling. It is grown by 15%, rounded and clamped: 14 sp
    // at scale 1 gives 16.1, which rounds to 16, and 20 sp gives 23, which is clamped to 22.
    return (size.value * 1.15f).roundToInt().coerceIn(15, 22).toFloat()
}

@Composable
fun rememberLicenseState(): MutableState<Boolean> {
    val context = LocalContext.current
    val gate = remember(context) {
        LicenseGate(ChuteLicenseStore(context), ChuteLicenseIntegrity.getInstance(context))
    }
    // The first check runs synchronously during composition, so the state never starts out empty.
    val state = remember(gate) { mutableStateOf(gate.verifyLicense()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the owner and the gate, so if either changes, the old observer is
    // removed and a new one is registered.
    DisposableEffect(lifecycleOwner, gate) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Each resume runs the check again, so license changes made while the screen was
                // paused show up on return.
                state.value = gate.verifyLicense()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Unregistering on dispose keeps the observer from outliving this composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    return state
}
