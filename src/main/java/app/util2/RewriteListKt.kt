/*
 * Shows URL rewrite rules through the shared list editor and passes every callback on unchanged.
 * Also offers three list helpers.
 */
package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R
import app.settings.FormComponents
import java.util.Collections

@Composable
fun RewriteList(
    list: ArrayList<String?>,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    onDuplicate: (String) -> Unit,
    onReorder: (Int, Int) -> Unit
) {
    val title = stringResource(R.string.el_screen_url_rewrite)
    val emptyMsg = stringResource(R.string.el_no_url_rewrite_rules)

    FormComponents.ListEditor(
        title = title,
        list = list,
        emptyMsg = emptyMsg,
        onAdd = onAdd,
        onEdit = onEdit,
        onDelete = onDelete,
        onReorder = onReorder,
        onDuplicate = onDuplicate
    )
}

/**
 * j() runs and c is set to true before the size check, so both happen even when the shared
 * instance d is returned.
 */
fun finishListBuilder(builder: ph.b_2): ph.b_2 {
    builder.j()
    builder.c = true
    // An empty builder is replaced by the shared empty instance
    if (builder.b > 0) {
        return builder
    }
    return ph.b_2.d
}

fun newListBuilder(): ph.b_2 = ph.b_2(10)

/**
 * Collections.singletonList returns an immutable list fixed at size one.
 */
fun singletonListOf(element: Any?): List<Any?> = Collections.singletonList(element)
