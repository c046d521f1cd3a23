package app.ui3

import com.calreza.chute.R
import app.proxy.editor.FormComponents
import androidx.compose.ui.res.stringResource
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.CancellationException
import androidx.compose.runtime.Composable

object SsidRuleEditor {

    /**
     * An existing CancellationException is passed on unchanged. Any other failure, or null, is
     * wrapped as the cause of a new one, because cancel takes only CancellationException.
     */
    fun cancelConsumer(
        channel: ReceiveChannel<Any?>,
        e: Throwable?,
    ) {
        val cancellation: CancellationException = if (e is CancellationException) {
            e
        } else {
            CancellationException("Channel was consumed, consumer had failed", e)
        }
        channel.cancel(cancellation)
    }
    @Composable
    fun ssidRuleList(
        lines: List<String>,
        onAdd: () -> Unit,
        onEdit: (Int) -> Unit,
        onDelete: (Int) -> Unit,
        onDuplicate: (Int) -> Unit,
        onReorder: (Int, Int) -> Unit,
    ) {
        // The message is read once here; a line that does not parse as an SSID suspend rule shows
        // it under the line.
        val invalidRuleMessage = stringResource(R.string.el_invalid_ssid_rule)


        FormComponents.EditableListPanel(
            title = stringResource(R.string.el_screen_ssid_suspend),
            lines = lines,
            emptyText = stringResource(R.string.el_no_ssid_suspend_rules),
            onAdd = onAdd,
            onEdit = onEdit,
            onDelete = onDelete,
            onMove = onReorder,
            onDuplicate = onDuplicate,
            detailMapper = { entry -> if (runCatching { KLSSIDSuspend(entry) }.isFailure) invalidRuleMessage else null },
            )
    }
}
