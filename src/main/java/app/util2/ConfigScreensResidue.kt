package app.util2
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.node.pop
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.core.ChuteConfigurationDocument
import app.chute.download.DownloadInfo
import com.calreza.chute.R
import java.util.logging.Level
import java.util.logging.Logger

@Composable
fun DownloadEntry(
    download: DownloadInfo,
    enabled: Boolean,
    onClick: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .clickable(enabled = enabled) { onClick(download.title) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                download.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A blank websocket means the alternate value is shown in its place, and whitespace
            // alone counts as blank.
            Text(
                if (download.websocket.isBlank()) download.alternate else download.websocket,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        Text(
            stringResource(R.string.cfg_download),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoDialog(
    title: () -> Unit,
    page: () -> Unit,
    repositories: () -> Unit,
    interval: () -> Unit,
    defaultDownload: () -> Unit,
    preferredRepository: () -> Unit,
    autoDownloadPage: () -> Unit,
    needsBackupCores: () -> Unit,
    onDismiss: () -> Unit
) {
    var swipeBreak by remember { mutableStateOf(false) }
    ToolbarActions(null) {
        IconButton(onClick = { swipeBreak = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
    }
    if (swipeBreak) {
        ModalBottomSheet(
            onDismissRequest = { swipeBreak = false }
        ) {
            Column {
                // Each action first closes the sheet and then runs its callback, so the sheet is
                // gone even if the callback opens a dialog.
                TextButton(onClick = { swipeBreak = false; page() }) {
                    Text(stringResource(R.string.info_page))
                }
                TextButton(onClick = { swipeBreak = false; preferredRepository() }) {
                    Text(stringResource(R.string.info_preferred_repository))
                }
                TextButton(onClick = { swipeBreak = false; repositories() }) {
                    Text(stringResource(R.string.info_repositories))
                }
                TextButton(onClick = { swipeBreak = false; interval() }) {
                    Text(stringResource(R.string.info_interval))
                }
                TextButton(onClick = { swipeBreak = false; defaultDownload() }) {
                    Text(stringResource(R.string.info_default_download))
                }
                TextButton(onClick = { swipeBreak = false; autoDownloadPage() }) {
                    Text(stringResource(R.string.info_auto_download_page))
                }
                TextButton(onClick = { swipeBreak = false; needsBackupCores() }) {
                    Text(stringResource(R.string.info_backup_cores))
                }
                TextButton(onClick = { swipeBreak = false; onDismiss() }) {
                    Text(stringResource(R.string.info_close))
                }
                TextButton(onClick = { swipeBreak = false; title() }) {
                    Text(stringResource(R.string.info_title))
                }
            }
        }
    }
}

// Builds the semantics node from the first semantics modifier node of the layout node (kind bit 8).
fun createSemanticsNode(layoutNode: LayoutNode, mergingEnabled: Boolean): SemanticsNode {
    val head = layoutNode.nodes.head
    var node: Modifier.Node? = head
    var found: Modifier.Node? = null
    // The head's aggregateChildKindSet covers the whole chain, so when bit 8 is absent no node can
    // match and the walk is skipped.
    if ((head.aggregateChildKindSet and 8) != 0) {
        search@ while (node != null) {
            if ((node.kindSet and 8) != 0) {
                var current: Modifier.Node? = node
                var stack: MutableVector<Modifier.Node>? = null
                while (current != null) {
                    if (current is SemanticsModifierNode) {
                        found = current
                        break@search
                    }
                    // Only a delegating node that has bit 8 is searched inside, because its own
                    // semantics may come from a delegate rather than from itself.
                    if ((current.kindSet and 8) != 0 && current is DelegatingNode) {
                        var delegate = current.delegate
                        var count = 0
                        // Walks the delegate chain through child links and counts the delegates
                        // with bit 8. If exactly one matches, it becomes current and no stack is
                        // allocated.
                        while (delegate != null) {
                            if ((delegate.kindSet and 8) != 0) {
                                count++
                                if (count == 1) {
                                    current = delegate
                                } else {
                                    // The stack is only allocated once a second matching delegate
                                    // appears. Its first capacity is 16 entries.
                                    if (stack == null) {
                                        stack = MutableVector(arrayOfNulls<Modifier.Node>(16))
                                    }
                                    // The delegate already held in current is pushed before the
                                    // new one, so it is still visited. Current is then set to null
                                    // so the later pop picks the next node.
                                    if (current != null) {
                                        stack.add(current)
                                        current = null
                                    }
                                    stack.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        // A single match continues the inner loop with that delegate. Zero or
                        // several matches fall through to take the next node from the stack.
                        if (count == 1) {
                            continue
                        }
                    }
                    // The inner loop ends when current becomes null, which happens once no pending
                    // node is left.
                    current = stack.pop()
                }
            }
            // aggregateChildKindSet covers this node and every node after it. When bit 8 is gone,
            // nothing further down the chain can match.
            if ((node.aggregateChildKindSet and 8) == 0) {
                break
            }
            node = node.child
        }
    }
    // found!! throws when the layout node has no semantics modifier node, so this must only be
    // called for layout nodes known to carry one. When the head's aggregate bits lack bit 8, the
    // search is skipped and this throws too.
    val outerSemanticsNode = (found!! as SemanticsModifierNode).node
    // A layout node with no collapsed semantics gets an empty configuration rather than null.
    val unmergedConfig = layoutNode.collapsedSemantics ?: SemanticsConfiguration()
    return SemanticsNode(outerSemanticsNode, mergingEnabled, layoutNode, unmergedConfig)
}

// Finds the first semantics modifier node (kind bit 8) that merges its descendants' semantics.
fun findMergingSemantics(layoutNode: LayoutNode): SemanticsModifierNode? {
    val head = layoutNode.nodes.head
    var node: Modifier.Node? = head
    var found: Modifier.Node? = null
    if ((head.aggregateChildKindSet and 8) != 0) {
        search@ while (node != null) {
            if ((node.kindSet and 8) != 0) {
                var current: Modifier.Node? = node
                var stack: MutableVector<Modifier.Node>? = null
                while (current != null) {
                    if (current is SemanticsModifierNode) {
                        // A semantics node that does not merge descendants is passed over, and its
                        // delegates are not searched, because of the else-if below. The walk then
                        // moves on to later nodes.
                        if (current.shouldMergeDescendantSemantics) {
                            found = current
                            break@search
                        }
                    } else if ((current.kindSet and 8) != 0 && current is DelegatingNode) {
                        var delegate = current.delegate
                        var count = 0
                        while (delegate != null) {
                            if ((delegate.kindSet and 8) != 0) {
                                count++
                                if (count == 1) {
                                    current = delegate
                                } else {
                                    if (stack == null) {
                                        stack = MutableVector(arrayOfNulls<Modifier.Node>(16))
                                    }
                                    if (current != null) {
                                        stack.add(current)
                                        current = null
                                    }
                                    stack.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        if (count == 1) {
                            continue
                        }
                    }
                    current = stack.pop()
                }
            }
            if ((node.aggregateChildKindSet and 8) == 0) {
                break
            }
            node = node.child
        }
    }
    // Returns null when no merging semantics node exists, including when the chain has no bit-8
    // node at all.
    return found as SemanticsModifierNode?
}
