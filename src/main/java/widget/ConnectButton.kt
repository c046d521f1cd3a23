package widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.chute.R

/**
 * The home screen's power switch: the on or off switch image, or a progress ring while the tunnel starts
 * or stops. A tap asks for the opposite of [connected]; it is ignored while [connecting].
 */
@Composable
fun ConnectButton(
    modifier: Modifier,
    connected: State<Boolean>,
    connecting: State<Boolean>,
    onToggle: (Boolean) -> Unit,
) {
    Box(
        modifier.clip(CircleShape)
            .clickable(enabled = !connecting.value) { onToggle(!connected.value) }
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (connecting.value) {
            CircularProgressIndicator(
                Modifier.fillMaxSize(),
                color = if (connected.value) Color(0xFF1275D8) else Color(0xFF8E8E93),
                strokeWidth = 4.dp,
                trackColor = Color(0x33000000),
            )
        } else {
            Image(
                painterResource(if (connected.value) R.drawable.switch_on else R.drawable.switch_off),
                stringResource(R.string.main_switch_image),
                Modifier.fillMaxSize(),
            )
        }
    }
}
