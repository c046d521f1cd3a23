package com.calreza.chute.config.errors

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.calreza.chute.R
import app.binding.SortComparator
import app.language.LocaleSettings
import app.ui2.NoticeType
import app.ui3.ErrorCard
import app.ui3.formatErrors
import kotlinx.coroutines.delay
import notice.NoticeMessage
import app.transport.ConfigurationRepository

/**
 * Shows the error lines of a configuration, parsed either from source text passed in the intent
 * or from a stored configuration looked up by file name.
 */
class ConfigurationErrorReportActivity : ComponentActivity() {
    /** Compose state carrying the transient "Copied" notice. */
    val feedback = mutableStateOf<NoticeMessage?>(null)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fileName = intent.getStringExtra("com.calreza.chute.extra.ERROR_REPORT_FILE_NAME")
        val content = intent.getStringExtra("com.calreza.chute.extra.ERROR_REPORT_CONTENT")
        // Source text wins over a file name; a failed parse or lookup yields no error lines.
        val report: Pair<String?, List<KLLine>> =
            if (!content.isNullOrBlank()) {
                val lines =
                    runCatching { KLConfiguration(content = content).errorLines }
                        .getOrDefault(emptyList())
                Pair(null, lines.sortedWith(SortComparator(0)))
            } else {
                val name = fileName?.takeIf(String::isNotBlank)
                if (name != null) {
                    val document =
                        runCatching {
                            ConfigurationRepository(this).listConfigurations().firstOrNull { it.fileName == name }
                        }.getOrNull()
                    val lines = document?.configuration?.errorLines ?: emptyList()
                    Pair(document?.file?.absolutePath, lines.sortedWith(SortComparator(0)))
                } else {
                    Pair(null, emptyList())
                }
            }
        val sourcePath = report.first
        val errorLines = report.second
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
              Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                // Copy takes every line; a tapped card copies its own line.
                ErrorCard(
                    sourcePath ?: fileName.orEmpty(),
                    errorLines,
                    { copyErrors(fileName, errorLines) },
                    { line -> copyErrors(fileName, listOf(line)) },
                    { finishAfterTransition() },
                )
                feedback.value?.let { notice ->
                    // The notice clears itself after its pause.
                    LaunchedEffect(notice) {
                        delay((notice.pauseSeconds * 1000).toLong())
                        feedback.value = null
                    }
                    Text(
                        notice.text,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
              }
            }
        }
    }

    /** Puts the error lines, headed by the configuration's name, on the clipboard. */
    private fun copyErrors(fileName: String?, errorLines: List<KLLine>) {
        val report = formatErrors(fileName, errorLines)
        // Without a clipboard service nothing is copied, but the notice still shows.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Chute Config Errors", report))
        showCopiedFeedback()
    }

    /** Shows the transient "Copied" notice. */
    fun showCopiedFeedback() {
        feedback.value =
            NoticeMessage(
                NoticeType.SUCCESS,
                getString(R.string.cfg_error_report_copied),
                1.5f,
            )
    }
}
