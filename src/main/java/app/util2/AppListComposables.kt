/*
 * Builds the Compose pieces of a selectable app list screen, followed by semantics and
 * index-bounds helpers. AppList collects the view model's state, selection, query, filter and tag
 * flows and stacks a header, search field, filter row, a weighted content area and a save bar. The
 * content area picks a loading, empty, list or error view from the current AppListState. The
 * list's scroll position feeds the header's compact animation. The index checks throw
 * IndexOutOfBoundsException with formatted messages, and the position checks build their text
 * through badPositionIndex.
 */
package app.util2

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.calreza.chute.FilterType
import com.calreza.chute.R
import app.diagnostics.AppInfo
import app.settings.AppProxyMode
import app.ui5.AppListState
import app.ui5.AppListFailed
import app.ui5.AppListLoaded
import app.ui5.FilterViewModel

@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit
) {
    // The empty search action is remembered, so the same lambda instance goes to KeyboardActions
    // on every recomposition instead of a fresh one each time.
    val onSearch = remember<KeyboardActionScope.() -> Unit> { {} }
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = onSearch),
        singleLine = true,
        shape = RoundedCornerShape(18.dp)
    )
}

@Composable
fun SelectedAppList(
    list: List<String>,
    state: LazyListState,
    selected: Set<String>,
    onToggle: (String) -> Unit,
) {
    LazyColumn(
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each string in list becomes one button, and tapping it passes that string to onToggle,
        // so the caller owns any selection change.
        items(list) { item ->
            Button(onClick = { onToggle(item) }) {
                Text(text = item)
            }
        }
    }
}
@Composable
fun EmptyAppList(
    isFiltered: Boolean,
    query: String,
    onLoad: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When AppList calls this, isFiltered is true if the loaded app list is non-empty but
        // there are no tags to show, and false if nothing was loaded at all.
        val title = if (isFiltered)
            stringResource(R.string.applist_empty_filtered)
        else
            stringResource(R.string.applist_empty_none)

        Text(
            text = title,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleMedium
        )

        // A blank or whitespace-only query adds no query line, so the Spacer and Text appear
        // together or not at all.
        if (query.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.applist_search_query, query),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The load button appears only when nothing was loaded, because reloading would not help
        // when the list is only filtered down.
        if (!isFiltered) {
            Spacer(Modifier.height(16.dp))
            Button(onClick = onLoad) { Text("") }
        }
    }
}
@Composable
fun AppListHeader(
    count: Int,
    mode: AppProxyMode,
    expanded: Boolean
) {
    // expanded is the scrolled flag from AppList: while scrolled, the vertical padding animates to
    // 12dp, and at the top it animates back to 18dp.
    val verticalPadding by animateDpAsState(
        targetValue = if (expanded) 12.dp else 18.dp,
        label = "appListHeaderVerticalPadding"
    )
    val bottomPadding by animateDpAsState(
        targetValue = if (expanded) 8.dp else 12.dp,
        label = "appListHeaderBottomPadding"
    )
    // The corner radius jumps between 18dp and 24dp without animating, while animateContentSize
    // smooths the card's size change caused by the animated paddings.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = bottomPadding)
            .animateContentSize(),
        shape = RoundedCornerShape(if (expanded) 18.dp else 24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Text(
            text = count.toString(),
            modifier = Modifier.padding(vertical = verticalPadding)
        )
    }
}
@Composable
fun AppListError(
    message: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.applist_load_failed),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(6.dp))
        Text(text = message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("") }
    }
}

@Composable
fun SaveBar(
    count: Int,
    onSave: () -> Unit,
    enabled: Boolean
) {
    // navigationBarsPadding comes before padding, so the extra 8dp above and 16dp below are added
    // on top of the system navigation bar inset.
    Button(
        onClick = onSave,
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(top = 8.dp, bottom = 16.dp)
    ) { Text(count.toString()) }
}
@Composable
fun AppListLoading() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LoadingMessage(stringResource(R.string.applist_loading), Modifier, true)
    }
}
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilterSection(
    state: FilterType,
    onChange: (FilterType) -> Unit
) {
    // FlowRow wraps its children onto new lines when they do not fit the width, spacing them 8dp
    // apart horizontally.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(state.name)
    }
}

