package app.ui3

import com.calreza.chute.R
import app.proxy.editor.FormComponents
import update.UpdateUtils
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
        list: ArrayList<Any?>,
        onAdd: () -> Unit,
        onEdit: (Any?) -> Unit,
        onDelete: (Any?) -> Unit,
        onDuplicate: (Any?) -> Unit,
        onReorder: (Int, Int) -> Unit,
    ) {
        // The message is read once here, outside validate, which rejects entries whose toString()
        // is blank.
        val invalidRuleMessage = UpdateUtils.getStringRes(R.string.el_invalid_ssid_rule)


        FormComponents.EditableListPanel(
            title = UpdateUtils.getStringRes(R.string.el_screen_ssid_suspend),
            items = list,
            emptyText = UpdateUtils.getStringRes(R.string.el_no_ssid_suspend_rules),
            onAdd = onAdd,
            onEdit = onEdit,
            onDelete = onDelete,
            onReorder = onReorder,
            onDuplicate = onDuplicate,
            validate = { entry -> if (entry.toString().isBlank()) invalidRuleMessage else null },
            )
    }
}
