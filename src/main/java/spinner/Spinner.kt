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
import app.ui2.NoticeType
import com.calreza.chute.R
import notice.NoticeMessage
import kotlinx.coroutines.delay

val SpinnerSize = 40.dp

/**
 * Draws [content] and, over it, the notice [state] holds: a 150 dp card with the type's icon (a progress
 * indicator while loading) and the text. A notice with a finite pause clears itself after that many
 * seconds.
 */
@Composable
fun Spinner(state: MutableState<NoticeMessage?>, content: @Composable () -> Unit) {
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
                val icon = when (value.noticeType) {
                    NoticeType.LOADING -> null
                    NoticeType.INFO -> R.drawable.icon_info
                    NoticeType.SUCCESS -> R.drawable.icon_success
                    NoticeType.FAIL -> R.drawable.icon_failure
                }
                if (icon == null) {
                    CircularProgressIndicator(Modifier.size(SpinnerSize), color = Color.White)
                } else {
                    Image(painterResource(icon), stringResource(R.string.main_state_icon), Modifier.size(SpinnerSize))
                }
                Text(value.text, color = Color.White, textAlign = TextAlign.Center)
            }
            if (value.pauseSeconds != Float.POSITIVE_INFINITY) {
                LaunchedEffect(value) {
                    delay((value.pauseSeconds * 1000).toLong())
                    if (state.value === value) state.value = null
                }
            }
        }
    }
}
