package app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.diagnostics.AppDiagnostics
import app.diagnostics.AppInfo
import com.calreza.chute.FilterType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app list's state: the installed apps, the search text, the filter and the checked packages. */
abstract class AppsResult

/** An error while loading; [message] may be null. */
data class AppsError(val message: String?) : AppsResult()

class ProfileViewModel(private val diagnosticsReporter: AppDiagnostics, selected: Set<String>) : ViewModel() {
    // Starts with no apps, an empty query, the ALL filter and the given selected keys.
    val status = MutableStateFlow<AppsResult>(NoneItem.INSTANCE)
    val search = MutableStateFlow("")
    val filter = MutableStateFlow(FilterType.ALL)
    val selection = MutableStateFlow(selected)

    /** The loaded apps that match the search (name or package, ignoring case) and the filter. */
    val combined: Flow<List<AppInfo>> = combine(status, search, filter) { page, query, choice ->
        if (page !is AppsSuccess) return@combine emptyList()
        val trimmed = query.trim()
        page.apps.filter { app ->
            (trimmed.isEmpty() || app.appName.contains(trimmed, true) || app.packageName.contains(trimmed, true)) &&
                when (choice) {
                    FilterType.ALL -> true
                    FilterType.USER -> !app.isSystemApp
                    FilterType.SYSTEM -> app.isSystemApp
                }
        }
    }

    init {
        loadApps()
    }

    fun loadApps() {
        status.value = NoneItem.INSTANCE
        viewModelScope.launch {
            status.value = withContext(Dispatchers.IO) {
                runCatching { AppsSuccess(diagnosticsReporter.getInstalledApps()) }
                    .getOrElse { AppsError(it.message) }
            }
        }
    }

    fun onSearchTextChange(text: String) {
        search.value = text
    }

    fun onFilterChange(choice: FilterType) {
        filter.value = choice
    }

    fun toggleSelection(packageName: String) {
        val current = selection.value
        selection.value = if (packageName in current) current - packageName else current + packageName
    }
}
