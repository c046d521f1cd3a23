/*
 * Compose UI and helpers that prompt the user to buy a license and track whether the app is
 * licensed. showProBanner lays out a tinted rounded card holding a clickable circular badge, the
 * caller's message and a purchase button. The badge is drawn through spacerWithPadding from
 * ProBadgeMetrics, and tapping it opens LicenseActivity directly, while the button only calls the
 * caller's callback. launchLicenseActivity opens the same activity with analytics extras attached.
 * rememberLicenseState reads the license gate on first composition and again on every ON_RESUME,
 * so the UI picks up changes made while the screen was in the background.
 */
package app.license

import android.content.Context
import android.content.Intent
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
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
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlin.math.roundToInt

/**
 * The first three colours are the stops of the diagonal gradient in drawGradientBackground, and
 * colorSecondary also tints the banner card.
 */
val colorPrimary: Color = Color(0xFFFFEAAA)
val colorSecondary: Color = Color(0xFFF5C04A)
val colorTertiary: Color = Color(0xFFD69226)
val colorDark: Color = Color(0xFF4A2C00)
val colorBrand: Color = Color(150, 96, 12, 115)


val paddingSmall: Dp = 18.dp
val paddingMedium: Dp = 16.dp
val paddingLarge: Dp = 34.dp

@Composable
fun spacerWithPadding(badgeSize: Dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current

    // The metrics are rebuilt only when the badge size or the screen density changes, and the
    // Canvas takes its size from them, so badgeSize reaches layout only through ProBadgeMetrics.
    val metrics = remember(badgeSize, density.density) {
        ProBadgeMetrics(badgeSize, density.density)
    }

    Canvas(modifier.size(metrics.width, metrics.height)) {
        metrics.draw(this)
    }
}

@Composable
fun showLicensePrompt(badgeSize: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val licContactSupportText = stringResource(R.string.lic_chute_pro)
    // The clip is applied before the click modifier, so the pressed ripple is drawn inside the
    // circle rather than across the square canvas.
    val bgShape = modifier.clip(CircleShape)

    // Screen readers announce the Pro label as the element's description and the purchase text
    // below as its click action.
    val lClick = bgShape.semantics { contentDescription = licContactSupportText }

    val licPurchaseText = stringResource(R.string.lic_purchase_license)
    val textColor = Role.Button

    // Opens LicenseActivity with no analytics extras, unlike launchLicenseActivity.
    val purchaseLicenseOnClick = {
        context.startActivity(Intent(context, LicenseActivity::class.java))
    }

    spacerWithPadding(
        badgeSize,
        lClick.clickable(
            onClickLabel = licPurchaseText,
            role = textColor,
            onClick = purchaseLicenseOnClick,
        )
    )
}
@Composable
fun showProBanner(text: String, onGetChutePro: () -> Unit, modifier: Modifier = Modifier) {
        val backgroundLuminance = MaterialTheme.colorScheme.background.luminance()
        // A background with luminance below 0.5 counts as dark and gets a slightly fainter tint,
        // 0.16 alpha instead of 0.2.
        val isDark = backgroundLuminance < 0.5f

        val fontSize = 13.sp
        val ft = with(LocalDensity.current) { fontSize.toPx() }

        // Half the cap height of the text, used to line its middle up with the badge's centre.
        val bounds = Rect()
        val measurePaint = Paint().apply { textSize = ft }
        measurePaint.getTextBounds("H", 0, "H".length, bounds)
        // getTextBounds reports top as a negative distance above the baseline, so negating and
        // halving it gives a positive pixel offset; for an "H" 10 px tall, the offset is 5.
        val verticalOffset = -bounds.top.toFloat() / 2f

        val shape = RoundedCornerShape(14.dp)
        val borderAlpha = if (isDark) 0.16f else 0.2f

        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colorSecondary.copy(alpha = borderAlpha))
                .padding(start = 12.dp, top = 11.dp, end = 6.dp, bottom = 2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row {
                // Both children use alignBy, so the Row moves them until the badge's vertical
                // centre and the line half a cap height above the text's first baseline sit at the
                // same height.
                showLicensePrompt(paddingSmall, Modifier.alignBy { it.measuredHeight / 2 })

                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp, end = 8.dp)
                        .alignBy { it[FirstBaseline] - verticalOffset.roundToInt() },
                    fontSize = fontSize,
                )
            }

            // The button does not start the activity itself; it defers to the caller's callback.
            TextButton(onClick = onGetChutePro, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.lic_purchase_license))
            }
        }
    }

@Composable
fun textSizeFor(fontSize: TextUnit): Dp {
        val d = with(LocalDensity.current) { fontSize.toDp() }
        // Scales the font size by 1.15 in dp, rounds it and clamps it to 15..22 dp. At font scale
        // 1, 13.sp gives 14.95, which rounds to 15, and 20.sp gives 23, which is clamped to 22.
        return (d.value * 1.15f).roundToInt().coerceIn(15, 22).dp
}
/**
 * Paints two layers that both start at the top-left of the draw scope, with the white glow drawn
 * over the diagonal gradient.
 */
fun DrawScope.drawGradientBackground() {
        val w = size.width
        val h = size.height

        // Diagonal gradient over the whole area.
        drawRect(
            brush = Brush.linearGradient(
                0.0f to colorPrimary,
                0.48f to colorSecondary,
                1.0f to colorTertiary,
                start = Offset.Zero,
                end = Offset(w, h),
            )
        )

        // White highlight fading out over the top 55% of the height.
        val radiusGlow = size.height * 0.55f
        val glowStops = arrayOf(
            0.0f to Color.White.copy(alpha = 0.45f),
            1.0f to Color.White.copy(alpha = 0.0f) // Transparent
        )
        // The rect is only radiusGlow tall, so the lower 45% of the area keeps the plain diagonal
        // gradient, and the glow reaches full transparency exactly where the rect ends.
        drawRect(
            brush = Brush.linearGradient(
                *glowStops,
                start = Offset(0.0f, 0.0f),
                end = Offset(0.0f, radiusGlow),
            ),
            size = Size(size.width, radiusGlow),
        )


    }

fun launchLicenseActivity(
        context: Context,
        source: String?,
        feature: String?,
    ) {
        val flags = Intent(context, LicenseActivity::class.java).apply {
            // The source key is always written, even when null, but the feature key is added only
            // when a feature is given, so a receiver can check hasExtra for the feature only.
            putExtra("com.calreza.chute.extra.ANALYTICS_SOURCE", source)
            if (feature != null) {
                putExtra("com.calreza.chute.extra.ANALYTICS_FEATURE", feature)
            }
        }
        context.startActivity(flags)
    }
@Composable
fun rememberLicenseState(): MutableState<Boolean> {
    val context = LocalContext.current

    // The gate is built once per Context and reused across recompositions.
    val gate = remember(context) {
        ChuteLicenseGate(LicenseManager(context), LicenseRecordCodec.getInstance(context))
    }

    val state = remember(gate) {
        // The state is seeded from the gate on first composition; later recompositions keep the
        // stored value instead of asking the gate again.
        mutableStateOf(gate.isLicensed())
    }

    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner, gate) {
        // Refresh the license state whenever the screen comes back to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Replaces any value a caller wrote into the returned state with the gate's
                // current answer.
                state.value = gate.isLicensed()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the owner or gate changes or the composable leaves, so an
        // old observer stops writing to this state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return state
}