@Composable
fun AppList(
    viewModel: FilterViewModel,
    appProxyMode: AppProxyMode,
    modifier: Modifier,
    onSaveList: (List<String>) -> Unit
) {
    // Each collectAsState subscription triggers a recomposition of AppList when its flow emits a
    // new value.
    val state by viewModel.state.collectAsState()
    val selected by viewModel.selected.collectAsState()
    val query by viewModel.query.collectAsState()
    val filter by viewModel.filter.collectAsState()
    // Until the tags flow first emits, tags is the empty initial list, so a loaded state briefly
    // shows EmptyAppList rather than the list.
    val tags by viewModel.tags.collectAsState(initial = emptyList())
    val listState = rememberLazyListState()
    // derivedStateOf only triggers recomposition when the boolean flips, not on every scroll
    // offset change. For example, first visible index 0 gives false and index 3 gives true.
    val scrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
    ) {
        AppListHeader(
            selected.size, appProxyMode,
            scrolled
        )
        SearchField(
            query = query,
            onQueryChange = viewModel::onSearchTextChange
        )

        FilterSection(
            state = filter,
            onChange = viewModel::onFilterChange
        )

        // weight(1f) gives this Box all the height left over after the header, search field,
        // filter row and save bar, which keeps SaveBar at the bottom.
        Box(
            modifier = Modifier.weight(1f),
        ) {
            when (state) {
                // Idle shows the loading view, so loading is displayed both before and during the
                // first load.
                AppListState.Idle -> AppListLoading()

                is AppListLoaded -> {
                    // state is a delegated property, so Kotlin cannot smart-cast it, and the
                    // explicit casts below are needed.
                    if (tags.isEmpty())
                        EmptyAppList(
                            isFiltered = (state as AppListLoaded).apps.isNotEmpty(),
                            query = query,
                            onLoad = viewModel::loadApps
                        )
                    else {
                        SelectedAppList(
                            list = tags,
                            state = listState,
                            selected = selected,
                            onToggle = viewModel::toggleSelection
                        )
                    }
                }

                is AppListFailed -> {
                    // A null failure message falls back to the localized unknown-error string.
                    val msg = (state as AppListFailed).message
                        ?: stringResource(R.string.app_list_error_unknown)
                    AppListError(message = msg, onRetry = viewModel::loadApps)
                }
            }
        }

        SaveBar(
            count = selected.size,
            onSave = { onSaveList(viewModel.selected.value.toList()) },
            enabled = state is AppListLoaded
        )
    }
}
@Composable
fun ProxyModeButton(
    info: AppInfo,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The selected state is shown only by the card's container color: primaryContainer when
    // selected, surface otherwise.
    val color = if (selected)
        MaterialTheme.colorScheme.primaryContainer
    else
        MaterialTheme.colorScheme.surface

    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = color),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Text(text = info.appName)
    }
}

/**
 * Returns the value stored under key, or null when the configuration has no entry for it, by
 * passing a null default to getOrElseNullable.
 */
fun <T> getOrNull(config: SemanticsConfiguration, key: SemanticsPropertyKey<T>): T? =
    config.getOrElseNullable(key) { null }

// Throws unless 0 <= index < size.
fun checkElementIndex(index: Int, size: Int) {
    // Valid indexes return at once. For example, index 2 with size 5 passes, while index 5 with
    // size 5 fails with "index (5) must be less than size (5)".
    if (index >= 0 && index < size) {
        return
    }
    val message: String
    // A negative size is only reported for a non-negative index. So index -1 with size -3 throws
    // IndexOutOfBoundsException ("must not be negative"), not IllegalArgumentException.
    if (index >= 0) {
        if (size < 0) {
            throw IllegalArgumentException("negative size: $size")
        }
        message = String.format("%s (%s) must be less than size (%s)", "index", index, size)
    } else {
        message = String.format("%s (%s) must not be negative", "index", index)
    }
    throw IndexOutOfBoundsException(message)
}

// Throws unless 0 <= index <= size.
fun checkPositionIndex(index: Int, size: Int) {
    // A position may equal size, so index 5 with size 5 passes here even though checkElementIndex
    // would reject it.
    if (index < 0 || index > size) {
        throw IndexOutOfBoundsException(badPositionIndex(index, size, "index"))
    }
}

// Throws unless 0 <= start <= end <= size.
fun checkPositionIndexes(start: Int, end: Int, size: Int) {
    // The message blames start first, then end, and only then the ordering. For example, start 3,
    // end 2, size 5 gives "end index (2) must not be less than start index (3)", while start 6
    // with size 5 reports the start index.
    if (start < 0 || end < start || end > size) {
        throw IndexOutOfBoundsException(
            if (start >= 0 && start <= size)
                if (end >= 0 && end <= size)
                    String.format("end index (%s) must not be less than start index (%s)", end, start)
                else badPositionIndex(end, size, "end index")
            else badPositionIndex(start, size, "start index")
        )
    }
}

fun badPositionIndex(index: Int, size: Int, desc: String): String {
    // The negative-index test comes before the size test, so a negative index yields a message
    // even when size is also negative. A non-negative index with a negative size throws
    // IllegalArgumentException instead of returning text.
    if (index < 0) {
        return String.format("%s (%s) must not be negative", desc, index)
    }
    if (size < 0) {
        throw IllegalArgumentException("negative size: $size")
    }
    return String.format("%s (%s) must not be greater than size (%s)", desc, index, size)
}
