/*
 * Fills the activity's window with the themed MCP screen, wires each user action to an activity
 * method, and overlays the toast host.
 */
package app.mcp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.OptionStringAppender
import app.ui.ThemedSurface
import app.util2.McpScreen
import com.calreza.chute.mcp.McpActivity

@Composable
fun McpActivity.McpScreenContent() {
	ThemedSurface {
		Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
			McpScreen(
				state.value,
				{ confirmRevoke() },
				{ confirmModeChange() },
				{ dismissPending() },
				this@McpScreenContent::copy,
				{ swapToken(it) },
				{ selectTarget(it) },
				null
			)
			// It is declared after McpScreen inside the Box, so toasts draw above the screen, and
			// dismissing one calls back into the activity.
			OptionStringAppender.Host(toastState, { dismissToast() }, content = FlushRunnable.content)
		}
	}
}
