/*
 * Provides stateless Compose building blocks for screens: a full-width action bar with an optional
 * secondary button above the primary one, a bordered clickable card with a title and a detail
 * line, a centered progress spinner with a caption, and a 56 dp top bar. None of them keeps state;
 * each one lays out the strings and callbacks its caller passes and sends clicks back through
 * those callbacks. The file also has a helper that wraps a suspend block as an unstarted coroutine
 * stored in a new EffectHolder.
 */
package app.util2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import transition.EffectHolder

/**
 * Stacks one or two full-width rounded buttons 8 dp apart. The enabled flag only affects the
 * primary button, so the secondary button stays clickable while the primary one is disabled.
 */
@Composable
internal fun primaryActionBar(
    primaryLabel: String,
    onPrimary: () -> Unit,
    enabled: Boolean = true,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The secondary button appears only when both its label and its handler are given. A label
        // without a handler, or a handler without a label, shows only the primary button.
        if (secondaryLabel != null && onSecondary != null) {
            OutlinedButton(
                onClick = onSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = RoundedCornerShape(18.dp)
            ) {
                Text(
                    secondaryLabel,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // The primary button is drawn last, so it sits below the secondary one, and it is 4 dp
        // taller (50 dp against 46 dp).
        Button(
            onClick = onPrimary,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(18.dp)
        ) {
            Text(
                primaryLabel,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The whole card is one click target. clip comes before background and clickable, so the fill and
 * the ripple both follow the 18 dp corners. padding comes last, so the padded area is clickable
 * too.
 */
@Composable
fun titleDetailRow(title: String, detail: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                RoundedCornerShape(18.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

/**
 * Always shows an indeterminate spinner above the caption, centered horizontally, with 24 dp of
 * space above and below.
 */
@Composable
internal fun sectionCaption(caption: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Text(
            caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Keeps the title centered by reserving a 48 dp slot on each side. When the back button or the
 * action is absent, a Spacer of the same width takes its place, and the title fills the remaining
 * width through weight.
 */
@Composable
internal fun topAppBar(
    title: String,
    onBack: () -> Unit,
    action: (() -> Unit)?,
    showBack: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showBack) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        } else {
            Spacer(modifier = Modifier.width(48.dp))
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        if (action != null) {
            FilledTonalIconButton(onClick = action) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
        } else {
            Spacer(modifier = Modifier.width(48.dp))
        }
    }
}

/**
 * createCoroutineUnintercepted only creates the coroutine, so block does not run until something
 * resumes holder. The holder is both the receiver of block and the completion that is notified
 * when block finishes or throws.
 */
internal fun channelFlow(block: suspend EffectHolder<Unit>.() -> Unit): EffectHolder<Unit> {
    return EffectHolder<Unit>().apply {
        holder = block.createCoroutineUnintercepted(this, this)
    }
}
