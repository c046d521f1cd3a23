package app.ui3

import com.calreza.chute.R
import app.proxy.editor.FormComponents
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import androidx.compose.runtime.Composable

object RuleListUtils {
    @Composable
    fun ruleList(
        lines: List<String>,
        onAdd: () -> Unit,
        onEdit: (Int) -> Unit,
        onDelete: (Int) -> Unit,
        onDuplicate: (Int) -> Unit,
        onReorder: (Int, Int) -> Unit,
    ) {
        FormComponents.EditableListPanel(
            title = stringResource(R.string.el_title_rules),
            lines = lines,
            emptyText = stringResource(R.string.el_no_rules),
            onAdd = onAdd,
            onEdit = onEdit,
            onDelete = onDelete,
            onMove = onReorder,
            onDuplicate = onDuplicate,
        )
    }

    /**
     * Maps a capacity and overflow policy to a Channel. RENDEZVOUS with a non-SUSPEND policy is
     * built as a BUFFERED channel using that policy.
     */
    fun createChannel(
        capacity: Int = Channel.RENDEZVOUS,
        onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    ): Channel<Any?> = when (capacity) {
        Channel.RENDEZVOUS -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) Channel(Channel.RENDEZVOUS)
            else Channel(Channel.BUFFERED, onBufferOverflow)
        }
        Channel.CONFLATED -> {
            // CONFLATED accepts only SUSPEND. Any other policy throws IllegalArgumentException.
            require(onBufferOverflow == BufferOverflow.SUSPEND) {
                "CONFLATED capacity cannot be used with non-default onBufferOverflow"
            }
            Channel<Any?>(capacity = Channel.CONFLATED)
        }
        Channel.UNLIMITED -> Channel(Channel.UNLIMITED)
        Channel.BUFFERED -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) Channel(Channel.BUFFERED)
            else Channel(Channel.BUFFERED, onBufferOverflow)
        }
        else -> {
            if (onBufferOverflow == BufferOverflow.SUSPEND) Channel(capacity)
            else Channel(capacity, onBufferOverflow)
        }
    }


}
