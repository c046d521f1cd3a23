package spinner

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calreza.chute.R
import kotlinx.coroutines.delay

/** The kind of a screen's transient message; LOADING shows a progress indicator and stays until replaced. */
enum class MessageType { LOADING, INFO, SUCCESS, FAIL }

/** A transient message a screen shows over its content for [duration] seconds (infinite: until cleared). */
data class ErrorInfo(
    val type: MessageType,
    val message: String,
    val duration: Float = 2f,
    val key: Any? = null,
)

val SpinnerSize = 40.dp

/**
 * Draws [content] and, over it, the message [state] holds: a 150 dp card with the type's icon (a progress
 * indicator while loading) and the text. A message with a finite duration clears itself after that many
 * seconds.
 */
@Composable
fun Spinner(state: MutableState<ErrorInfo?>, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        content()
        val value = state.value
        if (value != null) {
            Column(
                Modifier.align(Alignment.Center)
                    .padding(horizontal = 40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xE6222222))
                    .sizeIn(minWidth = 150.dp, minHeight = 150.dp)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val icon = when (value.type) {
                    MessageType.LOADING -> null
                    MessageType.INFO -> R.drawable.icon_info
                    MessageType.SUCCESS -> R.drawable.icon_success
                    MessageType.FAIL -> R.drawable.icon_failure
                }
                if (icon == null) {
                    CircularProgressIndicator(Modifier.size(SpinnerSize), color = Color.White)
                } else {
                    Image(painterResource(icon), stringResource(R.string.main_state_icon), Modifier.size(SpinnerSize))
                }
                Text(value.message, color = Color.White, textAlign = TextAlign.Center)
            }
            if (value.duration != Float.POSITIVE_INFINITY) {
                LaunchedEffect(value) {
                    delay((value.duration * 1000).toLong())
                    if (state.value === value) state.value = null
                }
            }
        }
    }
}
