/*
 * Builds the Compose screen for choosing apps from a ProfileViewModel. The top-level screen
 * collects the load status, the list to show, the selection, the search text and the filter from
 * the view model's flows. It hands these values to small stateless composables, which report taps
 * and edits back through callbacks into the view model. The screen keeps no selection of its own,
 * so it redraws from whatever the flows emit next. Two helpers that are not UI sit alongside: one
 * builds a NetworkRequest from integer constants, and one runs a command and returns its standard
 * output.
 */
package app.ui3

import android.net.NetworkRequest
import android.util.Log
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.diagnostics.AppInfo
import app.ui.AppsError
import app.ui.AppsSuccess
import app.ui.ProfileViewModel
import com.calreza.chute.FilterType
import config.AppListMode
import com.calreza.chute.R
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Selection is tested by membership of the app's package name in the set, so the set's keys must
 * be package names. A tap passes that same package name to onToggle and changes nothing locally.
 */
@Composable
fun showAppSelectionList(
    list: List<AppInfo>,
    listState: LazyListState,
    selected: Set<String>,
    onToggle: (String) -> Unit
) {
    // The list state comes from the caller rather than being remembered here, so the header can
    // watch how far this same list has scrolled.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(list) { app ->
            showSelectableItem(
                app = app,
                selected = app.packageName in selected,
                onClick = { onToggle(app.packageName) }
            )
        }
    }
}
/**
 * Shows only the count. When mode is true, meaning the list is scrolled, the header animates its
 * top padding from 18 to 12 dp, its bottom padding from 12 to 8 dp and its corner radius from 24
 * to 18 dp. animateContentSize smooths the resulting size change.
 */
@Composable
fun showListHeader(count:Int,modeapp:AppListMode,mode:Boolean){
    // Each animated value is read through .value during composition, so the header recomposes on
    // every frame until the target is reached.
    val headertopss = animateDpAsState(if (mode) 12.dp else 18.dp, label = "appListHeaderVerticalPadding")
    val bottomPadding =animateDpAsState(if (mode) 8.dp else 12.dp,label = "appListHeaderBottomPadding")
    Card(
        modifier = Modifier.fillMaxWidth().padding(top=4.dp, bottom=bottomPadding.value).animateContentSize(),
        shape = RoundedCornerShape(if (mode) 18.dp else 24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        content = {
            Column(Modifier.padding(top=headertopss.value)){
                Text(text = count.toString())
            }
        }
    )

}
/**
 * A selected card is drawn in primaryContainer and any other card in surface. The highlight is the
 * only visual sign of selection.
 */
@Composable
fun showSelectableItem(app: AppInfo, selected: Boolean, onClick: () -> Unit) {
    val cardColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        content = {
            Text(
                text = app.appName,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    )
}

@Composable
fun showAppListScreen(
    viewModel: ProfileViewModel,
    appProxyMode: AppListMode,
    modifier: Modifier,
    onSaveList: (Set<String>) -> Unit
) {
    // Each collected value is a snapshot for this composition, and a new emission on any of these
    // flows recomposes the whole screen.
    val status = viewModel.status.collectAsState().value
    // combined needs an initial value, so it reads as an empty list until its first emission.
    val combined = viewModel.combined.collectAsState(initial = emptyList()).value
    val selection = viewModel.selection.collectAsState().value
    val search = viewModel.search.collectAsState().value
    val filter = viewModel.filter.collectAsState().value

    // The list state is remembered at screen level, so scroll position survives recomposition and
    // the isScrolled derived state can read it.
    val listState = rememberLazyListState()
    // The header shrinks once the list has been scrolled.
    val isScrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)
    ) {
        showListHeader(count = selection.size, modeapp = appProxyMode,mode=isScrolled)
        showSearchField(search) { query ->
            viewModel.onSearchTextChange(query)
        }

        showFilterBar(filter) { f ->
            viewModel.onFilterChange(f)
        }


        // weight(1f) gives this box all the height left over by the header, search field, filter
        // bar and button. This keeps the button pinned at the bottom.
        Box(modifier = Modifier.weight(1f)) {
            when (status) {
                is AppsSuccess -> {
                    // An empty list under AppsSuccess has two causes, told apart by status.apps.
                    // For example, if 40 apps are loaded and the shown list is empty, hasAnyApps
                    // is true and the "filtered" message appears without a reload button. If
                    // nothing was loaded, the "none" message appears with a reload button.
                    if (combined.isEmpty()) {
                        val hasAnyApps = status.apps.isNotEmpty()
                        showEmptyState(
                            isFilterSearchEmpty = hasAnyApps,
                            query = search,
                            onRetry = { viewModel.loadApps() }
                        )
                    } else {
                        showAppSelectionList(
                            list = combined,
                            listState = listState,
                            selected = selection,
                            onToggle = { key -> viewModel.toggleSelection(key) }
                        )
                    }
                }

                is AppsError -> {
                    // A null error message falls back to a localized generic text.
                    val message = status.message ?: stringResource(R.string.app_list_error_unknown)
                    showErrorState(
                        message = message,
                        onRetry = { viewModel.loadApps() }
                    )
                }

                else -> {
                    // Any status that is neither success nor error shows the spinner.
                    showLoadingIndicator()
                }
            }
        }
        // The button is enabled only under AppsSuccess. On click it reads
        // viewModel.selection.value, so it gets the latest selection even if this composition
        // holds an older snapshot.
        showSelectButton(selection.size, status is AppsSuccess) { onSaveList(viewModel.selection.value) }
    }
}







