/*
 * Renders a pick list of string options, each row showing the option and an optional secondary
 * label. A query held by the caller narrows the list. Tapping a row hands the option back and
 * closes the picker. The query, the selection and the expanded flag all belong to the caller, so
 * the list is rebuilt from them on every recomposition.
 */
package app.proxy.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

// Scrollable option list; a search field appears for more than five options and
// filters by the option text or its label, ignoring case.
@Composable
fun OptionPickerContent(
    options: List<String>,
    query: MutableState<String>,
    labelMapper: ((String) -> String?)?,
    selected: String?,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The search box appears only from six options up. With five or fewer options, a non-blank
        // query left in the state still filters the list, because the filter below always runs.
        if (options.size > 5) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") },
                singleLine = true
            )
        }
        // A blank or whitespace-only query keeps every option. Otherwise an option stays if the
        // query appears in it or in its mapped label, ignoring case, so "ver" keeps "Server". A
        // null mapper or a null label never matches a non-blank query.
        val filtered = options.filter { option ->
            query.value.isBlank() ||
                option.contains(query.value, ignoreCase = true) ||
                (labelMapper?.invoke(option) ?: "").contains(query.value, ignoreCase = true)
        }
        // The list grows up to 380dp tall and scrolls past that.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            for (option in filtered) {
                // A null selection highlights no row, and the match ignores case, so a selected
                // "http" marks the "HTTP" row.
                val isSelected = option.equals(selected, ignoreCase = true)
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // The order is onDismiss, then onSelect with the tapped option, then
                            // collapsing via expanded; the query is not cleared here, so the next
                            // opening starts with the same filter.
                            onDismiss()
                            onSelect(option)
                            expanded.value = false
                        }
                        .padding(horizontal = 8.dp, vertical = 8.dp)
                ) {
                    Text(
                        if (isSelected) "$option \u2713" else option,
                        fontSize = 14.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                    )
                    // The mapper is called again here as well as in the filter, and blank labels
                    // are dropped so no empty second line is drawn.
                    val label = labelMapper?.invoke(option)?.takeIf { !it.isBlank() }
                    if (label != null) {
                        Text(
                            label,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
            // This is shown only when the filter leaves nothing, and the message includes the
            // current query text.
            if (filtered.isEmpty()) {
                Text(
                    stringResource(R.string.el_no_options_match, query.value),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }
}
