/*
 * Holds composable label lambdas shaped for a button's RowScope content slot, each reading its
 * text from string resources so the text follows the current locale.
 */
package app.mcp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R

// Text button labels used by the MCP screen.
object McpButtonLabel {
	val cancel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.set_cancel)) }
	val thisDevice: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.mcp_for_this_device)) }
	val otherDevices: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.mcp_for_other_devices)) }
	/**
	 * copy, copyAlt and copyFallback all render the same mcp_copy string, so choosing among them
	 * changes no visible text.
	 */
	val copy: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.mcp_copy)) }
	val copyAlt: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.mcp_copy)) }
	val copyFallback: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.mcp_copy)) }
}