@Composable
fun showEmptyState(isFilterSearchEmpty: Boolean, query: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // isFilterSearchEmpty picks between the two empty-state messages.
        val emptyId = if (isFilterSearchEmpty) R.string.applist_empty_filtered else R.string.applist_empty_none
        Text(
            text = stringResource(emptyId),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleMedium
        )
        // The echoed query appears only when it has non-whitespace text.
        if (query.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.applist_search_query, query),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Reload is offered only when no apps were loaded at all. When apps exist, the empty list
        // comes from the search or filter.
        if (!isFilterSearchEmpty) {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onRetry,
            ) {
                Text(text = stringResource(R.string.applist_reload))
            }
        }
    }
}

@Composable
fun showErrorState(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed heading is shown in the error color above the specific message.
        Text(text = stringResource(R.string.applist_load_failed), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(text = message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) {
            Text(text = stringResource(R.string.applist_retry))
        }
    }
}

/**
 * Adds one chip per FilterType entry, in declaration order, and marks as selected the entry equal
 * to filter. Labels use the raw enum constant name. FlowRow wraps the chips onto new lines when
 * they don't fit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun showFilterBar(filter: FilterType, onFilterChange: (FilterType) -> Unit) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        FilterType.entries.forEach { type ->
            FilterChip(
                selected = filter == type,
                onClick = { onFilterChange(type) },
                label = { Text(text = type.name) }
            )
        }
    }
}

@Composable
fun showLoadingIndicator() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner is indeterminate and runs until the status changes.
        androidx.compose.material3.CircularProgressIndicator()
        Text(stringResource(R.string.applist_loading))
    }
}


/**
 * Shows the selected count as its label. navigationBarsPadding keeps the button above the system
 * navigation bar.
 */
@Composable
fun showSelectButton(selectedCount: Int, enabled: Boolean, onClick: () -> Unit) {
    Button(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(top = 8.dp , bottom = 16.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        onClick = onClick,
        content = { Text(text = selectedCount.toString()) }
    )
}

/**
 * The field displays only the query it is given, so typed text appears only after the caller feeds
 * the new value back. The keyboard's search key runs an empty action, since filtering already
 * follows each change.
 */
@Composable
fun showSearchField(query: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth(),
        value = query,
        onValueChange = onQueryChange,
        label = { Text(text = stringResource(R.string.applist_search_hint)) },
        leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { }),
        singleLine = true,
        shape = RoundedCornerShape(18.dp)
    )
}



/**
 * Capabilities are added one at a time. One the builder rejects with IllegalArgumentException is
 * logged and skipped, so the rest still apply. Transports have no such guard, so a rejected
 * transport throws out of this function. Empty arrays add nothing to the builder.
 */
fun buildNetworkRequest(capabilities: IntArray, transports: IntArray): NetworkRequest {
    val builder = NetworkRequest.Builder()
    for (capability in capabilities) {
        try {
            builder.addCapability(capability)
        } catch (e: IllegalArgumentException) {
            Log.w("NetworkRequestCompat", "Ignoring adding capability '$capability'", e)
        }
    }
    for (transport in transports) {
        builder.addTransportType(transport)
    }
    return builder.build()
}

// Runs the command, waits for it to finish and returns its whole standard output.
@Throws(IOException::class, InterruptedException::class)
fun execCommand(command: String): String {
    // Runtime.exec(String) splits the command on whitespace and starts it directly without a
    // shell. Quotes, pipes and redirections are therefore passed through as plain arguments.
    val process = Runtime.getRuntime().exec(command)
    // Standard error is read and discarded on its own thread so the process never blocks on it.
    Thread {
        try {
            // Standard error is read in 256-byte chunks until read returns -1, then closed by use.
            // The bytes are thrown away.
            process.errorStream.use { err -> val skip = ByteArray(256); while (err.read(skip) >= 0) { } }
        } catch (ignored: IOException) {
        }
    }.start()
    // Output is read until end of stream and the process is then waited for, so the returned
    // string is everything it wrote to standard output.
    val inputStream = process.inputStream
    try {
        val output = ByteArrayOutputStream()
        // Standard output is copied 32 bytes at a time into the growing buffer.
        val buffer = ByteArray(32)
        while (true) {
            val read = inputStream.read(buffer, 0, 32)
            // read returns -1 only at end of stream. Any count of zero or more, including zero, is
            // appended.
            if (read >= 0) {
                output.write(buffer, 0, read)
            } else {
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                val result = output.toString()
                inputStream.close()
                // The process is waited for only after its output is fully read. Its exit status
                // is not checked, so output is returned whatever the exit code.
                process.waitFor()
                return result
            }
        }
    } catch (error: Throwable) {
        try {
            inputStream.close()
        } catch (closeError: Throwable) {
            error.addSuppressed(closeError)
        }
        throw error
    }
}
